package com.novell.core.versioncontrol.svn.impl;

/**
 * Version-control jobs run in the host by JobsStartup.
 */
class ViewJobs
{
    static void register()
    {
    }
}
