// Replacement for the svnClientAdapter library's ISVNClientAdapter, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.io.InputStream;

/**
 * A Subversion client. Every failure is an SVNClientException whose cause is the JavaHL ClientException.
 */
public interface ISVNClientAdapter
{
    /**
     * The svnClientAdapter library's interface declares many more operations, among them mkdir,
     * doImport, doExport, merge, lock, unlock and switchToUrl; this stub declares only the ones
     * below, so code that calls any other operation does not compile against it.
     */
    void addNotifyListener(ISVNNotifyListener listener);

    void addPasswordCallback(ISVNPromptUserPassword callback);

    SVNNotificationHandler getNotificationHandler();

    void cancelOperation() throws SVNClientException;

    void addDirectory(File dir, boolean recurse) throws SVNClientException;

    void addFile(File file) throws SVNClientException;

    void checkout(SVNUrl url, File dest, SVNRevision revision, boolean recurse) throws SVNClientException;

    long[] update(File[] files, SVNRevision revision, boolean recurse, boolean ignoreExternals) throws SVNClientException;

    long commit(File[] paths, String message, boolean recurse) throws SVNClientException;

    void revert(File file, boolean recurse) throws SVNClientException;

    void resolved(File file) throws SVNClientException;

    void cleanup(File dir) throws SVNClientException;

    void remove(File[] files, boolean force) throws SVNClientException;

    void remove(SVNUrl[] urls, String message) throws SVNClientException;

    void move(File src, File dest, boolean force) throws SVNClientException;

    void copy(File src, File dest) throws SVNClientException;

    void copy(SVNUrl src, File dest, SVNRevision revision) throws SVNClientException;

    void copy(SVNUrl src, SVNUrl dest, String message, SVNRevision revision) throws SVNClientException;

    ISVNStatus getSingleStatus(File file) throws SVNClientException;

    ISVNStatus[] getStatus(File[] files) throws SVNClientException;

    ISVNStatus[] getStatus(File file, boolean descend, boolean getAll) throws SVNClientException;

    ISVNStatus[] getStatus(File file, boolean descend, boolean getAll, boolean contactServer) throws SVNClientException;

    ISVNStatus[] getStatus(File file, boolean descend, boolean getAll, boolean contactServer, boolean ignoreExternals) throws SVNClientException;

    ISVNInfo getInfo(SVNUrl url) throws SVNClientException;

    ISVNInfo getInfo(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException;

    ISVNInfo getInfoFromWorkingCopy(File file) throws SVNClientException;

    ISVNDirEntry[] getList(SVNUrl url, SVNRevision revision, boolean recurse) throws SVNClientException;

    InputStream getContent(File path, SVNRevision revision) throws SVNClientException;

    InputStream getContent(SVNUrl url, SVNRevision revision) throws SVNClientException;

    ISVNLogMessage[] getLogMessages(File path, SVNRevision start, SVNRevision end) throws SVNClientException;

    ISVNLogMessage[] getLogMessages(File path, SVNRevision start, SVNRevision end, boolean stopOnCopy, boolean fetchChangePath) throws SVNClientException;

    ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision start, SVNRevision end, boolean fetchChangePath) throws SVNClientException;

    ISVNProperty[] getProperties(File file) throws SVNClientException;

    ISVNProperty propertyGet(File file, String name) throws SVNClientException;

    ISVNProperty propertyGet(SVNUrl url, String name) throws SVNClientException;

    void propertySet(File file, String name, String value, boolean recurse) throws SVNClientException;

    void propertyDel(File file, String name, boolean recurse) throws SVNClientException;

    void diff(File path, File outFile, boolean recurse) throws SVNClientException;

    void diff(File path, SVNUrl url, SVNRevision urlRevision, File outFile, boolean recurse) throws SVNClientException;

    void diff(SVNUrl oldUrl, SVNRevision oldRevision, SVNUrl newUrl, SVNRevision newRevision, File outFile, boolean recurse) throws SVNClientException;
}
