// Replacement for the svnClientAdapter library's SVNNodeKind, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * Node kinds, one instance per JavaHL NodeKind value.
 */
public class SVNNodeKind
{
    private static final SVNNodeKind[] KINDS = {new SVNNodeKind("none"), new SVNNodeKind("file"),
        new SVNNodeKind("dir"), new SVNNodeKind("unknown")};

    public static final SVNNodeKind FILE = KINDS[1];
    public static final SVNNodeKind DIR = KINDS[2];

    private final String m_name;

    private SVNNodeKind(String name) { m_name = name; }

    /** The instance for a JavaHL NodeKind value. */
    public static SVNNodeKind fromInt(int kind) { return KINDS[kind]; }
    public String toString() { return m_name; }
}
