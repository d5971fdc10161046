// Replacement for the svnClientAdapter library's ISVNDirEntry, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.util.Date;

/**
 * An entry of a repository listing; getPath() is relative to the listed URL.
 */
public interface ISVNDirEntry
{
    String getPath();

    SVNNodeKind getNodeKind();

    boolean getHasProps();

    long getSize();

    SVNRevision.Number getLastChangedRevision();

    Date getLastChangedDate();

    String getLastCommitAuthor();
}
