// Replacement for the svnClientAdapter library's ISVNInfo, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.util.Date;

/**
 * Information on a working copy path or a repository URL.
 */
public interface ISVNInfo
{
    SVNUrl getUrl();

    SVNRevision.Number getRevision();

    SVNRevision.Number getLastChangedRevision();

    Date getLastChangedDate();
}
