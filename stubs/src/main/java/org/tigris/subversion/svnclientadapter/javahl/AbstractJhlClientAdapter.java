// Replacement for the svnClientAdapter library's AbstractJhlClientAdapter, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.CopySource;
import org.tigris.subversion.javahl.Depth;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.JavaHLObjectFactory;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.PromptUserPassword3;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClientInterface;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNLogMessageChangePath;
import org.tigris.subversion.svnclientadapter.ISVNNotifyListener;
import org.tigris.subversion.svnclientadapter.ISVNPromptUserPassword;
import org.tigris.subversion.svnclientadapter.ISVNProperty;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNNotificationHandler;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.javahl.PromptUserPasswordSSH;
import org.tmatesoft.svn.core.javahl.PromptUserPasswordSSL;
import org.tmatesoft.svn.core.javahl.PromptUserPasswordUser;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc2.SvnCleanup;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;

/**
 * The client adapter on an old-style JavaHL client. Both fields are read at each call, so a
 * subclass may replace them. Modifying commands log their command line and failures to the
 * notification handler; status, info and property reads are silent.
 */
public abstract class AbstractJhlClientAdapter implements ISVNClientAdapter
{
    // svnClientAdapter command numbers, passed to SVNNotificationHandler.setCommand
    private static final int ADD = 1, CHECKOUT = 2, COMMIT = 3, UPDATE = 4, MOVE = 5, COPY = 6, REMOVE = 7, LS = 11,
        LOG = 13, PROPSET = 14, PROPDEL = 15, REVERT = 16, DIFF = 17, CAT = 18, RESOLVED = 22, CLEANUP = 24;

    protected SVNClientInterface svnClient;
    protected JhlNotificationHandler notificationHandler;

    public SVNClientInterface getSVNClient() { return svnClient; }
    public SVNNotificationHandler getNotificationHandler() { return notificationHandler; }
    public void addNotifyListener(ISVNNotifyListener listener) { notificationHandler.add(listener); }
    public void addPasswordCallback(ISVNPromptUserPassword callback) { svnClient.setPrompt(m_prompt = new PromptBridge(callback)); }

    private interface Call<T>
    {
        T run(SVNClientInterface client) throws ClientException;
    }

    /**
     * SVNKit's client keeps one working-copy context for all its threads: the UI thread gets a client
     * of its own, the other threads take turns on svnClient (while the UI stays free for their syncExecs).
     */
    private SVNClientImpl m_uiClient;
    private PromptBridge m_prompt;

    /**
     * The library's adapter runs every call on svnClient, whatever the calling thread. This one
     * chooses the client by thread. A thread with no SWT Display runs its call while holding this
     * adapter's lock, so such threads never overlap on svnClient. The UI thread uses its own
     * client and never waits for that lock.
     */
    private <T> T run(Call<T> call) throws ClientException
    {
        if (Display.getCurrent() == null)
            synchronized (this)
            {
                return call.run(svnClient);
            }
        // The UI client is built once, on the first UI-thread call, with the prompt that is set at
        // that moment, or else a DefaultPromptUserPassword that gives no credentials. A callback
        // passed to addPasswordCallback after that reaches only svnClient. In the library a
        // callback reaches every call.
        if (m_uiClient == null)
        {
            m_uiClient = SVNClientImpl.newInstance();
            m_uiClient.notification2(notificationHandler);
            m_uiClient.setPrompt(m_prompt != null ? m_prompt : new DefaultPromptUserPassword());
        }
        return call.run(m_uiClient);
    }

    private <T> T call(Call<T> call) throws SVNClientException
    {
        try
        {
            return run(call);
        }
        catch (ClientException e)
        {
            throw new SVNClientException(e);
        }
    }

    private <T> T command(int command, String commandLine, File baseDir, Call<T> call) throws SVNClientException
    {
        JhlNotificationHandler handler = notificationHandler;
        handler.setCommand(command);
        handler.logCommandLine(commandLine);
        handler.setBaseDir(baseDir);
        try
        {
            return run(call);
        }
        catch (ClientException e)
        {
            handler.logException(e);
            throw new SVNClientException(e);
        }
    }

    /**
     * Rethrows SVNKit's error with code from under the code svn 1.6 gave (an unversioned path was
     * "entry not found", an item out of date at commit the repository's "transaction out of date").
     */
    private static void recode(ClientException e, SVNErrorCode from, SVNErrorCode to, SVNClientInterface client) throws ClientException
    {
        if (e.getAprError() != from.getCode())
            throw e;
        SVNErrorMessage error = ((SVNException) e.getCause()).getErrorMessage().getRootErrorMessage();
        JavaHLObjectFactory.throwException(new SVNException(SVNErrorMessage.create(to, error.getMessageTemplate(), error.getRelatedObjects())),
                                           (SVNClientImpl) client);
    }

    private static String path(File file) { return file.getAbsolutePath(); }

    private static String[] paths(File[] files)
    {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = path(files[i]);
        return paths;
    }

    private static String[] paths(SVNUrl[] urls)
    {
        String[] paths = new String[urls.length];
        for (int i = 0; i < urls.length; i++)
            paths[i] = urls[i].toString();
        return paths;
    }

    private static File baseDir(File file) { return file.isDirectory() ? file : file.getAbsoluteFile().getParentFile(); }

    private static SVNUrl url(String url)
    {
        try
        {
            return url == null ? null : new SVNUrl(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static SVNRevision.Number number(long number) { return number < 0 ? null : new SVNRevision.Number(number); }

    /** Cancels the call running on svnClient, without waiting for its turn. */
    public void cancelOperation() throws SVNClientException
    {
        try
        {
            // Only svnClient is cancelled, so a call running on the UI thread's client goes on. In
            // the library every call runs on svnClient and can therefore be cancelled here.
            svnClient.cancelOperation();
        }
        catch (ClientException e)
        {
            throw new SVNClientException(e);
        }
    }

    public void addDirectory(File dir, boolean recurse) throws SVNClientException
    {
        command(ADD, "add" + (recurse ? " " : " -N ") + path(dir), baseDir(dir), c -> {c.add(path(dir), recurse); return null;});
    }

    public void addFile(File file) throws SVNClientException
    {
        command(ADD, "add -N " + path(file), baseDir(file), c -> {c.add(path(file), false); return null;});
    }

    /** Unversioned files already in dest are taken over (svn checkout --force). */
    public void checkout(SVNUrl url, File dest, SVNRevision revision, boolean recurse) throws SVNClientException
    {
        Revision rev = JhlConverter.convert(revision);
        command(CHECKOUT, "checkout" + (recurse ? "" : " -N") + " -r " + revision + " " + url + " " + path(dest), dest,
                c -> c.checkout(url.toString(), path(dest), rev, rev, Depth.infinityOrFiles(recurse), false, true));
    }

    public long[] update(File[] files, SVNRevision revision, boolean recurse, boolean ignoreExternals) throws SVNClientException
    {
        return command(UPDATE, "update" + (recurse ? "" : " -N") + " -r " + revision + " " + String.join(" ", paths(files)), baseDir(files[0]),
                       c -> c.update(paths(files), JhlConverter.convert(revision), recurse, ignoreExternals));
    }

    public long commit(File[] paths, String message, boolean recurse) throws SVNClientException
    {
        long revision = command(COMMIT, "commit" + (recurse ? "" : " -N") + " -m \"" + message + "\" " + String.join(" ", paths(paths)),
                                baseDir(paths[0]), c -> {
            try
            {
                return c.commit(paths(paths), message, recurse);
            }
            catch (ClientException e)
            {
                recode(e, SVNErrorCode.WC_NOT_UP_TO_DATE, SVNErrorCode.FS_TXN_OUT_OF_DATE, c);
                return -1L;
            }});
        if (revision > 0)
            notificationHandler.logMessage("Committed revision " + revision + ".");
        return revision;
    }

    public void revert(File file, boolean recurse) throws SVNClientException
    {
        command(REVERT, "revert" + (recurse ? " -R " : " ") + path(file), baseDir(file), c -> {c.revert(path(file), recurse); return null;});
    }

    public void resolved(File file) throws SVNClientException
    {
        command(RESOLVED, "resolved " + path(file), baseDir(file), c -> {c.resolved(path(file), false); return null;});
    }

    public void cleanup(File dir) throws SVNClientException
    {
        // as the 1.6 cleanup, it also removes the locks an interrupted operation left
        command(CLEANUP, "cleanup " + path(dir), dir, c -> {
            SvnOperationFactory factory = new SvnOperationFactory();
            try
            {
                SvnCleanup cleanup = factory.createCleanup();
                cleanup.setSingleTarget(SvnTarget.fromFile(dir));
                cleanup.setBreakLocks(true);
                cleanup.run();
            }
            catch (SVNException e)
            {
                JavaHLObjectFactory.throwException(e, (SVNClientImpl) c);
            }
            finally
            {
                factory.dispose();
            }
            return null;});
    }

    public void remove(File[] files, boolean force) throws SVNClientException
    {
        command(REMOVE, "delete" + (force ? " --force " : " ") + String.join(" ", paths(files)), baseDir(files[0]),
                c -> {c.remove(paths(files), null, force); return null;});
    }

    public void remove(SVNUrl[] urls, String message) throws SVNClientException
    {
        command(REMOVE, "delete -m \"" + message + "\" " + String.join(" ", paths(urls)), null,
                c -> {c.remove(paths(urls), message, false); return null;});
    }

    public void move(File src, File dest, boolean force) throws SVNClientException
    {
        command(MOVE, "move" + (force ? " --force " : " ") + path(src) + " " + path(dest), baseDir(src),
                c -> {c.move(path(src), path(dest), null, force); return null;});
    }

    public void copy(File src, File dest) throws SVNClientException
    {
        command(COPY, "copy " + path(src) + " " + path(dest), baseDir(src),
                c -> {c.copy(path(src), path(dest), null, Revision.WORKING); return null;});
    }

    public void copy(SVNUrl src, File dest, SVNRevision revision) throws SVNClientException
    {
        Revision rev = JhlConverter.convert(revision);
        command(COPY, "copy -r " + revision + " " + src + " " + path(dest), baseDir(dest), c -> {
            c.copy(new CopySource[] {new CopySource(src.toString(), rev, rev)}, path(dest), null, false, false, null);
            return null;
        });
    }

    public void copy(SVNUrl src, SVNUrl dest, String message, SVNRevision revision) throws SVNClientException
    {
        Revision rev = JhlConverter.convert(revision);
        command(COPY, "copy -r " + revision + " -m \"" + message + "\" " + src + " " + dest, null, c -> {
            c.copy(new CopySource[] {new CopySource(src.toString(), rev, rev)}, dest.toString(), message, false, false, null);
            return null;
        });
    }

    /**
     * A path that is not versioned (also below an unversioned folder, or missing) gets a status
     * whose URL is null.
     */
    public ISVNStatus getSingleStatus(File file) throws SVNClientException
    {
        try
        {
            ISVNStatus[] statuses = status(file, Depth.empty, false, true, false);
            if (statuses.length > 0)
                return statuses[0];
        }
        catch (SVNClientException e)
        {
            // a path SVNKit does not know, or in a folder that is no working copy, is unversioned
            int code = ((ClientException) e.getCause()).getAprError();
            if (code != SVNErrorCode.WC_PATH_NOT_FOUND.getCode() && code != SVNErrorCode.WC_NOT_WORKING_COPY.getCode())
                throw e;
        }
        SVNStatus status = new SVNStatus();
        status.setFile(file.getAbsoluteFile());
        status.setKind(org.tmatesoft.svn.core.SVNNodeKind.NONE);
        status.setNodeStatus(file.exists() ? SVNStatusType.STATUS_UNVERSIONED : SVNStatusType.STATUS_NONE);
        status.setContentsStatus(status.getNodeStatus());
        return new JhlStatus(status);
    }

    public ISVNStatus[] getStatus(File[] files) throws SVNClientException
    {
        ISVNStatus[] statuses = new ISVNStatus[files.length];
        for (int i = 0; i < files.length; i++)
            statuses[i] = getSingleStatus(files[i]);
        return statuses;
    }

    public ISVNStatus[] getStatus(File file, boolean descend, boolean getAll) throws SVNClientException
    {
        return getStatus(file, descend, getAll, false);
    }

    public ISVNStatus[] getStatus(File file, boolean descend, boolean getAll, boolean contactServer) throws SVNClientException
    {
        return getStatus(file, descend, getAll, contactServer, false);
    }

    public ISVNStatus[] getStatus(File file, boolean descend, boolean getAll, boolean contactServer, boolean ignoreExternals) throws SVNClientException
    {
        return status(file, Depth.unknownOrImmediates(descend), contactServer, getAll, ignoreExternals);
    }

    /**
     * The library's adapter calls only public JavaHL methods. This stub reaches into a non-public
     * status method of SVNKit's SVNClientImpl. If no method with exactly these parameter types
     * exists, loading this class fails with ExceptionInInitializerError.
     */
    private static final Method STATUS;
    static
    {
        try
        {
            STATUS = SVNClientImpl.class.getDeclaredMethod("status", String.class, int.class, boolean.class, boolean.class, boolean.class,
                                                           boolean.class, String[].class, ISVNStatusHandler.class);
            STATUS.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Runs the client's own status walk and keeps SVNKit's statuses: the client's public status
     * methods give only SVNKit's contents status, without the kinds added, deleted, missing,
     * unversioned... that svn 1.6 reported as text status.
     */
    private ISVNStatus[] status(File file, int depth, boolean contactServer, boolean getAll, boolean ignoreExternals) throws SVNClientException
    {
        List<ISVNStatus> statuses = new ArrayList<ISVNStatus>();
        ISVNStatusHandler handler = status -> statuses.add(new JhlStatus(status));
        call(c -> {
            try
            {
                return STATUS.invoke(c, path(file), depth, contactServer, getAll, false, ignoreExternals, null, handler);
            }
            catch (InvocationTargetException e)
            {
                if (e.getCause() instanceof ClientException)
                    throw (ClientException) e.getCause();
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        });
        return statuses.toArray(new ISVNStatus[statuses.size()]);
    }

    public ISVNInfo getInfo(SVNUrl url) throws SVNClientException { return getInfo(url, SVNRevision.HEAD, SVNRevision.HEAD); }

    public ISVNInfo getInfo(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException
    {
        Info2 info = call(c -> c.info2(url.toString(), JhlConverter.convert(revision), JhlConverter.convert(peg), false))[0];
        return new JhlInfo(info.getUrl(), info.getRev(), info.getLastChangedRev(), info.getLastChangedDate());
    }

    /** An unversioned path inside a working copy gives an info whose URL is null. */
    public ISVNInfo getInfoFromWorkingCopy(File file) throws SVNClientException
    {
        Info info = null;
        try
        {
            info = call(c -> c.info(path(file)));
        }
        catch (SVNClientException e)
        {
            if (((ClientException) e.getCause()).getAprError() != SVNErrorCode.WC_PATH_NOT_FOUND.getCode())
                throw e;
        }
        if (info == null)
            return new JhlInfo(null, -1, -1, null);
        return new JhlInfo(info.getUrl(), info.getRevision(), info.getLastChangedRevision(), info.getLastChangedDate());
    }

    /** The entries below url, with paths relative to it (the listed directory itself is left out). */
    public ISVNDirEntry[] getList(SVNUrl url, SVNRevision revision, boolean recurse) throws SVNClientException
    {
        Revision rev = JhlConverter.convert(revision);
        DirEntry[] entries = command(LS, "list" + (recurse ? " -R" : "") + " -r " + revision + " " + url, null,
                                     c -> c.list(url.toString(), rev, rev, recurse));
        return Arrays.stream(entries).filter(e -> e.getPath().length() > 0).map(JhlDirEntry::new).toArray(ISVNDirEntry[]::new);
    }

    public InputStream getContent(File path, SVNRevision revision) throws SVNClientException
    {
        return new ByteArrayInputStream(command(CAT, "cat -r " + revision + " " + path(path), baseDir(path),
                                                c -> c.fileContent(path(path), JhlConverter.convert(revision))));
    }

    public InputStream getContent(SVNUrl url, SVNRevision revision) throws SVNClientException
    {
        Revision rev = JhlConverter.convert(revision);
        return new ByteArrayInputStream(command(CAT, "cat -r " + revision + " " + url, null, c -> c.fileContent(url.toString(), rev, rev)));
    }

    public ISVNLogMessage[] getLogMessages(File path, SVNRevision start, SVNRevision end) throws SVNClientException
    {
        return getLogMessages(path, start, end, false, false);
    }

    public ISVNLogMessage[] getLogMessages(File path, SVNRevision start, SVNRevision end, boolean stopOnCopy, boolean fetchChangePath) throws SVNClientException
    {
        return log(path(path), baseDir(path), start, end, stopOnCopy, fetchChangePath);
    }

    /** BASE and PREV need a working copy path: with a URL they fail with 195000 (versioned path required). */
    public ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision start, SVNRevision end, boolean fetchChangePath) throws SVNClientException
    {
        for (SVNRevision revision : new SVNRevision[] {start, end})
        {
            SVNErrorMessage error = SVNErrorMessage.create(SVNErrorCode.CLIENT_VERSIONED_PATH_REQUIRED, "Revision {0} needs a working copy path", revision);
            if (revision == SVNRevision.BASE || revision == SVNRevision.PREVIOUS)
                call(c -> {JavaHLObjectFactory.throwException(new SVNException(error), (SVNClientImpl) c); return null;});
        }
        return log(url.toString(), null, start, end, false, fetchChangePath);
    }

    private ISVNLogMessage[] log(String target, File baseDir, SVNRevision start, SVNRevision end, boolean stopOnCopy, boolean fetchChangePath) throws SVNClientException
    {
        LogMessage[] messages = command(LOG, "log" + (fetchChangePath ? " -v" : "") + (stopOnCopy ? " --stop-on-copy" : "") + " -r " + start + ":" + end + " " + target,
                                        baseDir, c -> c.logMessages(target, JhlConverter.convert(start), JhlConverter.convert(end), stopOnCopy, fetchChangePath));
        ISVNLogMessage[] result = new ISVNLogMessage[messages.length];
        for (int i = 0; i < messages.length; i++)
            result[i] = new JhlLogMessage(messages[i]);
        return result;
    }

    public ISVNProperty[] getProperties(File file) throws SVNClientException
    {
        PropertyData[] properties = call(c -> c.properties(path(file)));
        ISVNProperty[] result = new ISVNProperty[properties == null ? 0 : properties.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new JhlProperty(properties[i]);
        return result;
    }

    /** Returns null when the property is not set. */
    public ISVNProperty propertyGet(File file, String name) throws SVNClientException
    {
        PropertyData property = call(c -> {
            try
            {
                return c.propertyGet(path(file), name);
            }
            catch (ClientException e)
            {
                recode(e, SVNErrorCode.UNVERSIONED_RESOURCE, SVNErrorCode.ENTRY_NOT_FOUND, c);
                return null;
            }});
        return property == null ? null : new JhlProperty(property);
    }

    /** Returns null when the property is not set at HEAD. */
    public ISVNProperty propertyGet(SVNUrl url, String name) throws SVNClientException
    {
        PropertyData property = call(c -> c.propertyGet(url.toString(), name, Revision.HEAD, Revision.HEAD));
        return property == null ? null : new JhlProperty(property);
    }

    public void propertySet(File file, String name, String value, boolean recurse) throws SVNClientException
    {
        command(PROPSET, "propset" + (recurse ? " -R " : " ") + name + " \"" + value + "\" " + path(file), baseDir(file),
                c -> {c.propertySet(path(file), name, value, recurse); return null;});
    }

    public void propertyDel(File file, String name, boolean recurse) throws SVNClientException
    {
        command(PROPDEL, "propdel" + (recurse ? " -R " : " ") + name + " " + path(file), baseDir(file),
                c -> {c.propertyRemove(path(file), name, recurse); return null;});
    }

    public void diff(File path, File outFile, boolean recurse) throws SVNClientException
    {
        command(DIFF, "diff" + (recurse ? " " : " -N ") + path(path), baseDir(path),
                c -> {c.diff(path(path), Revision.BASE, path(path), Revision.WORKING, path(outFile), recurse); return null;});
    }

    public void diff(File path, SVNUrl url, SVNRevision urlRevision, File outFile, boolean recurse) throws SVNClientException
    {
        command(DIFF, "diff" + (recurse ? "" : " -N") + " --old " + path(path) + " --new " + url + "@" + urlRevision, baseDir(path), c -> {
            c.diff(path(path), Revision.WORKING, url.toString(), JhlConverter.convert(urlRevision), path(outFile), recurse);
            return null;
        });
    }

    public void diff(SVNUrl oldUrl, SVNRevision oldRevision, SVNUrl newUrl, SVNRevision newRevision, File outFile, boolean recurse) throws SVNClientException
    {
        command(DIFF, "diff" + (recurse ? "" : " -N") + " --old " + oldUrl + "@" + oldRevision + " --new " + newUrl + "@" + newRevision, null, c -> {
            c.diff(oldUrl.toString(), JhlConverter.convert(oldRevision), newUrl.toString(), JhlConverter.convert(newRevision), path(outFile), recurse);
            return null;
        });
    }

    private static class JhlStatus implements ISVNStatus
    {
        private final SVNStatus m_status;

        JhlStatus(SVNStatus status) { m_status = status; }

        /** For an item added in the repository, the URL it will have. */
        public SVNUrl getUrl()
        {
            SVNURL url = m_status.getURL() != null ? m_status.getURL() : m_status.getRemoteURL();
            return url == null ? null : url(url.toString());
        }

        public File getFile() { return m_status.getFile().getAbsoluteFile(); }

        public SVNNodeKind getNodeKind()
        {
            // an item not (yet) on disk has the kind it has in the repository
            int kind = JavaHLObjectFactory.getNodeKind(m_status.getKind());
            return SVNNodeKind.fromInt(kind == NodeKind.file || kind == NodeKind.dir || m_status.getRemoteKind() == null
                ? kind : JavaHLObjectFactory.getNodeKind(m_status.getRemoteKind()));
        }

        public SVNStatusKind getTextStatus()
        {
            return SVNStatusKind.fromInt(JavaHLObjectFactory.getStatusValue(m_status.getCombinedNodeAndContentsStatus()));
        }

        public SVNStatusKind getRepositoryTextStatus()
        {
            return SVNStatusKind.fromInt(JavaHLObjectFactory.getStatusValue(m_status.getCombinedRemoteNodeAndContentsStatus()));
        }

        public SVNRevision.Number getRevision()
        {
            return m_status.getRevision() == null ? null : number(m_status.getRevision().getNumber());
        }

        public SVNRevision.Number getLastChangedRevision()
        {
            return m_status.getCommittedRevision() == null ? null : number(m_status.getCommittedRevision().getNumber());
        }

        public Date getLastChangedDate() { return m_status.getCommittedDate(); }
        public String getLastCommitAuthor() { return m_status.getAuthor(); }
        public File getConflictNew() { return m_status.getConflictNewFile(); }
        public File getConflictOld() { return m_status.getConflictOldFile(); }
        public File getConflictWorking() { return m_status.getConflictWrkFile(); }
    }

    private static class JhlInfo implements ISVNInfo
    {
        private final String m_url;
        private final long m_revision;
        private final long m_lastChangedRevision;
        private final Date m_lastChangedDate;

        JhlInfo(String url, long revision, long lastChangedRevision, Date lastChangedDate)
        {
            m_url = url;
            m_revision = revision;
            m_lastChangedRevision = lastChangedRevision;
            m_lastChangedDate = lastChangedDate;
        }

        public SVNUrl getUrl() { return url(m_url); }
        public SVNRevision.Number getRevision() { return number(m_revision); }
        public SVNRevision.Number getLastChangedRevision() { return number(m_lastChangedRevision); }
        public Date getLastChangedDate() { return m_lastChangedDate; }
    }

    private static class JhlLogMessage implements ISVNLogMessage
    {
        private final LogMessage m_message;

        JhlLogMessage(LogMessage message) { m_message = message; }

        public SVNRevision.Number getRevision() { return new SVNRevision.Number(m_message.getRevisionNumber()); }
        public String getAuthor() { return m_message.getAuthor(); }
        public Date getDate() { return m_message.getDate(); }
        public String getMessage() { return m_message.getMessage(); }

        /** Null unless the change paths were fetched. */
        public ISVNLogMessageChangePath[] getChangedPaths()
        {
            ChangePath[] paths = m_message.getChangedPaths();
            if (paths == null)
                return null;
            ISVNLogMessageChangePath[] result = new ISVNLogMessageChangePath[paths.length];
            for (int i = 0; i < paths.length; i++)
            {
                String text = paths[i].getAction() + " " + paths[i].getPath();
                result[i] = new ISVNLogMessageChangePath()
                {
                    public String toString() { return text; }
                };
            }
            return result;
        }
    }

    private static class JhlProperty implements ISVNProperty
    {
        private final String m_name;
        private final String m_value;

        JhlProperty(PropertyData property)
        {
            m_name = property.getName();
            m_value = property.getValue();
        }

        public String getName() { return m_name; }
        public String getValue() { return m_value; }
    }

    /**
     * A prompt for clients that have no user interface: it gives no credentials, rejects
     * untrusted servers and answers questions with their default.
     */
    public static class DefaultPromptUserPassword implements PromptUserPassword3
    {
        public boolean prompt(String realm, String username) { return false; }
        public boolean prompt(String realm, String username, boolean maySave) { return false; }
        public boolean askYesNo(String realm, String question, boolean yesIsDefault) { return yesIsDefault; }
        public String askQuestion(String realm, String question, boolean showAnswer) { return null; }
        public String askQuestion(String realm, String question, boolean showAnswer, boolean maySave) { return null; }
        public int askTrustSSLServer(String info, boolean allowPermanently) { return Reject; }
        public String getUsername() { return null; }
        public String getPassword() { return null; }
        public boolean userAllowedSave() { return false; }
    }

    /** Hands SVNKit's prompts (user/password, SSH, SSL) on to an ISVNPromptUserPassword. */
    private static class PromptBridge implements PromptUserPasswordSSH, PromptUserPasswordSSL, PromptUserPasswordUser
    {
        private final ISVNPromptUserPassword m_callback;

        PromptBridge(ISVNPromptUserPassword callback) { m_callback = callback; }

        public boolean prompt(String realm, String username) { return m_callback.prompt(realm, username, false); }

        public boolean prompt(String realm, String username, boolean maySave)
        {
            return m_callback.prompt(realm, username, maySave);
        }

        /**
         * Set while a file:// repository asks for its user name: its realm is the repository's UUID
         * (a server's is "<scheme://host:port> name"), and, as with Subversion, the system user
         * answers without a prompt. getUsername, which SVNKit calls next, takes it.
         */
        private String m_localUser;

        public boolean promptUser(String realm, String username, boolean maySave)
        {
            m_localUser = realm.startsWith("<") ? null : System.getProperty("user.name");
            return m_localUser != null || m_callback.promptUser(realm, username, maySave);
        }

        public boolean promptSSH(String realm, String username, int sshPort, boolean maySave)
        {
            return m_callback.promptSSH(realm, username, sshPort, maySave);
        }

        public boolean promptSSL(String realm, boolean maySave) { return m_callback.promptSSL(realm, maySave); }

        public boolean askYesNo(String realm, String question, boolean yesIsDefault)
        {
            return m_callback.askYesNo(realm, question, yesIsDefault);
        }

        public String askQuestion(String realm, String question, boolean showAnswer)
        {
            return m_callback.askQuestion(realm, question, showAnswer, false);
        }

        public String askQuestion(String realm, String question, boolean showAnswer, boolean maySave)
        {
            return m_callback.askQuestion(realm, question, showAnswer, maySave);
        }

        public int askTrustSSLServer(String info, boolean allowPermanently)
        {
            return m_callback.askTrustSSLServer(info, allowPermanently);
        }

        public String getUsername()
        {
            String user = m_localUser != null ? m_localUser : m_callback.getUsername();
            m_localUser = null;
            return user;
        }
        public String getPassword() { return m_callback.getPassword(); }
        public int getSSHPort() { return m_callback.getSSHPort(); }
        public String getSSHPrivateKeyPath() { return m_callback.getSSHPrivateKeyPath(); }
        public String getSSHPrivateKeyPassphrase() { return m_callback.getSSHPrivateKeyPassphrase(); }
        public String getSSLClientCertPath() { return m_callback.getSSLClientCertPath(); }
        public String getSSLClientCertPassword() { return m_callback.getSSLClientCertPassword(); }
        public boolean userAllowedSave() { return m_callback.userAllowedSave(); }
    }
}
