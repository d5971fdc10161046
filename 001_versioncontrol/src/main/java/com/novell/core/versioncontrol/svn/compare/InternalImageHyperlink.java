package com.novell.core.versioncontrol.svn.compare;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * An ImageHyperlink with a tighter margin and text spacing.
 */
class InternalImageHyperlink extends ImageHyperlink {

    public InternalImageHyperlink(Composite parent, int style) {
        super(parent, style);
        this.marginWidth = 3;
        // A negative spacing pulls the text 5 pixels toward the image.
        this.textSpacing = -5;
    }
}
