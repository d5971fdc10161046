// Replacement for the svnClientAdapter library's SVNUrl, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.net.MalformedURLException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * A repository URL, parsed by SVNKit. toString() gives the decoded text without a trailing slash.
 */
public class SVNUrl
{
    private final SVNURL m_url;

    public SVNUrl(String url) throws MalformedURLException
    {
        try
        {
            m_url = SVNURL.parseURIEncoded(url);
        }
        catch (SVNException e)
        {
            throw new MalformedURLException(e.getMessage());
        }
    }

    private SVNUrl(SVNURL url) { m_url = url; }

    public static int getDefaultPort(String protocol) { return SVNURL.getDefaultPortNumber(protocol); }

    public SVNUrl appendPath(String segment)
    {
        try
        {
            return new SVNUrl(m_url.appendPath(segment, false));
        }
        catch (SVNException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Returns null for the repository root. */
    public SVNUrl getParent()
    {
        try
        {
            return getPathSegments().length == 0 ? null : new SVNUrl(m_url.removePathTail());
        }
        catch (SVNException e)
        {
            return null;
        }
    }

    public String[] getPathSegments()
    {
        String path = m_url.getPath().replaceAll("^/+", "");
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    public String getLastPathSegment()
    {
        String[] segments = getPathSegments();
        return segments.length == 0 ? "" : segments[segments.length - 1];
    }

    public String getProtocol() { return m_url.getProtocol(); }
    public String getHost() { return m_url.getHost(); }
    public int getPort() { return m_url.getPort(); }
    public String toString() { return m_url.toDecodedString(); }
}
