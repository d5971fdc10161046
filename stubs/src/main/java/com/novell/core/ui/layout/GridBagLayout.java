// Stand-in for the product's core utility plug-in: an SWT layout that follows the rules of
// java.awt.GridBagLayout.
package com.novell.core.ui.layout;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Places the visible children in the grid cells their constraints name. A column (row) is as wide
 * as its controls want; space beyond that, or missing, is shared by the columns' weights, and a
 * grid without weights is centred. A span of REMAINDER reaches the last column (row).
 */
public class GridBagLayout extends Layout
{
    private final Map<Control, GridBagConstraints> m_constraints = new HashMap<Control, GridBagConstraints>();

    /** One visible control, its cell and its preferred size. */
    private static class Cell
    {
        Control m_control;
        GridBagConstraints m_gbc;
        int m_x, m_y, m_w, m_h;
        Point m_pref;
        int m_width;
    }

    public void setConstraints(Control control, GridBagConstraints constraints)
    {
        m_constraints.put(control, constraints.copy());
    }

    public GridBagConstraints getConstraints(Control control)
    {
        GridBagConstraints constraints = m_constraints.get(control);
        if (constraints == null)
        {
            constraints = new GridBagConstraints();
            m_constraints.put(control, constraints);
        }
        return constraints;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        Point size = arrange(composite, new Rectangle(0, 0, wHint, hHint), false, flushCache);
        return new Point(wHint == SWT.DEFAULT ? size.x : wHint, hHint == SWT.DEFAULT ? size.y : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        arrange(composite, composite.getClientArea(), true, flushCache);
    }

    /**
     * Fits the grid into the area (a size of SWT.DEFAULT takes the preferred one), sets the
     * controls' bounds if place is true and returns the grid's preferred size. Heights are asked
     * at the widths the controls get, so wrapping text grows or shrinks with its column.
     */
    private Point arrange(Composite composite, Rectangle area, boolean place, boolean flush)
    {
        m_constraints.keySet().removeIf(Control::isDisposed);
        List<Cell> cells = new ArrayList<Cell>();
        int cols = 0, rows = 0;
        for (Control control : composite.getChildren())
        {
            if (!control.getVisible())
                continue;
            Cell cell = new Cell();
            cell.m_control = control;
            cell.m_gbc = getConstraints(control);
            cell.m_x = Math.max(0, cell.m_gbc.gridx);
            cell.m_y = Math.max(0, cell.m_gbc.gridy);
            cell.m_pref = control.computeSize(cell.m_gbc.widthHint, cell.m_gbc.heightHint, flush);
            cols = Math.max(cols, cell.m_x + Math.max(1, cell.m_gbc.gridwidth));
            rows = Math.max(rows, cell.m_y + Math.max(1, cell.m_gbc.gridheight));
            cells.add(cell);
        }
        for (Cell cell : cells)
        {
            cell.m_w = cell.m_gbc.gridwidth > 0 ? cell.m_gbc.gridwidth : Math.max(1, cell.m_gbc.gridwidth + cols - cell.m_x);
            cell.m_h = cell.m_gbc.gridheight > 0 ? cell.m_gbc.gridheight : Math.max(1, cell.m_gbc.gridheight + rows - cell.m_y);
        }

        double[] colWeights = new double[cols];
        double[] colSizes = sizes(cells, cols, true, colWeights);
        int[] x = positions(colSizes, colWeights, area.x, area.width);
        for (Cell cell : cells)
        {
            Insets in = cell.m_gbc.insets;
            int width = Math.max(0, x[cell.m_x + cell.m_w] - x[cell.m_x] - in.left - in.right);
            cell.m_width = cell.m_gbc.fill == 1 || cell.m_gbc.fill == 2 ? width : Math.min(cell.m_pref.x, width);
            if (cell.m_width != cell.m_pref.x)
            {
                Control c = cell.m_control;
                int trim = c instanceof Scrollable ? ((Scrollable) c).computeTrim(0, 0, 0, 0).width : 2 * c.getBorderWidth();
                cell.m_pref.y = c.computeSize(Math.max(0, cell.m_width - trim), cell.m_gbc.heightHint, flush).y;
            }
        }
        double[] rowWeights = new double[rows];
        double[] rowSizes = sizes(cells, rows, false, rowWeights);
        int[] y = positions(rowSizes, rowWeights, area.y, area.height);

        if (place)
        {
            for (Cell cell : cells)
            {
                Insets in = cell.m_gbc.insets;
                int anchor = cell.m_gbc.anchor;
                int left = x[cell.m_x] + in.left, top = y[cell.m_y] + in.top;
                int height = Math.max(0, y[cell.m_y + cell.m_h] - y[cell.m_y] - in.top - in.bottom);
                int h = cell.m_gbc.fill == 1 || cell.m_gbc.fill == 3 ? height : Math.min(cell.m_pref.y, height);
                int dx = x[cell.m_x + cell.m_w] - x[cell.m_x] - in.left - in.right - cell.m_width;
                int dy = height - h;
                left += anchor >= 16 && anchor <= 18 ? 0 : anchor >= 12 && anchor <= 14 ? dx : dx / 2;
                top += anchor == 11 || anchor == 12 || anchor == 18 ? 0 : anchor >= 14 && anchor <= 16 ? dy : dy / 2;
                cell.m_control.setBounds(left, top, cell.m_width, h);
            }
        }
        return new Point((int) sum(colSizes), (int) sum(rowSizes));
    }

    /**
     * The smallest column (horizontal) or row sizes that give every cell its preferred size and
     * insets; the weights of the columns or rows are returned in weights. Cells are taken by
     * growing span, and what a spanning cell needs more goes to its columns by their weights, or
     * to the last one when they have none.
     */
    private static double[] sizes(List<Cell> cells, int n, final boolean horizontal, double[] weights)
    {
        double[] sizes = new double[n];
        List<Cell> sorted = new ArrayList<Cell>(cells);
        sorted.sort(Comparator.comparingInt(c -> horizontal ? c.m_w : c.m_h));
        for (Cell cell : sorted)
        {
            GridBagConstraints g = cell.m_gbc;
            int start = horizontal ? cell.m_x : cell.m_y;
            int end = start + (horizontal ? cell.m_w : cell.m_h);
            spread(weights, weights, start, end, horizontal ? g.weightx : g.weighty);
            spread(sizes, weights, start, end, horizontal ? cell.m_pref.x + g.insets.left + g.insets.right
                    : cell.m_pref.y + g.insets.top + g.insets.bottom);
        }
        for (int i = 0; i < n; i++)
            sizes[i] = Math.ceil(sizes[i]);
        return sizes;
    }

    /** Raises the sum of values[start..end) to need, sharing the rise by the weights. */
    private static void spread(double[] values, double[] weights, int start, int end, double need)
    {
        double have = 0, weight = 0;
        for (int i = start; i < end; i++)
        {
            have += values[i];
            weight += weights[i];
        }
        if (need <= have)
            return;
        for (int i = start; i < end; i++)
            values[i] += weight > 0 ? (need - have) * weights[i] / weight : i == end - 1 ? need - have : 0;
    }

    /** The n + 1 edges of the columns or rows when they are fitted into available pixels from origin. */
    private static int[] positions(double[] sizes, double[] weights, int origin, int available)
    {
        double weight = sum(weights);
        double extra = available == SWT.DEFAULT ? 0 : available - sum(sizes);
        double pos = origin + (weight > 0 ? 0 : Math.max(0, extra / 2));
        int[] edges = new int[sizes.length + 1];
        edges[0] = (int) Math.round(pos);
        for (int i = 0; i < sizes.length; i++)
        {
            pos += Math.max(0, sizes[i] + (weight > 0 ? extra * weights[i] / weight : 0));
            edges[i + 1] = (int) Math.round(pos);
        }
        return edges;
    }

    private static double sum(double[] values)
    {
        double sum = 0;
        for (double value : values)
            sum += value;
        return sum;
    }
}
