package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.util.Log;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItemProvider;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.SVNErrorCode;

/**
 * Utilities for working with Light items.
 */
public class LightItemUtils {

    /**
     * Get the item at a path, for a given revision.
     * 
     * @param path
     *            The path, relative to the project to get the item of.
     * @param revision
     *            The revision of the contents to get.
     * @throws IOException
     * @throws SVNClientException
     */
    public static IVersionControlLightItem getItem(IProject project, String path, SVNRevision revision) throws IOException, SVNClientException {
        // The stream is closed as soon as the providers return. A provider must read what it needs
        // during getItem and not keep the stream. Null content from getContents is passed on as
        // null.
        InputStream in = null;
        try {
            in = getContents(project, path, revision);
            return getItem(project, path, in);
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Retrieve the contents of an item, given some path and revision
     */
    public static InputStream getContents(IProject project, String path, SVNRevision revision)
            throws IOException, SVNClientException {
        // A null path means the project root.
        if (path == null)
            path = ""; //$NON-NLS-1$

        InputStream in = null;
        // Supplies the project's repository URL that the relative path is appended to. Only the
        // non-WORKING branch uses it.
        ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(
                VCUtils.getFile(project));

        // WORKING reads through the workspace. An empty path, a missing file or a CoreException
        // all give null rather than an error.
        if (revision.equals(SVNRevision.WORKING)) {
            if (path.trim().length() == 0) {
                in = null;
            } else {
                IFile file = project.getFile(new Path(path));
                if (file.exists()) {
                    try {
                        in = file.getContents();
                    } catch (CoreException ce) {
                        in = null;
                    }
                } else {
                    in = null;
                }
            }
        } else {

            // Paths of length 0 or 1 are left unchanged. For example, "\src\A.java" becomes
            // "src/A.java", and the request goes to <info url>/src/A.java.
            if (path.length() > 1) {
                path = path.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

                if (path.startsWith("/")) //$NON-NLS-1$
                    path = path.substring(1);
            }

            try {
                in = VCManagerSVN.getClientAdapter().getContent(
                        new SVNUrl(info.getUrl() + "/" + path), revision); //$NON-NLS-1$
            } catch (SVNClientException ce) {
                // The cause is expected to be a javahl ClientException. These three APR codes give
                // null instead of an exception, and 160013 is the not-found case.
                if (((ClientException) ce.getCause()).getAprError() == SVNErrorCode.CLIENT_IS_DIRECTORY.getCode()) {
                    in = null;
                } else if (((ClientException) ce.getCause()).getAprError() == SVNErrorCode.CLIENT_UNRELATED_RESOURCES.getCode()) {
                    in = null;
                } else if (((ClientException) ce.getCause()).getAprError() == SVNCompareNavigator.FILE_NOT_FOUND) {
                    // file not found
                    in = null;
                } else {
                    // Every other client error reaches the caller.
                    throw ce;
                }
            }
        }
        // Null means there is no content for this path and revision.
        return in;
    }

    /**
     * Get the appropriate item for the extension.
     */
    public static IVersionControlLightItem getItem(IProject project, String path, InputStream in) throws IOException {
        // normalize the path separators
        path = path.replace('\\', '/');

        // Only one leading slash is stripped. For example, "\a\b.x" becomes "a/b.x". A null path
        // throws on the line above.
        if (path.startsWith("/")) //$NON-NLS-1$
            path = path.substring(1);

        IVersionControlLightItemProvider[] providers = LightItemProviderManager
                .getProviders();

        // The first provider returning non-null wins, and later providers are not consulted.
        for (IVersionControlLightItemProvider provider : providers) {
            IVersionControlLightItem lightItem = provider.getItem(project,
                    path, in);
            if (lightItem != null)
                return lightItem;
        }

        // Having no matching provider is logged and gives null, not an exception.
        Log.error(
                Activator.getDefault(),
                "Unable to find a light item for the path: " + path, null); //$NON-NLS-1$
        return null;
    }

    /**
     * Initialize a light item.
     * 
     * @param wrapper
     *            The light item to initialize.
     * @param entries
     *            All of the entries at and below the current item.
     * @param url
     *            The URL of the item.
     * @return True if the item needs no additional files or at least one was
     *         found, false otherwise.
     */
    public static boolean initializeItem(LightItemWrapper wrapper, ISVNDirEntry[] entries, SVNUrl url, IProject project)
            throws IOException {
        String[] paths;
        InputStream in;

        boolean foundOne = false;

        String[] patterns = wrapper.getItem().getAdditionalFilePaths();

        // Returns true before any lookup when the item declares no additional files.
        if (patterns == null || patterns.length == 0)
            return true;

        // for each pattern, get the files that match
        for (String pattern : patterns) {
            paths = SVNUtils.findFilesRE(entries, pattern);

            // for each path, get the contents and provide it to the item
            for (String path : paths) {
                in = null;
                // WORKING files are opened from disk at once and throw FileNotFoundException if
                // missing. Other revisions defer the fetch until the item reads.
                if (wrapper.getRevision().equals(SVNRevision.WORKING)) {
                    in = new FileInputStream(new File(VCUtils.getFile(project),
                            path));
                } else {
                    in = new DelayedInputStream(new SVNUrl(url + "/" + path), //$NON-NLS-1$
                            wrapper.getRevision());
                }

                try {
                	foundOne = true;
                    // The stream is closed right after this call, so the item must consume it
                    // here.
                    wrapper.getItem().addAdditionalFile(path, in);
                } finally {
                    if (in != null)
                        in.close();
                }
            }
        }
        
        // False only when patterns were declared and no entry matched any of them.
        return foundOne;
    }

    /**
     * Reset all light item providers.
     */
    public static void reset() {

        IVersionControlLightItemProvider[] providers = LightItemProviderManager
                .getProviders();

        for (IVersionControlLightItemProvider provider : providers)
            provider.reset();
    }

    /*
     * Load the chain of parents of the item and add it below the project
     * wrapper.
     */
    public static void loadParents(IProject project, LightItemWrapper wrapper,
            LightItemWrapper projectWrapper, ISVNDirEntry[] entries, SVNUrl url)
            throws IOException {

        // Collects wrapper and then each ancestor until no provider yields a parent. Each ancestor
        // reuses the child's revision, path and base.
        ArrayList<LightItemWrapper> path = new ArrayList<LightItemWrapper>();

        path.add(wrapper);
        IVersionControlLightItem item = wrapper.getItem();

        while (item != null) {

            item = LightItemUtils.getParentItem(project, item);

            if (item != null) {
                LightItemWrapper itemWrapper = new LightItemWrapper(item,
                        wrapper.getRevision(), wrapper.getPath(),
                        wrapper.getBase());

                LightItemUtils.initializeItem(itemWrapper, entries, url, project);
                path.add(itemWrapper);
            }
        }

        // Adds from the outermost ancestor down. For a chain [w, p, gp], gp goes under
        // projectWrapper, p under gp, then w. addChild may return an existing node, and that node
        // becomes the parent of the next level.
        LightItemWrapper parent = projectWrapper;
        for (int i = path.size() - 1; i >= 0; i--)
            parent = parent.addChild(path.get(i));
    }

    /**
     * Get the appropriate parents for the item.
     */
    public static IVersionControlLightItem getParentItem(IProject project,
            IVersionControlLightItem item) {
        IVersionControlLightItemProvider[] providers = LightItemProviderManager
                .getProviders();
        IVersionControlLightItem parent;
        // First pass: the first provider that returns a direct parent wins.
        for (IVersionControlLightItemProvider provider : providers) {
            parent = provider.getParent(item);
            if (parent != null)
                return parent;
        }

        // none of the providers could get a parent,
        // try to load it through a parent reference
        Object parentReference = null;
        // Second pass: the first non-null parent reference is resolved by asking every provider in
        // turn.
        for (IVersionControlLightItemProvider provider : providers) {
            parentReference = provider.getParentReference(item);
            if (parentReference != null)
                break;
        }

        if (parentReference != null) {
            for (IVersionControlLightItemProvider provider : providers) {
                parent = provider.getItem(project, parentReference);
                if (parent != null)
                    return parent;
            }
        } else {
            return null;
        }
        
        return null;
    }

    /**
     * Get the list of files of the project directory, without .svn folders.
     */
    public static ISVNDirEntry[] getList(IProject project) {
        File projectFile = VCUtils.getFile(project);
        return getList(projectFile, projectFile);
    }

    /**
     * Depth-first walk that lists each directory before its contents. projectFile must be an
     * ancestor of file. For example, with project /p, /p/src/A.java gets the path "src/A.java".
     */
    public static ISVNDirEntry[] getList(File projectFile, File file) {
        ArrayList<ISVNDirEntry> entries = new ArrayList<ISVNDirEntry>();
        // A plain or missing file yields an empty array, so the root itself is never an entry.
        if (!file.isDirectory())
            return new ISVNDirEntry[] {};

        for (File f : file.listFiles()) {
            if (f == null)
                break;

            // Skipping .svn also skips everything below it.
            if (f.getName().equals(".svn")) //$NON-NLS-1$
                continue;

            String path = f.getPath().substring(
                    projectFile.getPath().length() + 1);
            entries.add(new FileSystemDirEntry(f, path));
            for (ISVNDirEntry e : getList(projectFile, f)) {
                entries.add(e);
            }
        }

        ISVNDirEntry[] rEntries = new ISVNDirEntry[entries.size()];
        entries.toArray(rEntries);

        return rEntries;
    }
}
