// Stand-in for the product's core utility plug-in: a resizable title area dialog that remembers
// its size under a settings key.
package com.novell.core.ui.dialogs;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.novell.core.CorePlugin;

public class ResizingTitleAreaDialog extends TitleAreaDialog
{
    private final String m_settingsKey;
    private int m_messageWidth = SWT.DEFAULT;

    public ResizingTitleAreaDialog(Shell parentShell)
    {
        this(parentShell, null);
    }

    /**
     * @param settingsKey the section of the core plug-in's dialog settings that keeps the size,
     *            or null to keep none
     */
    public ResizingTitleAreaDialog(Shell parentShell, String settingsKey)
    {
        super(parentShell);
        m_settingsKey = settingsKey;
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }

    /**
     * The width in pixels at which the title area's message wraps when the dialog takes its first
     * size, so that a long message does not widen the dialog.
     */
    public void setPreferedMessageWidth(int width)
    {
        m_messageWidth = width;
    }

    /** Shows the dialog's help; called for a help request (F1) that no control handles. */
    public void performHelp()
    {
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.addHelpListener(e -> performHelp());
    }

    @Override
    protected Point getInitialSize()
    {
        for (Control c : getTitleImageLabel().getParent().getChildren())
            if (c instanceof Text && c.getLayoutData() instanceof FormData)
                ((FormData) c.getLayoutData()).width = m_messageWidth;
        return super.getInitialSize();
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
