/*
 * Pairs a light item with the revision, path and base resource it was loaded for, and links these
 * wrappers into a tree through parent and child references. Among the shown methods, only addChild
 * attaches a child and sets its parent. It also merges a new child with a matching sibling, so the
 * wrapper it returns may not be the one passed in. loadParents builds a chain by following these
 * returned values.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.svnclientadapter.SVNRevision;

public class LightItemWrapper {

    private IVersionControlLightItem  m_item;
    private SVNRevision               m_revision;
    private String                    m_path;
    private IResource                 m_base;
    private boolean                   m_isConflicted = false;
    private LightItemWrapper          m_parent;
    private ArrayList<LightItemWrapper>     m_children     = new ArrayList<LightItemWrapper>();

    protected LightItemWrapper() {

    }

    public LightItemWrapper(IVersionControlLightItem item,
            SVNRevision revision, String path, IResource base) {

        m_item = item;
        m_revision = revision;
        m_path = path;
        m_base = base;
    }

    /**
     * The same object already present is returned unchanged (identity, as equals is not
     * overridden). A sibling matches if its display name and item data are equal, or if each of
     * its loaded paths appears in the new child's. Example: sibling {a,b} and new {a,b,c} match,
     * but sibling {a,c} and new {a} do not. A sibling with no loaded paths matches any child. On a
     * match, a child with comparable contents replaces the sibling and adopts its children;
     * otherwise the sibling is returned.
     */
    public LightItemWrapper addChild(LightItemWrapper child) {
        if (m_children.contains(child))
            return child;

        for (LightItemWrapper child2 : m_children) {
            if ((child.toString().equals(child2.toString()) && child.getItem()
                    .getData().equals(child2.getItem().getData()))
                    || arraysEquals(child.getItem().getLoadedPaths(), child2
                            .getItem().getLoadedPaths())) {

                if (child.getItem().hasComparableContents()) {
                    m_children.remove(child2);
                    for (LightItemWrapper item : child2.getChildren())
                        child.addChild(item);
                    // Needed because the list was just modified, so continuing to iterate would
                    // throw ConcurrentModificationException.
                    break;
                } else {
                    return child2;
                }
            }
        }

        m_children.add(child);
        child.setParent(this);
        return child;
    }

    /**
     * One-directional: true when every element of second is in first.
     */
    private boolean arraysEquals(String[] first, String[] second) {
        ArrayList<String> al1 = new ArrayList<String>();

        for (String s : first)
            al1.add(s);

        for (String s : second)
            if (!al1.contains(s))
                return false;

        return true;
    }

    public LightItemWrapper[] getChildren() {
        LightItemWrapper[] children = new LightItemWrapper[m_children.size()];
        m_children.toArray(children);

        return children;
    }

    public boolean hasChildren() {
        if (m_children.size() > 0)
            return true;
        return false;
    }

    public LightItemWrapper getParent() {
        return m_parent;
    }

    public void setParent(LightItemWrapper parent) {
        m_parent = parent;
    }

    public IResource getBase() {
        return m_base;
    }

    public IVersionControlLightItem getItem() {
        return m_item;
    }

    public String getPath() {
        return m_path;
    }

    public SVNRevision getRevision() {
        return m_revision;
    }

    /**
     * Falls back to the path for wrappers made by the protected constructor, which leave m_item
     * null.
     */
    public String toString() {
        if (m_item != null)
            return m_item.getDisplayName();
        return m_path;
    }

    /**
     * Requires a wrapped item.
     */
    public Image getIcon() {
        return m_item.getIcon();
    }

    public boolean isConflicted() {
        return m_isConflicted;
    }

    public void setConflicted(boolean conflicted) {
        m_isConflicted = conflicted;
    }
}
