/*
 * Shows a two-way text comparison of a pair of remote versioned items, one path at a time.
 * setInput diffs the left item's first path, or the right item's first path when the left has
 * none. It then fills a combo with the paths of both items. Picking a combo entry rebuilds the
 * diff through the selection listener. Small mode stacks the combo above a bare TextMergeViewer,
 * uses half-height fonts and short labels, and keeps the chosen path in a static field so that
 * reloadCombo can restore it.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.versioncontrol.api.remote.IVersionControlRemoteItem;
import com.novell.core.versioncontrol.api.remote.VersionControlRemoteItemPair;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;

import java.awt.Insets;
import java.util.ArrayList;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SVNCompareViewer extends Viewer {

	private ISelection m_selection;

	private ComboViewer m_combo;
	private Label m_lCombo;
	private Composite m_comp;
	private TextMergeViewer m_viewer;
	private VersionControlRemoteItemPair m_input;
	private CompareConfiguration m_config;
	private IVersionControlRemoteItem m_leftItem;
	private IVersionControlRemoteItem m_rightItem;

	private String m_diffPath;

	// for small viewer:
	private boolean m_isSmall = false;
	/**
	 * Font data for the text merge viewer; the static block halves each SMALL height and leaves
	 * BIG as read.
	 */
	private final static FontData[] SMALL;
	private final static FontData[] BIG;
	// This variable will hold the current path as long as its viewer is open
	private static String g_path;

	static {
		Font font = JFaceResources.getFont(TextMergeViewer.class.getName());
		SMALL = font.getFontData();
		BIG = font.getFontData();
		// Integer division, so a height of 10 becomes 5 and 9 becomes 4.
		for (FontData data : SMALL) {
			data.setHeight(data.getHeight() / 2);
		}
	}

	// end small viewer

	public SVNCompareViewer(Composite parent, CompareConfiguration config, boolean small) {
		// for small viewer
		m_isSmall = small;
		// end small viewer
		m_config = config;
		m_comp = new Composite(parent, SWT.NONE);
		GridBagLayout layout = new GridBagLayout();
		m_comp.setLayout(layout);
		m_comp.setBackground(parent.getBackground());

		m_lCombo = new Label(m_comp, SWT.NONE);
		m_lCombo.setBackground(parent.getBackground());
		m_lCombo.setText(SVNMessages.conflict_files);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		// Near-zero weights keep the label and combo at their preferred size; the spacer and
		// compare area take the extra space through their 0.9 weights.
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.heightHint = SWT.DEFAULT;

		layout.setConstraints(m_lCombo, gbc);

		m_combo = new ComboViewer(m_comp, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		m_combo.getCombo().setVisibleItemCount(15);
		// Every selection change, including those made by reloadCombo, rebuilds the diff for the
		// selected path; before the first non-null input there is nothing to compare.
		m_combo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (m_input == null) {
					return;
				}
				setViewerInput();
			}
		});
		gbc.gridx++;

		// Small mode puts the combo under the label (row 1, column 0) rather than beside it (row
		// 0, column 1).
		if (small) {
			gbc.gridx = 0;
			gbc.gridy++;
		}

		layout.setConstraints(m_combo.getCombo(), gbc);

		if (!small) {
			Composite spacer = new Composite(m_comp, SWT.NONE);
			spacer.setBackground(m_comp.getBackground());

			gbc.gridx++;
			gbc.heightHint = 10;
			// No other control grows horizontally, so this area can grows horizontally
			gbc.weightx = 0.9;

			layout.setConstraints(spacer, gbc);
		}

		Control compareControl = null;

		// for small viewer
		if (small) {
			// In small mode the merge viewer sits directly in the composite; otherwise a
			// CompareViewerPane wraps it, and the pane is the control that gets laid out.
			m_viewer = new TextMergeViewer(m_comp, config);
			compareControl = m_viewer.getControl();
		}
		else {
			// end small viewer
			CompareViewerPane pane = new CompareViewerPane(m_comp, SWT.NONE);
			pane.setBackground(parent.getBackground());

			m_viewer = new TextMergeViewer(pane, config);
			pane.setContent(m_viewer.getControl());

			compareControl = pane;
		}
		m_viewer.getControl().setBackground(parent.getBackground());

		// for small viewer
		if (small) {
			// Registers the halved or original font data under the key the static block read from;
			// the JFace font registry is shared, so the most recently constructed viewer sets it
			// for that key.
			JFaceResources.getFontRegistry().put(TextMergeViewer.class.getName(), SMALL);
		}
		else {
			// end small viewer
			JFaceResources.getFontRegistry().put(TextMergeViewer.class.getName(), BIG);
		}

		// The compare area starts a new row below the combo (row 1, or row 2 in small mode) and
		// spans all columns.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.heightHint = SWT.DEFAULT;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.widthHint = SWT.DEFAULT;
		// No other control grows vertically, so this area can grows vertically
		gbc.weighty = 0.9;

		layout.setConstraints(compareControl, gbc);
	}

	// for small viewer
	private void setViewerInput() {
		// Storing the path in small mode lets a later reloadCombo reselect it.
		String path = (String) m_combo.getElementAt(m_combo.getCombo().getSelectionIndex());
		if (m_isSmall) {
			g_path = path;
		}
		m_viewer.setInput(getDifferences(null, path, m_leftItem, m_rightItem));
	}

	// end small viewer
	@Override
	public Control getControl() {
		return m_comp;
	}

	public Object getInput() {
		return m_input;
	}

	@Override
	public ISelection getSelection() {
		return m_selection;
	}

	@Override
	public void refresh() {
	}

	/**
	 * Lists the left item's paths, then the right item's paths not yet listed, and drops nulls;
	 * for example, left [a, b] and right [b, c] give a, b, c. The first entry is selected, and the
	 * label and combo become visible only when a second entry is added. A difference path
	 * overrides that choice, and a stored g_path overrides both.
	 */
	private void reloadCombo() {
		boolean first = true;
		m_combo.getCombo().removeAll();

		ArrayList<String> paths = new ArrayList<String>();
		for (String path : m_leftItem.getPaths()) {
			if (path != null) {
				paths.add(path);
			}
		}
		for (String path : m_rightItem.getPaths()) {
			if (path != null && !paths.contains(path)) {
				paths.add(path);
			}
		}

		for (String path : paths) {
			m_combo.add(path);
			if (first) {
				first = false;
				m_combo.setSelection(new StructuredSelection(path));
			}
			else {
				// for small viewer
				m_lCombo.setVisible(true);
				m_combo.getCombo().setVisible(true);
				// end small viewer
			}
		}
		if (m_diffPath != null) {
			m_combo.setSelection(new StructuredSelection(m_diffPath));
		}
		// This will set the last page selected during a scroll
		if (g_path != null) {
			m_combo.setSelection(new StructuredSelection(g_path));
			// This will stop the looping of the contents
			g_path = null;
		}
	}

	/**
	 * Wraps the same path of both items in a two-way DiffNode. As a side effect it sets the pane
	 * labels on the shared CompareConfiguration: full names normally and short names in small
	 * mode, with null turned into an empty string.
	 */
	private Object getDifferences(IProgressMonitor monitor, String path, IVersionControlRemoteItem left, IVersionControlRemoteItem right) {
		SVNRemoteCompareItem c1 = new SVNRemoteCompareItem(left, path);
		SVNRemoteCompareItem c2 = new SVNRemoteCompareItem(right, path);

		// change title of the revision diff editor depending on the size of the window
		if (!m_isSmall) {
			m_config.setLeftLabel(c1.toString() != null ? c1.toString() : "");
			m_config.setRightLabel(c2.toString() != null ? c2.toString() : "");
		}
		else {
			m_config.setLeftLabel(c1.getShortName() != null ? c1.getShortName() : "");
			m_config.setRightLabel(c2.getShortName() != null ? c2.getShortName() : "");
		}

		return new DiffNode(c1, c2);
	}

	@Override
	public void setInput(Object input) {

		// for small viewer
		if (m_isSmall) {
			// This is here to delete the stored values
			g_path = null;
		}
		// end small viewer

		m_input = (VersionControlRemoteItemPair) input;

		// for small viewer
		m_lCombo.setVisible(false);
		// Both stay hidden unless reloadCombo finds more than one path; they also stay hidden for
		// a null input.
		m_combo.getCombo().setVisible(false);
		// end small viewer

		try {

			if (m_input == null) {
				return;
			}

			m_leftItem = m_input.getLeft();
			m_rightItem = m_input.getRight();

			// The left item's difference path wins; reloadCombo later uses it to preselect that
			// path.
			if (m_leftItem.getDifferencePath() != null) {
				m_diffPath = m_leftItem.getDifferencePath();
			}
			else if (m_rightItem.getDifferencePath() != null) {
				m_diffPath = m_rightItem.getDifferencePath();
			}
			else {
				m_diffPath = null;
			}

			// The fields are already updated here, but no widget is touched once the composite is
			// disposed.
			if (m_comp.isDisposed()) {
				return;
			}

			// for small viewer
			if (m_leftItem.getPaths().length > 0) {
				m_viewer.setInput(getDifferences(null, m_leftItem.getPaths()[0], m_leftItem, m_rightItem));
			}
			else {
				// end small viewer
				m_viewer.setInput(getDifferences(null, m_rightItem.getPaths()[0], m_leftItem, m_rightItem));
			}

			reloadCombo();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSelection(ISelection selection, boolean reveal) {
		m_selection = selection;
		m_viewer.setSelection(selection, reveal);
	}

}
