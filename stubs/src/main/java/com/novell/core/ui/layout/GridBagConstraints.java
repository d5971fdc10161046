// Stand-in for the product's core utility plug-in: constraints of its GridBagLayout, with the
// fields and numeric values of java.awt.GridBagConstraints plus SWT-style size hints.
package com.novell.core.ui.layout;

import java.awt.Insets;

import org.eclipse.swt.SWT;

public class GridBagConstraints
{
    public static final int REMAINDER = 0;
    public static final int NONE = 0;
    public static final int BOTH = 1;
    public static final int HORIZONTAL = 2;
    public static final int WEST = 17;
    public static final int NORTHWEST = 18;

    public int gridx;
    public int gridy;
    public int gridwidth = 1;
    public int gridheight = 1;
    public double weightx;
    public double weighty;
    /** AWT's values: 10 centre, 11 north, then clockwise to 18 north-west. */
    public int anchor = 10;
    /** 0 none, 1 both, 2 horizontal, 3 vertical. */
    public int fill = NONE;
    public Insets insets = new Insets(0, 0, 0, 0);
    /** The size asked of the control; -1 (SWT.DEFAULT) is none. */
    public int widthHint = SWT.DEFAULT;
    public int heightHint = SWT.DEFAULT;

    GridBagConstraints copy()
    {
        GridBagConstraints copy = new GridBagConstraints();
        copy.gridx = gridx;
        copy.gridy = gridy;
        copy.gridwidth = gridwidth;
        copy.gridheight = gridheight;
        copy.weightx = weightx;
        copy.weighty = weighty;
        copy.anchor = anchor;
        copy.fill = fill;
        copy.insets = (Insets) insets.clone();
        copy.widthHint = widthHint;
        copy.heightHint = heightHint;
        return copy;
    }
}
