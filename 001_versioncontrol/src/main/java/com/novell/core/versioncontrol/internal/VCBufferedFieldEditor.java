package com.novell.core.versioncontrol.internal;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This class is for a field editor with a width hint of X characters. 
 */
public class VCBufferedFieldEditor extends IntegerFieldEditor {
	
	// hard coding number of characters to display
	private static final int WIDTH_IN_CHAR = 4;

    public VCBufferedFieldEditor(String preferenceKey, String labelText, 
    		Composite parent) {
        super(preferenceKey, labelText, parent);
    }

    public VCBufferedFieldEditor(String preferenceKey, String labelText, 
    		Composite parent, int textLimit) {
        super(preferenceKey, labelText, parent, textLimit);
    }
    
    /**
     * Creates the text before its label, so in the grid the label follows the field as a suffix,
     * and widens the text to WIDTH_IN_CHAR characters.
     */
    protected void doFillIntoGrid(Composite parent, int numColumns) {
    	// get the text widget
        Text text = getTextControl(parent);
    	// set its layout
        GridData gd = new GridData(SWT.LEFT,
                SWT.LEFT, true, true);
        // The GC measures in the text control's own font; it holds a native resource, so the
        // finally block must dispose it.
        GC gc = new GC(text);
		try {
            Point extent = gc.textExtent("X");//$NON-NLS-1$
            // Four widths of "X": if "X" measures 8 pixels, the hint is 32 pixels.
            gd.widthHint = WIDTH_IN_CHAR * extent.x;
		} finally {
			gc.dispose();
		}
        text.setLayoutData(gd);
        // Called after the text is laid out, so the label lands to the right of the field.
        getLabelControl(parent);
    }
}
