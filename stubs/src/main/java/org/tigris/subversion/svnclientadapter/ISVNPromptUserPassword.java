// Replacement for the svnClientAdapter library's ISVNPromptUserPassword, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * Asks the user for credentials and trust decisions (SVNKit's JavaHL prompts, SSH and SSL included).
 */
public interface ISVNPromptUserPassword
{
    boolean prompt(String realm, String username, boolean maySave);

    boolean promptUser(String realm, String username, boolean maySave);

    boolean promptSSH(String realm, String username, int sshPort, boolean maySave);

    boolean promptSSL(String realm, boolean maySave);

    String askQuestion(String realm, String question, boolean showAnswer, boolean maySave);

    boolean askYesNo(String realm, String question, boolean yesIsDefault);

    /** Returns 0 to reject, 1 to accept temporarily, 2 to accept permanently. */
    int askTrustSSLServer(String info, boolean allowPermanently);

    String getUsername();

    String getPassword();

    int getSSHPort();

    String getSSHPrivateKeyPath();

    String getSSHPrivateKeyPassphrase();

    String getSSLClientCertPath();

    String getSSLClientCertPassword();

    boolean userAllowedSave();
}
