// Replacement for the svnClientAdapter library's SVNClientAdapterFactory, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of client adapter factories by client type. The most recently registered type is the
 * preferred one; registering a type again replaces its factory.
 */
public abstract class SVNClientAdapterFactory
{
    private static final Map<String, SVNClientAdapterFactory> g_factories = new LinkedHashMap<String, SVNClientAdapterFactory>();
    private static String g_preferredType;

    protected abstract ISVNClientAdapter createSVNClientImpl();

    protected abstract String getClientType();

    protected static synchronized void registerAdapterFactory(SVNClientAdapterFactory factory)
    {
        g_factories.put(factory.getClientType(), factory);
        g_preferredType = factory.getClientType();
    }

    public static synchronized String getPreferredSVNClientType()
    {
        if (g_preferredType == null)
            throw new IllegalStateException("No SVN client adapter factory is registered");
        return g_preferredType;
    }

    /** Returns null when no factory is registered for the type. */
    public static synchronized ISVNClientAdapter createSVNClient(String clientType)
    {
        SVNClientAdapterFactory factory = g_factories.get(clientType);
        return factory == null ? null : factory.createSVNClientImpl();
    }
}
