// Replacement for the svnClientAdapter library's ISVNLogMessage, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.util.Date;

/**
 * One revision of a log.
 */
public interface ISVNLogMessage
{
    SVNRevision.Number getRevision();

    String getAuthor();

    Date getDate();

    String getMessage();

    ISVNLogMessageChangePath[] getChangedPaths();
}
