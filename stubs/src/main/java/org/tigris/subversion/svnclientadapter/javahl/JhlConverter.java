// Replacement for the svnClientAdapter library's JhlConverter, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.RevisionKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * Converts adapter revisions to JavaHL revisions; null stays null, which the client takes as its
 * default (HEAD for an update).
 */
public class JhlConverter
{
    public static Revision convert(SVNRevision revision)
    {
        if (revision == null)
            return null;
        switch (revision.getKind())
        {
            case RevisionKind.number:
                return Revision.getInstance(((SVNRevision.Number) revision).getNumber());
            case RevisionKind.head:
                return Revision.HEAD;
            case RevisionKind.base:
                return Revision.BASE;
            case RevisionKind.working:
                return Revision.WORKING;
            default:
                return Revision.PREVIOUS;
        }
    }
}
