// Stand-in for the product's model services: directory settings.
package com.novell.idm.util;

public class IdmDSUtil
{
    /** Whether the provisioning view is updated from the directory; the headless program turns it off. */
    public static boolean runProvView = true;
}
