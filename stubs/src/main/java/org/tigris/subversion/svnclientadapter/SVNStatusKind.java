// Replacement for the svnClientAdapter library's SVNStatusKind, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * Status kinds, one instance per JavaHL StatusKind value.
 */
public class SVNStatusKind
{
    private static final String[] NAMES = {"none", "normal", "modified", "added", "deleted", "unversioned", "missing",
        "replaced", "merged", "conflicted", "obstructed", "ignored", "incomplete", "external"};
    private static final SVNStatusKind[] KINDS = new SVNStatusKind[NAMES.length];
    static
    {
        for (int i = 0; i < KINDS.length; i++)
            KINDS[i] = new SVNStatusKind(i);
    }

    public static final SVNStatusKind NORMAL = KINDS[1];
    public static final SVNStatusKind MODIFIED = KINDS[2];
    public static final SVNStatusKind ADDED = KINDS[3];
    public static final SVNStatusKind DELETED = KINDS[4];
    public static final SVNStatusKind UNVERSIONED = KINDS[5];
    public static final SVNStatusKind CONFLICTED = KINDS[9];

    private final int m_kind;

    private SVNStatusKind(int kind) { m_kind = kind; }

    /** The instance for a JavaHL StatusKind value. */
    public static SVNStatusKind fromInt(int kind) { return KINDS[kind]; }
    public int toInt() { return m_kind; }
    public String toString() { return NAMES[m_kind]; }
}
