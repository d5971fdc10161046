package com.novell.core.versioncontrol.svn.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * The content of a repository file, fetched when it is first read. refresh() rewinds the stream so
 * the next reader starts again from the first byte.
 */
public class RefreshableInputStream extends InputStream
{
	private SVNUrl m_url;
	private SVNRevision m_revision;
	/**
	 * Stays null until the first read or skip.
	 */
	private ByteArrayInputStream m_stream;

	public RefreshableInputStream(SVNUrl url)
	{
		this(url, SVNRevision.HEAD);
	}

	public RefreshableInputStream(SVNUrl url, SVNRevision revision)
	{
		m_url = url;
		m_revision = revision;
	}

	/**
	 * A failed fetch is reported as an IOException whose cause is the SVNClientException, and the
	 * next read tries again.
	 */
	private ByteArrayInputStream getStream() throws IOException
	{
		if (m_stream == null)
		{
			try
			{
				InputStream in = SVNUtils.getContent(m_url, m_revision);
				try
				{
					m_stream = new ByteArrayInputStream(in.readAllBytes());
				}
				finally
				{
					in.close();
				}
			}
			catch (SVNClientException e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
		return m_stream;
	}

	public void refresh()
	{
		if (m_stream != null)
			m_stream.reset();
	}

	@Override
	public int read() throws IOException
	{
		return getStream().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return getStream().read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		return getStream().skip(n);
	}

	@Override
	public void close()
	{
		m_stream = null;
	}
}
