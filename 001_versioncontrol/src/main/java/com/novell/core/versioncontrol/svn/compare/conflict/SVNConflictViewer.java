/*
 * Shows Subversion conflicts for a versioned item that may span several files. A read-only combo
 * lists the item's non-directory resources, and a TextMergeViewer below it shows the conflict for
 * whichever one is selected. setInput must be called with an SVNConflictInput before the combo is
 * used, because both the combo's listener and the initial display call that input's getDifferences
 * for the chosen resource. The label and combo are hidden when there is nothing to choose between.
 */
package com.novell.core.versioncontrol.svn.compare.conflict;

import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.ResourceViewer;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.awt.Insets;
import java.io.File;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

public class SVNConflictViewer extends Viewer {

    //selection
    private ISelection m_selection;

    //composite
    private Label m_lCombo;
    private ComboViewer m_combo;
    private Composite m_comp;

    //compare viewers
    private TextMergeViewer m_viewer;

    /**
     * Set only by setInput; until then getInput returns null and the selection listener has no
     * input to diff with.
     */
    private SVNConflictInput m_svninput;

    public SVNConflictViewer(Composite parent, CompareConfiguration config) {
        // create composite
        m_comp = new Composite(parent, SWT.NONE);
        // Grid layout: row 0 holds the label and the combo, and row 1 holds the merge viewer
        // across every column.
        GridBagLayout layout = new GridBagLayout();
        m_comp.setLayout(layout);

        // create label
        m_lCombo = new Label(m_comp, SWT.NONE);
        m_lCombo.setText(SVNMessages.conflict_files);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 5, 5);
        // Near-zero weights keep the first row compact; the viewer row later gets weighty 0.9 so
        // it takes the spare height.
        gbc.weighty = 0.0001;
        gbc.weightx = 0.0001;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;

        layout.setConstraints(m_lCombo, gbc);

        // create combo
        m_combo = new ComboViewer(m_comp, SWT.DROP_DOWN | SWT.READ_ONLY
                | SWT.BORDER);
        m_combo.getCombo().setVisibleItemCount(15);
        m_combo.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // The combo's elements are ResourceViewer wrappers added in setInput; the selected
                // one's resource is diffed, and the result replaces the merge viewer's input.
                IResource res = ((ResourceViewer) m_combo
                        .getElementAt(m_combo.getCombo().getSelectionIndex()))
                        .getResource();
                m_viewer.setInput(m_svninput.getDifferences(null, res));
            }
        });
        gbc.gridx++;
        // Only the combo gets a fixed width hint; it is reset to SWT.DEFAULT for the viewer row.
        gbc.widthHint = 150;
        layout.setConstraints(m_combo.getCombo(), gbc);

        // create viewer
        m_viewer = new TextMergeViewer(m_comp, config);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.widthHint = SWT.DEFAULT;
        gbc.weighty = 0.9;
        // REMAINDER makes the viewer span both the label and combo columns.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(m_viewer.getControl(), gbc);
    }

    @Override
    public Control getControl() {
        return m_comp;
    }

    @Override
    public Object getInput() {
        return m_svninput;
    }

    @Override
    public ISelection getSelection() {
        return m_selection;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setInput(Object input) {
        m_svninput = (SVNConflictInput) input;

        boolean first = true;

        ResourceViewer selectItem = null;

        // An item with a single resource offers nothing to choose, so the chooser is hidden up
        // front.
        if (m_svninput.getItem().getResources().length == 1) {
            m_lCombo.setVisible(false);
            m_combo.getCombo().setVisible(false);
        }

        // Directories are skipped and each file gets an entry. While no conflict has been found
        // yet, each file's status is queried, so the first conflicted file becomes the selection.
        // Example: a.txt (normal), b.txt (conflicted), c.txt (conflicted) gives three entries with
        // b.txt selected, and c.txt's status is never checked.
        for (IResource resource : m_svninput.getItem().getResources()) {
            File f = VCUtils.getFile(resource); 
            if (!f.isDirectory()) {
                ResourceViewer rv = new ResourceViewer(resource);
                m_combo.add(rv);
                if (first) {
                    try {
                        ISVNStatus status = VCManagerSVN.getClientAdapter()
                                .getSingleStatus(f);
                        if (status.getTextStatus().equals(
                                SVNStatusKind.CONFLICTED)) {
                            m_combo.setSelection(new StructuredSelection(rv));
                            selectItem = rv;
                            first = false;
                        }
                    } catch (SVNClientException e) {
                        // A failed status lookup is logged; the file stays listed but is not
                        // preselected.
                        SVNUtils.logError(e);
                    }
                }
            }
        }

        // If no listed file is conflicted, the first entry, if any, is selected.
        if (selectItem == null && m_combo.getElementAt(0) != null) {
            selectItem = (ResourceViewer) m_combo.getElementAt(0);
            m_combo.setSelection(new StructuredSelection(selectItem));
        }

        // Also hides the chooser when filtering out directories leaves one or zero files, e.g. an
        // item made of a folder plus one file.
        if (m_combo.getCombo().getItemCount() < 2) {
            m_lCombo.setVisible(false);
            m_combo.getCombo().setVisible(false);
        }

        // The initial merge input comes from the preselected file; it is null if no file is listed
        // or its status lookup fails.
        m_viewer.setInput(selectItem == null ? null : m_svninput.getDifferences(null, selectItem
                .getResource()));
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        // Stores the selection for getSelection and passes it on to the merge viewer.
        m_selection = selection;
        m_viewer.setSelection(selection, reveal);
    }

}
