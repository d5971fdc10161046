/*
 * Provides a perspective whose initial layout adds no views to the page.
 */
package com.novell.idm.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory
{

    public Perspective()
    {
    }

    public void createInitialLayout(IPageLayout layout)
    {
    }    
}
