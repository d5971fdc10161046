// Stand-in for the product's deploy services: exports an identity vault to a file.
package com.novell.idm.deploy.internal.exporter;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.novell.core.util.HeadlessLog;
import com.novell.idm.deploy.internal.DeployProjectAction;
import com.novell.idm.deploy.internal.DeployTarget;

public class DeployExporter
{
    /**
     * Writes a copy of the target item and its contents as XMI to the file export path of
     * {@link DeployProjectAction}; deploying to a directory is not available yet.
     */
    public static void exportIdentityVault(IProgressMonitor monitor, DeployTarget target)
    {
        if (!DeployProjectAction.isFileExport())
        {
            HeadlessLog.error("Deploying to a directory is not available yet");
            return;
        }
        File file = new File(DeployProjectAction.getFileExportPath()).getAbsoluteFile();
        Resource export = new XMIResourceImpl(URI.createFileURI(file.getPath()));
        export.getContents().add(EcoreUtil.copy(target.getItem()));
        try
        {
            export.save(null);
            HeadlessLog.info("Exported " + target.getItem().getName() + " to " + file);
        }
        catch (IOException e)
        {
            HeadlessLog.error("Cannot export to " + file + ": " + e.getMessage());
        }
    }
}
