package com.novell.core.versioncontrol.svn.compare;

import java.io.File;
import java.util.Date;

import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * An ISVNDirEntry that was constructed from the file system instead from some
 * SVN repository. This allows us to pass information from the file system to
 * LightItem.
 */
class FileSystemDirEntry implements ISVNDirEntry {

    /**
     * Only path, kind and size come from the file. Properties, dates, revision and author are
     * always false or null.
     */
    private File   m_file;
    private String m_path;

    /**
     * Creates a new FileSystemDirEntry.
     * 
     * @param file
     *            The File to create the directory entry hook from.
     * @param projRelativePath
     *            The path of the file that is relative to the project
     *            directory.
     */
    public FileSystemDirEntry(File file, String projRelativePath) {
        m_file = file;
        // Paths always use '/', whatever the platform. For example, "src\a.txt" becomes
        // "src/a.txt".
        m_path = projRelativePath.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean getHasProps() {
        return false;
    }

    public Date getLastChangedDate() {
        return null;
    }

    public SVNRevision.Number getLastChangedRevision() {
        return null;
    }

    public String getLastCommitAuthor() {
        return null;
    }

    public SVNNodeKind getNodeKind() {
        // Anything that is not a directory, including a file that no longer exists, reports FILE.
        if (m_file.isDirectory())
            return SVNNodeKind.DIR;
        return SVNNodeKind.FILE;
    }

    public String getPath() {
        return m_path;
    }

    public long getSize() {
        // File.length() returns 0 for a missing file.
        return m_file.length();
    }
};
