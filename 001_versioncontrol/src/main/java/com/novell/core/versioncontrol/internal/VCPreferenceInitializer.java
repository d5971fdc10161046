/*
 * Registers the version-control defaults in the plug-in's preference store: a polling interval of
 * 5, polling switched off and project update switched on. setDefault only sets the fallback value,
 * so a value a user has already stored is kept.
 */
package com.novell.core.versioncontrol.internal;

import com.novell.core.versioncontrol.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializes polling time and sets its enablement flag (true/false)
 * 
 */
public class VCPreferenceInitializer extends AbstractPreferenceInitializer{
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// getInt returns 0 when the key has neither a stored value nor a default yet.
		if (Activator.getDefault().getPreferenceStore().getInt("com.novell.core.versioncontrol.pollingInterval") == 0) {
			store.setDefault("com.novell.core.versioncontrol.pollingInterval", 5);
		}
		store.setDefault("com.novell.core.versioncontrol.pollingInterval", 5);
		store.setDefault("com.novell.core.versioncontrol.schedulepolling", false);
		store.setDefault("com.novell.core.versioncontrol.projectUpdate", true);
	}
}
