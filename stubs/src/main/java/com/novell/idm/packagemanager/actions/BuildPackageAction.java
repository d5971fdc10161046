// Stand-in for the product's package manager: builds a catalog package into a package bundle jar.
package com.novell.idm.packagemanager.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.novell.core.util.HeadlessLog;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.packages.IPackageInfo;
import com.novell.idm.packages.PackagePrompt;

public class BuildPackageAction
{
    /**
     * Writes &lt;id&gt;_&lt;version&gt;.jar with the package's manifest and prompts into the folder.
     * 
     * @param headless not read: there is no user interface to ask
     */
    public void performAction(IdmPackage pkg, String folder, boolean headless) throws IOException
    {
        File jar = new File(folder, getJarName(pkg));
        jar.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putAll(pkg.getManifest());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
        {
            for (PackagePrompt prompt : pkg.getPackagePrompts())
            {
                out.putNextEntry(new JarEntry(String.format(IPackageInfo.PROMPT_FILE, prompt.getName())));
                out.write(prompt.getGCVResponses().getBytes(StandardCharsets.UTF_8));
            }
        }
        HeadlessLog.info("Built " + jar);
    }

    static String getJarName(IdmPackage pkg)
    {
        return pkg.getPackageId() + "_" + pkg.getPackageVersion().getVersion() + ".jar";
    }
}
