/*
 * Perspective factory whose createInitialLayout leaves the given layout unchanged, adding no views
 * or editors.
 */
package com.novell.idm.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DesignerPerspective implements IPerspectiveFactory
{

  /**
   * Nothing to do yet.
   */
  public void createInitialLayout(IPageLayout layout)
  {
  }

}
