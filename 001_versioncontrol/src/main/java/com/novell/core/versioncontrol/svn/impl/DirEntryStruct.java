/*
 * Wraps a repository directory entry with its URL and a link to its parent wrapper, so a chain of
 * entries can be walked upward. Every instance shows the same folder icon and uses the entry's
 * path as both its label and its string form.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.CoreImages;

import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * A repository directory entry with its URL and parent entry.
 * 
 */
class DirEntryStruct
{
    protected ISVNDirEntry m_entry;
    protected SVNUrl m_url;
    
    protected DirEntryStruct m_parent;
    
    public DirEntryStruct(ISVNDirEntry entry, SVNUrl url, DirEntryStruct parent)
    {
        m_entry = entry;
        m_url = url;
        m_parent = parent;
    }
    
    public ISVNDirEntry getEntry()
    {
        return m_entry;
    }
    
    public SVNUrl getUrl()
    {
        return m_url;
    }
    
    public DirEntryStruct getParent()
    {
        return m_parent;
    }
    
    public Image getImage()
    {
        return CoreImages.getImage("icons/folder.gif");
    }
    
    public String getLabel()
    {
        return toString();
    }
    
    public String toString()
    {
        return m_entry.getPath();
    }
}
