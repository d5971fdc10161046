// Replacement for the svnClientAdapter library's JhlDirEntry, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import java.util.Date;

import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * A JavaHL listing entry.
 */
public class JhlDirEntry implements ISVNDirEntry
{
    private final DirEntry m_entry;

    public JhlDirEntry(DirEntry entry) { m_entry = entry; }
    public String getPath() { return m_entry.getPath(); }
    public SVNNodeKind getNodeKind() { return SVNNodeKind.fromInt(m_entry.getNodeKind()); }
    public boolean getHasProps() { return m_entry.getHasProps(); }
    public long getSize() { return m_entry.getSize(); }
    public SVNRevision.Number getLastChangedRevision() { return new SVNRevision.Number(m_entry.getLastChangedRevisionNumber()); }
    public Date getLastChangedDate() { return m_entry.getLastChanged(); }
    public String getLastCommitAuthor() { return m_entry.getLastAuthor(); }
}
