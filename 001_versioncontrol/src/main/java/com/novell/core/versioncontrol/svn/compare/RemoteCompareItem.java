/*
 * Presents a repository file, given as a URL and revision, to the Eclipse compare framework. Its
 * contents and modification date are fetched through the SVN client on every request rather than
 * cached. Client failures are turned into null or 0 instead of being thrown, so the compare
 * framework never sees an SVNClientException.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.InputStream;

import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.SVNErrorCode;

public class RemoteCompareItem implements IStreamContentAccessor, ITypedElement, IModificationDate {
    
    private SVNUrl        m_url;
    private SVNRevision   m_revision;
    private String        m_name;
    private Image         m_image;
    
    public RemoteCompareItem(SVNUrl url, SVNRevision revision, String name, Image image) {
        m_url = url;
        m_revision = revision;
        m_name = name;
        m_image = image;
    }

    /**
     * Reads the APR error code from the cause as a javahl ClientException. An unrelated-resources
     * error returns null silently; any other client error is logged and also returns null.
     */
    public InputStream getContents() throws CoreException {
        try {
            return SVNUtils.getContent(m_url, m_revision);
        } catch (SVNClientException ce) {
            if(((ClientException) ce.getCause()).getAprError() == SVNErrorCode.CLIENT_UNRELATED_RESOURCES.getCode()) {
                return null;
            }
            SVNUtils.logError(ce);
        }
        return null;
    }

    public Image getImage() {
        return m_image;
    }

    /**
     * Passes m_revision for both revision arguments and returns the last-changed date in
     * milliseconds, or 0 after logging a client error.
     */
    public long getModificationDate() {
        try {
            return VCManagerSVN.getClientAdapter().getInfo(m_url, m_revision, m_revision).getLastChangedDate().getTime();
        } catch (SVNClientException ce) {
            SVNUtils.logError(ce);
        }
        return 0;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Matches LocalCompareItem's type string.
     */
    public String getType() {
        return "zak"; //$NON-NLS-1$
    }
}
