// Stand-in for the product's core utility plug-in: a small info button that shows a titled
// explanation when pressed.
package com.novell.core.ui.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class InfoWidget extends Composite
{
    /**
     * @param title the button's tool tip and the title of the explanation
     * @param info the explanation
     * @param unused a flag whose meaning the callers do not show (both pass false)
     */
    public InfoWidget(Composite parent, final String title, final String info, boolean unused)
    {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        ToolItem item = new ToolItem(new ToolBar(this, SWT.FLAT), SWT.PUSH);
        item.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
        item.setToolTipText(title);
        item.addListener(SWT.Selection, e -> MessageDialog.openInformation(getShell(), title, info));
    }
}
