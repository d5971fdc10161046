package com.novell.core.versioncontrol.svn.compare;

import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * This class should NOT contain ANY functionality related to actions.
 */
public class SVNCompareEditorContributor extends EditorActionBarContributor {

}
