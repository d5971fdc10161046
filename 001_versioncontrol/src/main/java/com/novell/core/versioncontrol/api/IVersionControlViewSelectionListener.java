package com.novell.core.versioncontrol.api;

/**
 * Listener that monitors Version Control items for changes in the UI selection
 * state
 * 
 * Registered via
 * {@link VCManager#addViewSelectionListener(IVersionControlViewSelectionListener)} .
 */
public interface IVersionControlViewSelectionListener
{
    /**
     * called when the item is expanded in the UI
     * 
     * @param item
     */
    void itemExpanded(IVersionControlItem item);

    /**
     * called when the item is collapsed in the UI
     * 
     * @param item
     */

    void itemCollapsed(IVersionControlItem item);

    /**
     * called when the item is selected in the UI
     * 
     * @param item
     */
    void itemSelected(IVersionControlItem item);

    /**
     * called when the item is double clicked in the UI
     * 
     * @param item
     */
    void itemDoubleClicked(IVersionControlItem item);

}
