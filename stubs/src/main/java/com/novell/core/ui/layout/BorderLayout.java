// Stand-in for the product's core utility plug-in: an SWT layout with the regions of
// java.awt.BorderLayout that the plug-ins use, "North" and "Center".
package com.novell.core.ui.layout;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * "North" takes the whole width at its preferred height and "Center" the rest.
 */
public class BorderLayout extends Layout
{
    private final Map<String, Control> m_regions = new HashMap<String, Control>();

    public void addLayoutComponent(Control control, String region)
    {
        m_regions.put(region, control);
    }

    /** The preferred size of the region's visible control at the width, or 0 x 0. */
    private Point size(String region, int wHint, boolean flush)
    {
        Control control = m_regions.get(region);
        return control == null || control.isDisposed() || !control.getVisible() ? new Point(0, 0)
                : control.computeSize(wHint, SWT.DEFAULT, flush);
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        Point north = size("North", wHint, flushCache), center = size("Center", wHint, flushCache);
        return new Point(wHint == SWT.DEFAULT ? Math.max(north.x, center.x) : wHint,
                hHint == SWT.DEFAULT ? north.y + center.y : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Rectangle r = composite.getClientArea();
        int h = Math.min(r.height, size("North", r.width, flushCache).y);
        if (h > 0)
            m_regions.get("North").setBounds(r.x, r.y, r.width, h);
        Control center = m_regions.get("Center");
        if (center != null && !center.isDisposed())
            center.setBounds(r.x, r.y + h, r.width, r.height - h);
    }
}
