// Stand-in for the product's core utility plug-in: a wizard dialog that remembers its size under
// a settings key and lets its users size it anew.
package com.novell.core.ui.dialogs;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

import com.novell.core.CorePlugin;

public class ResizingWizardDialog extends WizardDialog
{
    private final String m_settingsKey;

    public ResizingWizardDialog(Shell parentShell, IWizard newWizard)
    {
        this(parentShell, newWizard, null);
    }

    /**
     * @param settingsKey the section of the core plug-in's dialog settings that keeps the size,
     *            or null to keep none
     */
    public ResizingWizardDialog(Shell parentShell, IWizard newWizard, String settingsKey)
    {
        super(parentShell, newWizard);
        m_settingsKey = settingsKey;
    }

    /** Gives the shell its initial size and location again, e.g. after its contents changed. */
    @Override
    public void initializeBounds()
    {
        super.initializeBounds();
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings()
    {
        return m_settingsKey == null ? null
                : DialogSettings.getOrCreateSection(CorePlugin.getInstance().getDialogSettings(), m_settingsKey);
    }

    @Override
    protected int getDialogBoundsStrategy()
    {
        return DIALOG_PERSISTSIZE;
    }
}
