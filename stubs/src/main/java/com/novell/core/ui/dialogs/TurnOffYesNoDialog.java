// Stand-in for the product's core utility plug-in: a yes/no question that the user can turn off,
// kept in the core plug-in's preference store.
package com.novell.core.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import com.novell.core.CorePlugin;

/**
 * The toggle's state is written to the prompt key when the user answers; once it is false,
 * show() asks no more and returns the answer remembered under the answer key (yes without one).
 */
public class TurnOffYesNoDialog
{
    private final String m_title;
    private final String m_message;
    private final String m_promptKey;
    private final String m_answerKey;
    private final String m_toggleText;
    private final boolean m_toggleState;

    /** A question whose answer is remembered when the user unticks "Ask me again". */
    public TurnOffYesNoDialog(String title, String message, String promptKey, String answerKey)
    {
        this(title, message, promptKey, answerKey, "Ask me again", true); //$NON-NLS-1$
    }

    /** A question with its own toggle text; the toggle starts in toggleState. */
    public TurnOffYesNoDialog(String title, String message, String promptKey, String toggleText, boolean toggleState)
    {
        this(title, message, promptKey, null, toggleText, toggleState);
    }

    private TurnOffYesNoDialog(String title, String message, String promptKey, String answerKey, String toggleText,
            boolean toggleState)
    {
        m_title = title;
        m_message = message;
        m_promptKey = promptKey;
        m_answerKey = answerKey;
        m_toggleText = toggleText;
        m_toggleState = toggleState;
    }

    /** @return 0 for yes, 1 for no (or a closed dialog) */
    public int show()
    {
        return show(SWT.DEFAULT, SWT.DEFAULT);
    }

    /** Like show(), the dialog at least width x height pixels large. */
    public int show(final int width, final int height)
    {
        IPreferenceStore store = CorePlugin.getInstance().getPreferenceStore();
        if (!store.getBoolean(m_promptKey))
            return m_answerKey == null || store.getBoolean(m_answerKey) ? 0 : 1;

        MessageDialogWithToggle dialog = new MessageDialogWithToggle(Display.getDefault().getActiveShell(), m_title, null,
                m_message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0,
                m_toggleText, m_toggleState)
        {
            @Override
            protected Point getInitialSize()
            {
                Point size = super.getInitialSize();
                return new Point(Math.max(width, size.x), Math.max(height, size.y));
            }
        };
        int code = dialog.open();
        if (code != IDialogConstants.YES_ID && code != IDialogConstants.NO_ID)
            return 1;
        store.setValue(m_promptKey, dialog.getToggleState());
        if (m_answerKey != null)
            store.setValue(m_answerKey, code == IDialogConstants.YES_ID);
        return code == IDialogConstants.YES_ID ? 0 : 1;
    }
}
