package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.svn.impl.SVNUtils;

import java.io.IOException;
import java.io.InputStream;

import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * This wrapper input stream requests the actual contents stream only
 * when it is first read or skipped.
 * 
 * NOTE: If opening the contents fails, the error is logged and the
 * read or skip fails with an IOException.
 */
public class DelayedInputStream extends InputStream {

    /**
     * Stays null until the first read or skip, and stays null if opening failed.
     */
    private InputStream  m_stream;
    private SVNUrl       m_url;
    private SVNRevision  m_revision;

    public DelayedInputStream(SVNUrl url, SVNRevision revision)
    {
        // WORKING is rejected because the content is fetched by URL and revision. A null revision
        // throws NullPointerException here.
        if (revision.equals(SVNRevision.WORKING))
            throw new IllegalArgumentException("DelayedInputStream should not be used for working revisions.");
        m_url = url;
        m_revision = revision;
    }

    /**
     * Errors are logged and thrown as IOException, leaving m_stream null, so the read or skip that
     * triggered the open fails with it.
     */
    private void doOpen() throws IOException
    {
        try {
        	m_stream = SVNUtils.getContent(m_url, m_revision);
        } catch (SVNClientException ce) {
        	SVNUtils.logError(ce);
        	throw new IOException(ce);
        }
    }

    @Override
    public int read() throws IOException
    {
        // Bulk reads inherited from InputStream also arrive here one byte at a time. Each call
        // retries the open while m_stream is null.
        if (m_stream == null)
            doOpen();
        return m_stream.read();
    }

    @Override
    public long skip(long n) throws IOException
    {
        if (m_stream == null)
            doOpen();
        return m_stream.skip(n);
    }

    @Override
    public void close() throws IOException
    {
        // Closing before any read never fetches the content.
        if (m_stream != null)
            m_stream.close();
    }
}
