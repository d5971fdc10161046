/*
 * Holds the text for the action and menu labels as public static strings. The static block fills
 * them from the DesignerRCP resource bundle through NLS when the class first loads, and the
 * private constructor stops other classes from creating instances.
 */
package com.novell.idm.rcp.internal;

import com.novell.core.util.NLS;

public final class DesignerRCPMessages extends NLS 
{
  private static final String BUNDLE_NAME = "com.novell.idm.rcp.internal.DesignerRCP";	//$NON-NLS-1$

  public static String NewAction;
  public static String RestartAction;
  
  public static String File;
  public static String Edit;
  public static String Window;
  public static String Help;
  
  public static String Project;
  
  public static String ShowView;
  
  static
  {
    NLS.initializeMessages(BUNDLE_NAME, DesignerRCPMessages.class);
  }

  // do not allow instantiation
  private DesignerRCPMessages()
  {
    super();
  }
}
