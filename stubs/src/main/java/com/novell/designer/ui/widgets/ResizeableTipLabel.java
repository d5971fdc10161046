// Stand-in for the product's core utility plug-in: a label for a GridLayout that wraps its text
// to the width it is given.
package com.novell.designer.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Comes with GridData (filling the width) that callers may change, e.g. its widthHint.
 */
public class ResizeableTipLabel extends Composite
{
    private final Label m_label;

    public ResizeableTipLabel(Composite parent)
    {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        m_label = new Label(this, SWT.WRAP);
        setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    }

    public void setText(String text)
    {
        m_label.setText(text);
    }
}
