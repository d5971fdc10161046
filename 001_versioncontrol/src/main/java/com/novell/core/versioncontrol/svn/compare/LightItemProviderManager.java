/*
 * Loads every class contributed to two extension points, light item providers and compare viewer
 * factories, into arrays on one static instance. The static initializer creates that instance and
 * calls init once, so the arrays are filled before any static getter returns them. Each
 * configuration element is instantiated from its "class" attribute. An element whose creation
 * throws CoreException is logged and skipped, so each array holds only the instances that were
 * created, in the order the registry lists them.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.util.Log;
import com.novell.core.versioncontrol.api.remote.IVersionControlCompareviewerFactory;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItemProvider;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;

/**
 * Public API's for the factories.
 */
public class LightItemProviderManager {

    private static final LightItemProviderManager MANAGER = new LightItemProviderManager();
    static {

        // Runs after MANAGER is assigned because static initializers run in textual order; without
        // it getProviders and getFactories would return null.
        MANAGER.init();
    }

    /**
     * Each array is set once by init and returned as is by the static getters, so every caller
     * shares the same array object.
     */
    private IVersionControlLightItemProvider[]    m_providers;
    private IVersionControlCompareviewerFactory[] m_factories;

    /**
     * Private, so MANAGER is the only instance.
     */
    private LightItemProviderManager() {

    }

    public static LightItemProviderManager getManager() {

        return MANAGER;
    }

    public static IVersionControlLightItemProvider[] getProviders() {

        return MANAGER.m_providers;
    }

    public static IVersionControlCompareviewerFactory[] getFactories() {

        return MANAGER.m_factories;
    }

    private void init() {
        ArrayList<IVersionControlLightItemProvider> aProviders = new ArrayList<IVersionControlLightItemProvider>();
        IVersionControlLightItemProvider provider;
        // Read before creation is attempted so that the error log can name the class that failed.
        String className;

        // -- loading providers --
        IExtension[] extensions = Platform.getExtensionRegistry()
                .getExtensionPoint("com.novell.core.versioncontrol.vcremoteprovider") //$NON-NLS-1$
                .getExtensions();

        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] providers = extensions[i]
                    .getConfigurationElements();

            for (int j = 0; j < providers.length; j++) {
                className = providers[j].getAttribute("class"); //$NON-NLS-1$
                try {
                    provider = (IVersionControlLightItemProvider) providers[j]
                            .createExecutableExtension("class"); //$NON-NLS-1$
                    aProviders.add(provider);
                } catch (CoreException ce) {
                    Log.error("Unable to find class: " + className, ce); //$NON-NLS-1$
                }
            }
        }
        // Sized to the successful instances only, so a failed element leaves no null slot; with no
        // contributions the result is an empty array.
        m_providers = new IVersionControlLightItemProvider[aProviders.size()];
        aProviders.toArray(m_providers);

        // -- loading factories --
        ArrayList<IVersionControlCompareviewerFactory> aFactories = new ArrayList<IVersionControlCompareviewerFactory>();
        IVersionControlCompareviewerFactory factory;
        extensions = Platform.getExtensionRegistry()
                .getExtensionPoint("com.novell.core.versioncontrol.vccompareviewer") //$NON-NLS-1$
                .getExtensions();

        for (int i = 0; i < extensions.length; i++) {
            // Despite its name, this holds the factory extension's configuration elements.
            IConfigurationElement[] providers = extensions[i]
                    .getConfigurationElements();

            for (int j = 0; j < providers.length; j++) {
                className = providers[j].getAttribute("class"); //$NON-NLS-1$
                try {
                    factory = (IVersionControlCompareviewerFactory) providers[j]
                            .createExecutableExtension("class"); //$NON-NLS-1$
                    aFactories.add(factory);
                } catch (CoreException ce) {
                    Log.error("Unable to find class: " + className, ce); //$NON-NLS-1$
                }
            }
        }
        m_factories = new IVersionControlCompareviewerFactory[aFactories.size()];
        aFactories.toArray(m_factories);
    }
}
