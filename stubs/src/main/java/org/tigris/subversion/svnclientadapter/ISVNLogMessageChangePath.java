// Replacement for the svnClientAdapter library's ISVNLogMessageChangePath, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * A path changed in a logged revision; toString() gives the action letter and the path.
 */
public interface ISVNLogMessageChangePath
{
}
