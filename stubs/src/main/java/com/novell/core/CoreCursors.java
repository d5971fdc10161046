// Stand-in for the product's core utility plug-in: shared cursors.
package com.novell.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public class CoreCursors
{
    public static final Cursor Arrow = Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW);

    public static final Cursor Wait = Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT);
}
