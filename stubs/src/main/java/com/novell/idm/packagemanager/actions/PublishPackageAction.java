// Stand-in for the product's package manager: publishes a built package bundle to a folder.
package com.novell.idm.packagemanager.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.novell.core.util.HeadlessLog;
import com.novell.idm.model.IdmPackage;

public class PublishPackageAction
{
    /**
     * Copies the package's jar from the build folder into the publish folder.
     */
    public void performAction(IdmPackage pkg, String publishFolder, String buildFolder) throws IOException
    {
        File jar = new File(publishFolder, BuildPackageAction.getJarName(pkg));
        Files.createDirectories(jar.getParentFile().toPath());
        Files.copy(new File(buildFolder, jar.getName()).toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        HeadlessLog.info("Published " + jar);
    }
}
