package com.novell.core.versioncontrol.svn.impl;

import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.svnclientadapter.SVNUrl;

import com.novell.core.CoreImages;

/**
 * A node of the import page's repository tree: a folder, or the .project file of a project whose
 * name stays null until it is read from the repository.
 */
class ProjURLStruct
{
    private String m_name;
    private SVNUrl m_url;
    private boolean m_isDir;
    private ProjURLStruct m_parent;

    public ProjURLStruct(String name, SVNUrl url, boolean isDir, ProjURLStruct parent)
    {
        m_name = name;
        m_url = url;
        m_isDir = isDir;
        m_parent = parent;
    }

    public SVNUrl getURL()
    {
        return m_url;
    }

    public boolean isDir()
    {
        return m_isDir;
    }

    /**
     * Top-level entries have a null parent.
     */
    public ProjURLStruct getParent()
    {
        return m_parent;
    }

    public Image getImage()
    {
        return CoreImages.getImage(m_isDir ? "icons/folder.gif" : "icons/project.gif");
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * The label is the name, so it is null for a project whose name is not known yet.
     */
    public String toString()
    {
        return m_name;
    }
}
