// Stand-in for the product's core utility plug-in: a question dialog whose message may hold
// <a href="...">links</a>, opened with the system's program for them.
package com.novell.core.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class MessageLinkDialog extends MessageDialog
{
    private MessageLinkDialog(Shell parent, String title, String message)
    {
        super(parent, title, null, message, QUESTION, 0, IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL);
    }

    /** @return true if the user answered yes */
    public static boolean openQuestion(Shell parent, String title, String message)
    {
        return new MessageLinkDialog(parent, title, message).open() == 0;
    }

    /** The icon as in any message dialog, and the message in a Link instead of a Label. */
    @Override
    protected Control createMessageArea(Composite composite)
    {
        String text = message;
        message = null;
        super.createMessageArea(composite);
        message = text;
        Link link = new Link(composite, SWT.WRAP);
        link.setText(text);
        link.addListener(SWT.Selection, e -> Program.launch(e.text));
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
                .hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT).applyTo(link);
        return composite;
    }
}
