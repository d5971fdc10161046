package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.idm.deploy.project.ProjectManager;
import com.novell.idm.project.ProjectItem;
import com.novell.idm.rcp.prompts.InfoProvider;

import org.eclipse.core.internal.resources.PlatformURLResourceConnection;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Headless command that opens an existing project inside a given workspace directory.
 */
public class DocGenCommand extends BasicHeadlessCommand {

    //Workspace directory
    String workspaceDir;

    //Project name
    String projectName;

    //Project item
    private ProjectItem m_projectItem;

    //Designer project file
    private String m_sDesignerFilename;

    //Template to use to generate documentation
    private String templateFile;

    /*
     * Constructor
     */
    public DocGenCommand(InfoProvider ip)
    {
        workspaceDir =  ip.getURL();
        projectName = ip.getPackageDir();
        templateFile = ip.getDriverContext();
    }

    /**
     * Unlike the base init, the platform is started on the directory from getURL rather than the
     * workspace root location.
     */
    @Override
    public int init()
    {
        IProject _project = null;

        workspace = new Workspace();

        // Initialize Platform
        PlatformURLResourceConnection.startup(new Path(workspaceDir));

        // Open Workspace
        IStatus result = null;
        try {
            result = workspace.open(null);
        } catch (CoreException e) {
            HeadlessLog.error("Error while opening the workspace!!");
            return EXIT_ERROR;
        }

        // Check to see if open was ok
        if(result.isOK())
        {

            // Get the Project
            _project = workspace.getRoot().getProject(projectName);

            // If the project exists then initialise it
            if(_project!=null && _project.exists())
            {
                // Initialise Project
                m_projectItem = new ProjectItem(_project.getLocation().toOSString(), projectName);
                // Must run before the project model is read for the Designer file URI below.
                ProjectManager.getManager().initProject(m_projectItem);

                // get the Designer project file for the Designer Model Object
                m_sDesignerFilename = m_projectItem.getProject().eResource().getURI().toString();

                //Get the list of Docgen files in the project
                IPath[] docgen = m_projectItem.getDocGenFiles();

                // The doc-gen file count is only logged; init succeeds whether or not any exist.
                if(docgen!= null && docgen.length>0)
                {
                    HeadlessLog.info("size --> " + docgen.length);
                }

                return EXIT_OK;

            }else{
                HeadlessLog.error("Project with given name doesn't exist!!!");
            }
        }else{
            HeadlessLog.info("couldn't open the workspace");
        }

        return EXIT_ERROR;
    }

    @Override
    public int execute() {
        // Adds nothing to the base, so it always returns 0.
        return super.execute();
    }

    private int docGen() {
        return 0;
    }
}
