package com.novell.core.versioncontrol.api;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/**
 * Item that represents version control data
 * 
 */
public interface IVersionControlItem
    extends IVersionControlItemBase
{
    /**
     * Line ending schemes returned by getLineEndingScheme and applied on check-in. The five values
     * 0 to 4 must stay distinct for the returned int to name exactly one scheme.
     */
    int DEFAULT = 0;

    int NATIVE = 1;

    /**
     * Carriage return followed by line feed.
     */
    int CRLF = 2;

    /**
     * Line feed alone.
     */
    int LF = 3;

    /**
     * Carriage return alone.
     */
    int CR = 4;

    /**
     * Used to determine all the {@link IResource}s that this
     * {@link IVersionControlItem} represents. Is used to perform actions that
     * the {@link IVersionControlItem} represents.
     * 
     * Example uses:
     * <ul>
     * <li>Determining which files are part of a check in and need to be
     * updated</li>
     * <li>Storing properties and other information about the
     * {@link IVersionControlItem}</li>
     * </ul>
     * 
     * Composite items will have all of the {@link IResource}s associated with
     * that composite.
     * 
     * @return The array of {@link IResource}s.
     */
    IResource[] getResources();

    /**
     * 
     * Used for merging algorithm to automatically merge, for example, so user
     * doesn't have to manually specify a merge.
     * 
     */
    boolean shouldAutomaticallyMerge();

    /**
     * Determines the directories of this {@link IVersionControlItem} that need
     * to be monitored for changes. Polling may need to be performed on these
     * directories in order to detect updates.
     * 
     * @return The IContainers representing the directories that are
     *         interesting.
     * 
     */
    IContainer[] getInterestingDirectoriesForUpdates();

    /**
     * This method tells the Version Control implementation which type of
     * terminating lines to use on check-in
     * 
     * @return One of 'Default', 'Native', 'CRLF', 'LF', 'CR'
     */
    int getLineEndingScheme();
}
