// Replacement for the svnClientAdapter library's SVNClientException, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * A failed Subversion call; the cause is the JavaHL ClientException that SVNKit threw.
 */
public class SVNClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SVNClientException(Throwable cause) { super(cause.getMessage(), cause); }
}
