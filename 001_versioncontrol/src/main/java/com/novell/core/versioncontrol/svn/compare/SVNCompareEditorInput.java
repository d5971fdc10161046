/*
 * A compare editor input for one version control item, with both sides set read-only.
 * createContents shows a single label with fixed text, and prepareInput returns null.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

class SVNCompareEditorInput extends CompareEditorInput {
    
    private IVersionControlItem  m_item;
    
    public SVNCompareEditorInput(IVersionControlItem item) {
        // A fresh configuration is passed to super; getCompareConfiguration then returns that
        // instance so editability can be turned off.
        super(new CompareConfiguration());
        getCompareConfiguration().setRightEditable(false);
        getCompareConfiguration().setLeftEditable(false);
        m_item = item;
    }
    
    public IVersionControlItem getItem() {
        return m_item;
    }
    
    /**
     * Delegates to VCUtils.hasChildren for the wrapped item.
     */
    public boolean hasChildren() {
        return VCUtils.hasChildren(m_item);
    }

    public Control createContents(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Here is my label...");
        return label;
    }

    @Override
    protected Object prepareInput(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {

        return null;
    }
}
