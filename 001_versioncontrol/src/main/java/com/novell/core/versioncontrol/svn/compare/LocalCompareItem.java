/*
 * Presents a local file to the Eclipse compare framework. The caller supplies the name and image;
 * the contents and modification time are read from the file each time they are requested.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class LocalCompareItem implements IStreamContentAccessor, ITypedElement, IModificationDate {
    
    private File    m_file;
    private String  m_name;
    private Image   m_image;
    
    /**
     * Resolves the resource to its file through VCUtils.getFile.
     */
    public LocalCompareItem(IResource resource, String name, Image image) {
        this(VCUtils.getFile(resource), name, image);
    }
    
    public LocalCompareItem(File file, String name, Image image) {
        m_file = file;
        m_name = name;
        m_image = image;
    }

    /**
     * Opens a new stream on each call, which the caller must close. If the file cannot be opened,
     * the error is logged and null is returned rather than thrown.
     */
    public InputStream getContents() throws CoreException {
        try {
            return new FileInputStream(m_file);
        } catch (IOException ioe) {
            SVNUtils.logError(ioe);
        }
        return null;
    }

    public Image getImage() {
        return m_image;
    }

    public long getModificationDate() {
        // Per java.io.File, this is 0 when the file does not exist.
        return m_file.lastModified();
    }

    public String getName() {
        return m_name;
    }

    /**
     * Same fixed type string as RemoteCompareItem, so both sides of a compare report one type.
     */
    public String getType() {
        return "zak"; //$NON-NLS-1$
    }
}
