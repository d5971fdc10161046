// Stand-in for the product's model services: deploy messages.
package com.novell.idm.util;

public class UtilMessages
{
    public static String Deploy_Err_No_DSAccess = "No access to the directory for {0}.";

    public static String Deploy_Err_CantCreateObject = "Cannot create the {0} object {1}.";
}
