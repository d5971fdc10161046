/*
 * Static helpers that run Subversion operations for the version-control layer through the client
 * adapter returned by VCManagerSVN, or through the JavaHL client behind it. Nearly every method
 * turns an Eclipse item, project or local file into a working-copy file or repository URL, queries
 * status, info, properties, listings or file content, and reduces the result to a simple value.
 * Most methods catch SVNClientException, read the APR error code from its ClientException cause,
 * and pass it to logError. Tags live in a versioned property on the project's .project file, and
 * recursive listings for non-HEAD revisions are kept in a static cache.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.Core;
import com.novell.core.exceptions.ParseException;
import com.novell.core.util.Log;
import com.novell.core.util.NLS;
import com.novell.core.util.XmlUtil;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.ProjectItem;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Depth;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.ListCallback;
import org.tigris.subversion.javahl.Lock;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNProperty;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNotificationHandler;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tigris.subversion.svnclientadapter.javahl.AbstractJhlClientAdapter;
import org.tigris.subversion.svnclientadapter.javahl.JhlConverter;
import org.tigris.subversion.svnclientadapter.javahl.JhlDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.w3c.dom.Document;

public class SVNUtils
{

	/*
	 * Do not create instances of this class.
	 */
	private SVNUtils()
	{
	}

	/**
	 * Reads every property of the working-copy file and returns the value of the first one whose
	 * name equals propName, or null when none matches.
	 */
	public static String getProperty(String propName, File file)
			throws SVNClientException
	{
		ISVNProperty props[] = VCManagerSVN.getClientAdapter().getProperties(file);

		for (ISVNProperty prop : props)
		{
			if (prop.getName().equals(propName))
				return prop.getValue();
		}

		return null;
	}

	/**
	 * Builds the revision one below the given number by parsing its decimal string, so 42 gives
	 * revision 41; a parse failure is logged and null is returned.
	 */
	private static SVNRevision.Number getPreviousRevision(long revisionNumber)
	{
		SVNRevision.Number rev = null;
		try
		{
			rev = (SVNRevision.Number) SVNRevision.getRevision((revisionNumber - 1) + "");
		}
		catch (Exception e)
		{
			logError(e);
		}

		return rev;
	}

	/**
	 * Steps down from the parent's last changed revision to the newest revision at which info for
	 * the file's own URL can be read.
	 */
	public static SVNRevision.Number getPenultimateRevision(File file)
			throws SVNClientException
	{
		ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);
		String url = null;

		url = status.getUrl().toString();
		String lastSeg = status.getUrl().getLastPathSegment();
		// Strips the last segment and the slash before it to get the parent URL, so
		// .../trunk/a.txt becomes .../trunk.
		url = url.substring(0, url.length() - (lastSeg.length() + 1));

		SVNUrl sURL = null;
		try
		{
			sURL = new SVNUrl(url);
		}
		catch (MalformedURLException e)
		{
			logError(e);
			return null;
		}

		ISVNInfo info = VCManagerSVN.getClientAdapter().getInfo(sURL);
		SVNRevision.Number rev = info.getLastChangedRevision();
		// For each candidate revision, info is requested at that peg revision; errors 160013,
		// 175007 and 170000 lower the revision by one and retry, any other error propagates, and
		// success ends the loop with rev at the revision that answered.
		while (rev.getNumber() > 0)
		{
			try
			{
				info = VCManagerSVN.getClientAdapter().getInfo(status.getUrl(), rev, rev);
			}
			catch (SVNClientException ce)
			{
				if (((ClientException) ce.getCause()).getAprError() == 160013)
				{
					rev = getPreviousRevision(rev.getNumber());
				}
				else if (((ClientException) ce.getCause()).getAprError() == 175007)
				{
					rev = getPreviousRevision(rev.getNumber());
				}
				else if (((ClientException) ce.getCause()).getAprError() == 170000)
				{
					rev = getPreviousRevision(rev.getNumber());
				}
				else
				{
					throw ce;
				}

				continue;
			}

			break;
		}

		return rev;
	}

	/**
	 * Obtains the last revision commit message for the passed in file.
	 * 
	 * @param file
	 *            the file to read the comment for
	 * @return the last commit message, or an empty string if none is available
	 */
	public static String getLastCommitComment(File file)
			throws SVNClientException
	{
		String comment = "";

		// Items outside version control return the empty comment without contacting the
		// repository.
		if (!VCManager.isUnderVersionControl(file))
		{
			return comment;
		}

		try
		{
			ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);

			// A status without a URL has no repository history to read, so the empty string is
			// returned here as well.
			if (status.getUrl() == null)
				return "";

			ISVNLogMessage[] messages = VCManagerSVN.getClientAdapter().getLogMessages(status.getUrl(), SVNRevision.PREVIOUS, SVNRevision.HEAD, false);

			if (messages.length > 0)
			{
				// The comment is taken from the last entry of the log range PREVIOUS..HEAD.
				ISVNLogMessage message = messages[messages.length - 1];
				comment = message.getMessage();
			}
		}
		catch (SVNClientException e)
		{
			int error = ((ClientException) e.getCause()).getAprError();
			// These four codes leave comment at its empty initial value; any other code is
			// rethrown to the caller.
			if (error == 175007 || error == 160013 || error == 195000 || error == 170000)
			{
				// no last comment can be read for this item
			}
			else
			{
				throw e;
			}
		}

		return comment;
	}

	/**
	 * Loads the whole file into memory in 4096-byte chunks; both streams are closed even when a
	 * read fails.
	 */
	private static byte[] readFile(File file)
			throws IOException
	{
		InputStream in = new FileInputStream(file);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[4096];
			int read;
			while ((read = in.read(buf)) > 0)
			{
				out.write(buf, 0, read);
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}

		return out.toByteArray();
	}

	/**
	 * Rewrites a file in place with the platform's line endings and refreshes the workspace
	 * resource so Eclipse sees the new contents.
	 */
	public static void fixLineEndings(IVersionControlItem item, File file)
	{
		try
		{
			// The file must be fully read before the FileOutputStream is opened, because opening
			// that stream truncates the file to zero length.
			byte[] buffer = readFile(file);
			FileOutputStream out = new FileOutputStream(file);
			boolean isWin = Core.isWindows();

			try
			{
				if (isWin)
				{
					toWindows(buffer, out);
				}
				else
				{
					toUNIX(buffer, out);
				}
			}
			finally
			{
				if (out != null)
				{
					out.close();
				}
			}

			// Refreshing at depth one updates the resource itself and its direct children; any
			// exception in the whole sequence is logged rather than thrown.
			VCManager.getResource(file).refreshLocal(IResource.DEPTH_ONE, null);
		}
		catch (Exception e)
		{
			logError(e);
		}
	}

	/**
	 * Writes a carriage return before each line feed that does not already follow one, so "a\nb"
	 * becomes "a\r\nb" while "a\r\nb" is copied unchanged.
	 */
	private static void toWindows(byte buffer[], OutputStream out)
			throws IOException
	{
		boolean inEnd = false;

		for (int i=0; i < buffer.length; i++)
		{
			if (buffer[i] == '\n')
			{
				if (!inEnd)
				{
					out.write('\r');
				}

				inEnd = false;
			}

			// inEnd records whether the byte just written was a carriage return, which is the only
			// case in which the next line feed gets no added carriage return.
			if (buffer[i] == '\r')
				inEnd = true;
			else
				inEnd = false;

			out.write(buffer[i]);
		}
	}

	/**
	 * Drops every carriage return byte, so "a\r\nb" becomes "a\nb" and a lone carriage return in
	 * "a\rb" gives "ab".
	 */
	private static void toUNIX(byte buffer[], OutputStream out)
			throws IOException
	{
		for (int i=0; i < buffer.length; i++)
		{
			if (buffer[i] == '\r')
				continue;

			out.write(buffer[i]);
		}
	}

	/**
	 * Reads the .project file at HEAD from the repository and returns the text of the root
	 * element's "name" child, or null if parsing that child fails.
	 */
	public static String getProjectName(SVNUrl dotProjectFile,
			IProgressMonitor monitor)
			throws SVNClientException, IOException
	{
		InputStream in = null;
		try
		{
			in = getContent(dotProjectFile, SVNRevision.HEAD);
			Document doc = XmlUtil.parseXMLDocument(in).getXMLDocument();

			try
			{
				String pName = XmlUtil.getChildValue(doc.getDocumentElement(), "name", false);

				// Reports 50 units of work only on success, and only when a monitor is given.
				if (monitor != null)
					monitor.worked(50);

				return pName;
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	/**
	 * Returns a new array with the item at index 0 and its children after it, so three children
	 * give a length of four.
	 */
	public static IVersionControlItem[] getChildrenAndItem(IVersionControlItem item)
	{
		IVersionControlItem ret[] = VCUtils.getChildren(item);
		IVersionControlItem ret2[] = new IVersionControlItem[ret.length + 1];
		ret2[0] = item;
		System.arraycopy(ret, 0, ret2, 1, ret.length);
		return ret2;
	}

	/**
	 * Tags are serialized as a run of "~revision|name|" entries, so a revision or name containing
	 * either separator character would be split apart when read back.
	 */
	private static final String TAG = "~";
	private static final String TAG_SEP = "|";
	private static final String TAG_PROP = "Novell_Designer_Tag_Information";

	/**
	 * Records a tag for a revision by merging the tags from the server and local copies of the
	 * .project property and writing the result back as a local property change.
	 */
	public static void setTag(IVersionControlItem item, SVNRevision revision,
			String name)
			throws SVNClientException
	{
		// Tags are attached to the project's .project file, so only project items are accepted.
		if (!VCUtils.isProjectItem(item))
		{
			throw new IllegalArgumentException("You must create a tag on the project item");
		}

		IProject project = ((ProjectItem) item).getProject();
		File pFile = VCUtils.getFile(project.getFile(".project"));

		ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(pFile);

		ISVNProperty propServer = VCManagerSVN.getClientAdapter().propertyGet(status.getUrl(), TAG_PROP);
		ISVNProperty propLocal = VCManagerSVN.getClientAdapter().propertyGet(pFile, TAG_PROP);

		HashMap<String, String> tags = new HashMap<String, String>();
		// The new tag goes in first so neither merge loop below can overwrite its revision.
		tags.put(revision.toString(), name);

		// Process server first
		if (propServer != null && propServer.getValue() != null)
		{
			StringTokenizer tagsToken = new StringTokenizer(propServer.getValue(), TAG);
			while (tagsToken.hasMoreElements())
			{
				StringTokenizer tagToken = new StringTokenizer(tagsToken.nextToken(), TAG_SEP);
				// Entries without a name token after the revision are skipped.
				String tagRev = tagToken.nextToken();

				if (!tagToken.hasMoreElements())
					continue;

				String tagName = tagToken.nextToken();

				// Server entries are added only for revisions not already present.
				if (tagRev.equals(revision.toString()) || tags.containsKey(tagRev))
					continue; // if the revision matches or exists in tag
								// collection skip

				tags.put(tagRev, tagName);
			}
		}

		// process local
		if (propLocal != null && propLocal.getValue() != null)
		{
			StringTokenizer tagsToken = new StringTokenizer(propLocal.getValue(), TAG);
			while (tagsToken.hasMoreElements())
			{
				StringTokenizer tagToken = new StringTokenizer(tagsToken.nextToken(), TAG_SEP);
				String tagRev = tagToken.nextToken();

				if (!tagToken.hasMoreElements())
					continue;

				String tagName = tagToken.nextToken();

				// Local entries for other revisions replace server entries with the same revision,
				// so local edits take precedence over the repository value.
				if (tagRev.equals(revision.toString()))
					continue; // if the revision matches skip

				if (tags.containsKey(tagRev))
				{
					tags.remove(tagRev);
				}

				tags.put(tagRev, tagName);
			}
		}

		// serialize to string
		StringBuffer sb = new StringBuffer();
		// Iteration follows HashMap key order, so entry order in the stored value is not stable;
		// for example, server "~5|a|~7|b|", local "~7|c|" and new tag 9 named d produce the three
		// entries 9|d, 5|a and 7|c in some order.
		for (String tagRev : tags.keySet())
		{
			sb.append(TAG);
			sb.append(tagRev);
			sb.append(TAG_SEP);
			sb.append(tags.get(tagRev));
			sb.append(TAG_SEP);
		}

		// The value is set on the local file only; it reaches the repository only when .project is
		// committed.
		VCManagerSVN.getClientAdapter().propertySet(pFile, TAG_PROP, sb.toString(), false);
	}

	/**
	 * Parses the tag property as stored on the server into a map from revision to tag name;
	 * pending local changes to the property are not read.
	 */
	public static HashMap<SVNRevision, String> getTags(IVersionControlItem item)
			throws SVNClientException
	{
		if (!VCUtils.isProjectItem(item))
		{
			throw new IllegalArgumentException("You must create a tag on the project item");
		}

		IProject project = ((ProjectItem) item).getProject();
		File pFile = VCUtils.getFile(project.getFile(".project"));

		ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(pFile);

		// The property is read through the file's repository URL, not from the working copy.
		ISVNProperty prop = VCManagerSVN.getClientAdapter().propertyGet(status.getUrl(), TAG_PROP);

		HashMap<SVNRevision, String> tags = new HashMap<SVNRevision, String>();
		if (prop != null && prop.getValue() != null)
		{
			StringTokenizer tagsToken = new StringTokenizer(prop.getValue(), TAG);
			while (tagsToken.hasMoreElements())
			{
				String tag = tagsToken.nextToken();

				StringTokenizer tagToken = new StringTokenizer(tag, TAG_SEP);
				String tagRev = tagToken.nextToken();

				// An entry without a name ends parsing and returns the tags collected so far,
				// unlike the skip done in setTag.
				if (!tagToken.hasMoreElements())
					return tags;

				String tagName = tagToken.nextToken();
				try
				{
					// Revision strings that cannot be parsed are logged and left out of the
					// result.
					tags.put(SVNRevision.getRevision(tagRev), tagName);
				}
				catch (java.text.ParseException e)
				{
					logError(e);
				}
			}
		}

		return tags;
	}

	/**
	 * True as soon as any resource of the item is modified in the sense of the file-level check.
	 */
	public static boolean isModified(IVersionControlItem item)
	{
		for (IResource resource : item.getResources())
		{
			if (isModified(VCUtils.getFile(resource)))
				return true;
		}

		return false;
	}

	public static boolean isModified(File file)
	{
		return isModified(file, VCManagerSVN.getClientAdapter());
	}

	/**
	 * Reports local modifications; a missing file, an unversioned or unchanged file, or a failed
	 * status query all give false.
	 */
	public static boolean isModified(File file, ISVNClientAdapter adapter)
	{
		if (!file.exists())
			return false;

		try
		{
			// For a directory only versioned immediate children in the DELETED state count, so
			// edits deeper in the tree or the directory's own state do not make it modified.
			if (file.isDirectory())
			{
				/*
				 * If it is a directory. Only return true if a deleted item is
				 * immediate child otherwise we could just come back true for
				 * all folder resources.
				 */
				ISVNStatus statuses[] = adapter.getStatus(file, true, false);
				for (ISVNStatus status : statuses)
				{
					if (status.getTextStatus().toInt() == SVNStatusKind.UNVERSIONED.toInt())
						continue;

					if (status.getFile().getParentFile().equals(file))
					{
						if (status.getTextStatus().toInt() == SVNStatusKind.DELETED.toInt())
						{
							return true;
						}
					}
				}
			}
			else
			{
				ISVNStatus status = adapter.getSingleStatus(file);

				if (status.getTextStatus().toInt() == SVNStatusKind.UNVERSIONED.toInt())
				{
					return false;
				}

				// Any text status other than UNVERSIONED or NORMAL, such as modified, added or
				// conflicted, counts as modified.
				if (status.getTextStatus().toInt() == SVNStatusKind.NORMAL.toInt())
				{
					return false;
				}

				return true;
			}
		}
		catch (SVNClientException e)
		{
			logError(e);
			return false;
		}

		return false;
	}

	/**
	 * True as soon as any resource of the item is modified or unversioned according to the
	 * file-level check.
	 */
	public static boolean isModifiedOrUnversioned(IVersionControlItem item)
	{
		for (IResource resource : item.getResources())
		{
			if (isModifiedOrUnversioned(VCUtils.getFile(resource)))
				return true;
		}

		return false;
	}

	/**
	 * Like isModified, but also true for an unversioned file and for a directory whose own status
	 * is unversioned.
	 */
	public static boolean isModifiedOrUnversioned(File file)
	{
		if (!file.exists())
			return false;

		try
		{
			if (file.isDirectory())
			{
				ISVNStatus statuses[] = VCManagerSVN.getClientAdapter().getStatus(file, true, false);
				for (ISVNStatus status : statuses)
				{
					if (status.getFile().equals(file))
					{
						if (status.getTextStatus().toInt() == SVNStatusKind.UNVERSIONED.toInt())
						{
							return true;
						}
					}

					if (status.getFile().getParentFile().equals(file))
					{
						if (status.getTextStatus().toInt() == SVNStatusKind.DELETED.toInt())
						{
							return true;
						}
					}
				}
			}
			else
			{
				ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);

				// Only NORMAL returns false here, so an unversioned file counts.
				if (status.getTextStatus().toInt() == SVNStatusKind.NORMAL.toInt())
					return false;

				return true;
			}
		}
		catch (SVNClientException e)
		{
			logError(e);
			return false;
		}

		return false;
	}

	/**
	 * Attempt to find a file in the passed in project.
	 * 
	 * @param project
	 * @param files
	 * @return an array of paths
	 */
	public static String[] findFiles(IProject project, String... files)
	{

		if (project == null)
		{
			throw new IllegalArgumentException("The project argument can not be null.");
		}

		if (VCManagerSVN.isUnderVersionControl(project) != false)
		{
			try
			{
				File projectRoot = VCUtils.getFile(project);
				ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(projectRoot);

				ISVNDirEntry entries[] = VCManagerSVN.getClientAdapter().getList(info.getUrl(), SVNRevision.HEAD, true);

				return findFiles(entries, files);
			}
			catch (SVNClientException e)
			{
				logError(e);
				return new String[0];
			}
		}
		else
		{
			throw new IllegalArgumentException("Files can only be found in projects which are under version control and the project " + project.getName() + " is not under version control.");
		}
	}

	/**
	 * Attempts to find the directory entries that end with the passed in paths.
	 * 
	 * @param entries
	 *            the initial collection of entries to look for files.
	 * @param files
	 *            the file match specifications (eg. pom.xml)
	 * @return an array of paths
	 */
	public static String[] findFiles(ISVNDirEntry entries[], String... files)
	{
		ArrayList<String> paths = new ArrayList<String>();

		for (String file : files)
		{
			for (ISVNDirEntry entry : entries)
			{
				if (entry.getPath().endsWith(file))
				{
					paths.add(entry.getPath());
				}
			}
		}

		String sPaths[] = new String[paths.size()];
		paths.toArray(sPaths);
		return sPaths;
	}

	/**
	 * Attempt to find a file in the passed in project.
	 * 
	 * @param project
	 * @param patterns
	 * @return an array of paths
	 */
	public static String[] findFilesRE(IProject project, String... patterns)
	{

		if (project == null)
		{
			throw new IllegalArgumentException("The project argument can not be null.");
		}

		if (VCManagerSVN.isUnderVersionControl(project) != false)
		{
			try
			{
				File projectRoot = VCUtils.getFile(project);
				ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(projectRoot);

				ISVNDirEntry entries[] = VCManagerSVN.getClientAdapter().getList(info.getUrl(), SVNRevision.HEAD, true);

				return findFilesRE(entries, patterns);
			}
			catch (SVNClientException e)
			{
				logError(e);
				return new String[0];
			}
		}
		else
		{
			throw new IllegalArgumentException("Files can only be found in projects which are under version control and the project " + project.getName() + " is not under version control.");
		}
	}

	/**
	 * Attempts to find the directory entries that match the passed in
	 * expressions.
	 * 
	 * @param entries
	 *            the initial collection of entries to look for files.
	 * @param patterns
	 *            the file match specifications (eg. (.*)pom.xml)
	 * @return an array of paths
	 */
	public static String[] findFilesRE(ISVNDirEntry entries[], String... patterns)
	{
		ArrayList<String> paths = new ArrayList<String>();

		// Each pattern must match the whole path, because matches() is used rather than find(); a
		// pattern that fails to compile is logged and skipped.
		for (String patternC : patterns)
		{
			Pattern pattern = null;
			try
			{
				pattern = Pattern.compile(patternC);
			}
			catch (PatternSyntaxException e)
			{
				Log.error(Activator.getDefault(), "Error compiling regular expression: " + patternC, e);
				continue;
			}

			// One matcher per pattern is reused for all entries by resetting it onto each path.
			Matcher matcher = pattern.matcher("");

			for (ISVNDirEntry entry : entries)
			{
				matcher.reset(entry.getPath());
				if (matcher.matches())
				{
					paths.add(entry.getPath());
				}
			}
		}

		String sPaths[] = new String[paths.size()];
		paths.toArray(sPaths);
		return sPaths;
	}

	/**
	 * Returns null for null, localized labels for WORKING and HEAD, and the revision's own string
	 * for any other revision.
	 */
	public static String toString(SVNRevision revision)
	{
		if (revision == null)
			return null;

		if (revision.equals(SVNRevision.WORKING))
		{
			return SVNMessages.revision_working;
		}

		if (revision.equals(SVNRevision.HEAD))
		{
			return SVNMessages.revision_head;
		}

		return revision.toString();
	}

	// Cache of recursive directory listings per url and revision; HEAD is
	// never cached.
	private static HashMap<SVNUrlRevStruct, ISVNDirEntry[]> entriesCache = new HashMap<SVNUrlRevStruct, ISVNDirEntry[]>();

	/**
	 * Lists a repository URL recursively at the given revision through the JavaHL client,
	 * returning cached results for the same URL and revision.
	 */
	public static ISVNDirEntry[] getCachedEntries(SVNUrl url, SVNRevision revision)
			throws SVNClientException
	{
		SVNUrlRevStruct struct = new SVNUrlRevStruct(url, revision);

		if (entriesCache.containsKey(struct))
		{
			return entriesCache.get(struct);
		}

		SVNNotificationHandler notificationHandler = VCManagerSVN.getClientAdapter().getNotificationHandler();
		JhlDirEntry[] jhlEntries = null;

		try
		{
			// The command code and command line are only passed to the notification handler for
			// logging; the listing itself is done by the list call below.
			notificationHandler.setCommand(11);
			String commandLine = "list -R -r " + revision.toString() + " " + url.toString();
			notificationHandler.logCommandLine(commandLine);
			notificationHandler.setBaseDir(new File("."));

			// The adapter from VCManagerSVN must be JavaHL-based for this cast to succeed.
			AbstractJhlClientAdapter adapter = (AbstractJhlClientAdapter) VCManagerSVN.getClientAdapter();

			final ArrayList<DirEntry> aEntries = new ArrayList<DirEntry>();
			// The callback receives one DirEntry per listed path and collects them in order into
			// aEntries.
			ListCallback callback = new ListCallback()
			{
				public void doEntry(DirEntry dirent, Lock lock)
				{
					aEntries.add(dirent);
				}
			};

			// infinite depth, all entry fields
			adapter.getSVNClient().list(url.toString(), JhlConverter.convert(revision), JhlConverter.convert(revision), Depth.infinity, DirEntry.Fields.all, false, callback);

			jhlEntries = convert(aEntries.toArray(new DirEntry[aEntries.size()]));
		}
		catch (ClientException e)
		{
			// The JavaHL failure is printed, logged with the handler and rethrown wrapped in
			// SVNClientException.
			e.printStackTrace();
			notificationHandler.logException(e);
			throw new SVNClientException(e);
		}

		// HEAD results are never cached, because the content of HEAD moves as commits arrive.
		if (!revision.equals(SVNRevision.HEAD))
			entriesCache.put(struct, jhlEntries);

		return jhlEntries;
	}

	/**
	 * Wraps each JavaHL DirEntry in a JhlDirEntry, keeping the original order.
	 */
	private static JhlDirEntry[] convert(DirEntry[] dirEntry)
	{
		JhlDirEntry[] entries = new JhlDirEntry[dirEntry.length];

		for (int i = 0; i < dirEntry.length; i++)
		{
			entries[i] = new JhlDirEntry(dirEntry[i]);
		}

		return entries;
	}

	/**
	 * Logs SVNClientException with the APR error code of its ClientException cause in the message;
	 * any other exception gets the generic message.
	 */
	public static void logError(Exception e)
	{
		if (e instanceof SVNClientException)
		{
			ClientException ce = (ClientException) ((SVNClientException) e).getCause();
			Log.error(Activator.getDefault(), NLS.bind(SVNMessages.generic_error_code, Integer.valueOf(ce.getAprError())), e);
		}
		else
		{
			Log.error(Activator.getDefault(), SVNMessages.generic_error, e);
		}
	}

	/**
	 * The realm methods below only delegate to SVNPromptUserPassword, which keeps the state of
	 * realms whose login prompt was cancelled.
	 */
	public static String[] getCancelledRealms()
	{
		return SVNPromptUserPassword.getCancelledRealms();
	}

	public static boolean removeCancelledRealm(String realm)
	{
		return SVNPromptUserPassword.removeCancelledRealm(realm);
	}

	public static void clearCancelledRealms()
	{
		SVNPromptUserPassword.clearCancelledRealms();
	}

	public static void addRealmPropertyChangeListener(IPropertyChangeListener listener)
	{
		SVNPromptUserPassword.addPropertyChangeListener(listener);
	}

	public static boolean removeRealmPropertyChangeListener(IPropertyChangeListener listener)
	{
		return SVNPromptUserPassword.removePropertyChangeListener(listener);
	}

	/**
	 * Writes the working-copy diff of the file to a temporary file removed at JVM exit and returns
	 * an open stream on it, which the caller must close; null is returned on any failure.
	 */
	public static InputStream getLocalDifferences(File file)
	{
		try
		{
			File out = File.createTempFile("novell", ".diff");
			out.deleteOnExit();
			VCManagerSVN.getClientAdapter().diff(file, out, false);

			return new FileInputStream(out);
		}
		catch (Exception e)
		{
			logError(e);
		}

		return null;
	}

	/**
	 * Returns the last commit author from the file's status, or null after logging a client error.
	 */
	public static String getLastChangeAuthor(File file)
	{
		try
		{
			ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);

			return status.getLastCommitAuthor();
		}
		catch (SVNClientException e)
		{
			logError(e);
		}

		return null;
	}

	/**
	 * Returns the last changed date from the file's status, or null after logging a client error.
	 */
	public static Date getLastChangeDate(File file)
	{
		try
		{
			ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);

			return status.getLastChangedDate();
		}
		catch (SVNClientException e)
		{
			logError(e);
		}

		return null;
	}

	/**
	 * Fetches HEAD contents of a path relative to the project's repository URL, for example URL
	 * "/" "src/a.xml"; on any client error null is returned.
	 */
	public static InputStream getServerContents(IProject project, String path)
			throws IOException
	{
		try
		{
			ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(VCUtils.getFile(project));

			return getContent(new SVNUrl(info.getUrl() + "/" + path), SVNRevision.HEAD);
		}
		catch (SVNClientException e)
		{
			int error = ((ClientException) e.getCause()).getAprError();

			// These codes are silently treated as no content, 195007 is logged at info level with
			// its message, and any other code is logged as an error.
			if (error == 175007 || error == 160013 || error == 155007 || error == 170000)
			{
				// expected errors, nothing to report
			}
			else if (error == 195007)
			{
				Log.info(Activator.getDefault(), NLS.bind(SVNMessages.generic_error_code, Integer.valueOf(((ClientException) e.getCause()).getAprError())) + ":" + e.getLocalizedMessage());
			}
			else
			{
				logError(e);
			}
		}

		return null;
	}

	/**
	 * Fetches the HEAD contents of the file's repository URL, returning null on error; the four
	 * listed codes are not logged.
	 */
	public static InputStream getServerContents(File file)
	{
		try
		{
			ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(file);

			return getContent(info.getUrl(), SVNRevision.HEAD);
		}
		catch (SVNClientException e)
		{
			int error = ((ClientException) e.getCause()).getAprError();

			if (error == 175007 || error == 160013 || error == 155007 || error == 170000)
			{
				// expected errors, nothing to report
			}
			else
			{
				logError(e);
			}
		}

		return null;
	}

	/**
	 * Recreates resources of the item that no longer exist on disk from the given revision, then
	 * notifies listeners that the item was restored.
	 */
	public static void restoreItem(IVersionControlItem item, SVNRevision revision)
			throws SVNClientException, IOException
	{
		for (IResource resource : item.getResources())
		{
			File file = VCUtils.getFile(resource);
			if (!file.exists())
			{
				// Missing folders are only created locally; nothing is copied from the repository
				// for them.
				if (resource.getType() == IResource.FOLDER)
				{
					file.mkdirs();
				}
				else
				{
					/*
					 * Walk up the parents until one with a repository url is
					 * found, building the relative path on the way.
					 */
					File parent = file.getParentFile();
					ISVNInfo info = null;
					StringBuffer path = new StringBuffer();
					path.append(file.getName());

					// Example: for missing a/b/x.txt the first pass builds "b/x.txt" and asks a;
					// if a is not a working copy (155007) the next pass builds "a/b/x.txt" and
					// asks a's parent, until a directory with a URL answers.
					do
					{
						try
						{
							path.insert(0, parent.getName() + "/");
							parent = parent.getParentFile();
							info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(parent);
						}
						catch (SVNClientException e)
						{
							if (((ClientException) e.getCause()).getAprError() == 155007)
							{
								// not a working copy, keep walking up
							}
							else
							{
								throw e;
							}
						}
					}
					while (info == null || info.getUrl() == null);

					// The file's repository URL is the found ancestor's URL plus the relative path
					// built on the way up.
					SVNUrl url = new SVNUrl(info.getUrl() + "/" + path);

					try
					{
						VCManagerSVN.getClientAdapter().copy(url, file, revision);
					}
					catch (SVNClientException e)
					{
						// On 155007 a directory is created at the file's path instead of copying.
						if (((ClientException) e.getCause()).getAprError() == 155007)
						{
							file.mkdirs();
						}
						else if (((ClientException) e.getCause()).getAprError() == 160013)
						{
							try
							{
								// Retries all resources of this item one revision later. The cast
								// means only numeric revisions can reach this branch. Each
								// recursive call also sends its own restore notification.
								restoreItem(item, SVNRevision.getRevision((((SVNRevision.Number) revision).getNumber() + 1) + ""));
							}
							catch (java.text.ParseException pe)
							{
								logError(pe);
							}
						}
						else
						{
							throw e;
						}
					}
				}
			}
		}
		// notify
		VCManagerSVN.getManager().notifyItemRestore(item);
	}

	/**
	 * Updates the files to the manager's update revision; false is returned for a cancelled
	 * authentication without logging, and for any other client error after logging it.
	 */
	public static boolean doFileUpdate(boolean recursive, File... files)
	{
		try
		{
			VCManagerSVN.getClientAdapter().update(files, VCManagerSVN.getManager().getUpdateRevision(), recursive, true);
			return true;
		}
		catch (SVNClientException e)
		{
			if (VCManagerSVN.isAuthCancelError(e))
				return false;
			logError(e);
		}

		return false;
	}

	/**
	 * Returns the first related object of the SVNKit error message that caused the
	 * ClientException; when there is no cause, the trace is printed and null is returned.
	 */
	public static String getRelatedPath(ClientException clientException)
	{
		// the SVNException is the cause of the ClientException
		SVNException svnException = (SVNException) clientException.getCause();

		if (svnException != null)
		{
			SVNErrorMessage err = svnException.getErrorMessage();
			Object[] objects = err.getRelatedObjects();
			return (String) objects[0];
		}
		else
		{
			clientException.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolves a repository URL for a status even when it has none by climbing to parents; for
	 * unversioned new/f.txt under a directory with URL U, the result is U/new/f.txt.
	 */
	public static SVNUrl getURL(ISVNStatus status, String path)
			throws SVNClientException, MalformedURLException
	{
		if (status.getUrl() != null)
		{
			return new SVNUrl(status.getUrl() + path);
		}
		else
		{
			File f = status.getFile();
			// Each level prepends "/" and the file's name to the path before asking the parent's
			// status.
			return getURL(VCManagerSVN.getClientAdapter().getSingleStatus(f.getParentFile()), "/" + f.getName() + path);
		}
	}

	/**
	 * Reads the whole file at the revision, used as both peg and operative revision, into memory
	 * and returns it as an in-memory stream.
	 */
	public static InputStream getContent(SVNUrl url, SVNRevision revision)
			throws SVNClientException
	{
		SVNNotificationHandler notificationHandler = VCManagerSVN.getClientAdapter().getNotificationHandler();
		InputStream input = null;

		try
		{
			// The command code and "cat" command line are only passed to the notification handler
			// for logging; the content comes from fileContent below.
			notificationHandler.setCommand(18);
			notificationHandler.logCommandLine("cat -r " + revision.toString() + " " + url.toString());
			notificationHandler.setBaseDir();

			AbstractJhlClientAdapter adapter = (AbstractJhlClientAdapter) VCManagerSVN.getClientAdapter();

			byte[] contents = adapter.getSVNClient().fileContent(url.toString(), JhlConverter.convert(revision), JhlConverter.convert(revision));
			input = new ByteArrayInputStream(contents);
		}
		catch (ClientException e)
		{
			e.printStackTrace();
			notificationHandler.logException(e);
			throw new SVNClientException(e);
		}

		return input;
	}
}
