package com.novell.core.versioncontrol.svn.impl;

/**
 * Version-control jobs run in the host by JobsStartup.
 */
class ProjectJobs
{
    static void register()
    {
    }
}
