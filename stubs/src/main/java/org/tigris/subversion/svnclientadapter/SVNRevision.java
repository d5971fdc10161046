// Replacement for the svnClientAdapter library's SVNRevision, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.text.ParseException;

import org.tigris.subversion.javahl.RevisionKind;

/**
 * A revision keyword (singletons, kinds as JavaHL's RevisionKind) or a revision number.
 */
public class SVNRevision
{
    public static final SVNRevision HEAD = new SVNRevision(RevisionKind.head, "HEAD");
    public static final SVNRevision WORKING = new SVNRevision(RevisionKind.working, "WORKING");
    public static final SVNRevision BASE = new SVNRevision(RevisionKind.base, "BASE");
    public static final SVNRevision PREVIOUS = new SVNRevision(RevisionKind.previous, "PREV");
    public static final SVNRevision START = new Number(0);

    private final int m_kind;
    private final String m_name;

    private SVNRevision(int kind, String name)
    {
        m_kind = kind;
        m_name = name;
    }

    /** The JavaHL RevisionKind of this revision. */
    public int getKind() { return m_kind; }

    /** Parses a revision number or one of the keywords HEAD, WORKING, BASE, PREV. */
    public static SVNRevision getRevision(String revision) throws ParseException
    {
        for (SVNRevision keyword : new SVNRevision[] {HEAD, WORKING, BASE, PREVIOUS})
        {
            if (keyword.m_name.equalsIgnoreCase(revision.trim()))
                return keyword;
        }
        try
        {
            return new Number(Long.parseLong(revision.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("Invalid revision: " + revision, 0);
        }
    }

    public String toString() { return m_name; }

    /**
     * A revision number; equal to every Number with the same value.
     */
    public static class Number extends SVNRevision
    {
        private final long m_number;

        public Number(long number)
        {
            super(RevisionKind.number, Long.toString(number));
            m_number = number;
        }

        public long getNumber() { return m_number; }
        public boolean equals(Object o) { return o instanceof Number && ((Number) o).m_number == m_number; }
        public int hashCode() { return Long.hashCode(m_number); }
    }
}
