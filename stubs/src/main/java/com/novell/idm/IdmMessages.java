// Stand-in for the product's model plug-in: its messages.
package com.novell.idm;

public class IdmMessages
{
    public static String TheFileDoesntExist = "The file {0} does not exist ({1}).";

    /** Path of the "what's new" page, a URL or relative to the application plug-in. */
    public static String WhatsNew_HtmlPath = "whatsnew.html";
}
