/*
 * Supplies the workbench with an ApplicationWorkbenchWindowAdvisor for each window configurer and
 * opens the first window in the DSTrace_RCP.perspective perspective; all other behaviour comes
 * from WorkbenchAdvisor.
 */
package com.novell.idm.rcp;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private static final String PERSPECTIVE_ID = "DSTrace_RCP.perspective";

    @Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
	public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }
}
