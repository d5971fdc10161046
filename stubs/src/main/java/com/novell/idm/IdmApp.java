// Stand-in for the product's model plug-in: its preferences.
package com.novell.idm;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class IdmApp
{
    private static final IdmApp s_plugin = new IdmApp();

    private IPreferenceStore m_store;

    public static IdmApp getPlugin()
    {
        return s_plugin;
    }

    /**
     * @return the instance-scope preferences of the node com.novell.idm
     */
    public synchronized IPreferenceStore getPreferenceStore()
    {
        if (m_store == null)
            m_store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.novell.idm");
        return m_store;
    }
}
