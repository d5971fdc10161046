// Stand-in for the product's deploy services: the deploy settings of the export to a file.
package com.novell.idm.deploy.internal;

public class DeployProjectAction
{
    private static boolean s_fileExport;
    private static String s_fileExportPath;

    public static void setFileExport(boolean fileExport)
    {
        s_fileExport = fileExport;
    }

    public static boolean isFileExport()
    {
        return s_fileExport;
    }

    public static void setFileExportPath(String path)
    {
        s_fileExportPath = path;
    }

    public static String getFileExportPath()
    {
        return s_fileExportPath;
    }
}
