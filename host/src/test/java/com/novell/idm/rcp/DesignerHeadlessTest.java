/*
 * Runs each headless command as its own process through run and returns the merged console output.
 * The exit code of the latest run goes to m_exitCode, so each exit-code assertion refers to the
 * run just before it. directory adds the login arguments for the test's directory tree. packages
 * writes a package bundle into a per-test folder. A fresh @TempDir for each test gives it its own
 * workspace, tree file and package folder.
 */
package com.novell.idm.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the headless application in the assembled host, as the README starts it, on a new workspace,
 * a package bundle built here and a directory tree of its own (IDV_TREE_FILE).
 */
class DesignerHeadlessTest
{
    /**
     * Absolute path, because each run sets the process's working directory to the test folder.
     */
    private static final Path START = Path.of("target/eclipse/start.sh").toAbsolutePath();

    @TempDir
    Path m_dir;

    /**
     * Overwritten by every run, so it holds only the latest exit code.
     */
    private int m_exitCode;

    @Test
    void listContentsListsThePackagesOfTheDirectory() throws Exception
    {
        String out = run("-command", "listContents", "-LP", "-p", packages("8080"));
        assertTrue(out.contains("INFO: 0. UABASE , 4.0.0.5, User Application;"), out);
        assertTrue(out.contains("INFO: Exiting"), "the relaunch ran: " + out);
        assertEquals(0, m_exitCode);
    }

    @Test
    void listContentsPrintsTheProject() throws Exception
    {
        // The first run deploys UABASE into the workspace; the second lists the project that
        // deployment left behind.
        run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("8080"), "-b", "UABASE");
        String out = run("-command", "listContents", "-LL");
        assertTrue(out.contains("INFO:   Driver Set Name: DriverSet\n"
                + "INFO:      Driver Name: UABASE\n"
                + "INFO:         Package Name: User App Base , ShortName: UABASE , Package Version: 4.0.0.5\n"), out);
    }

    @Test
    void deployDriverTakesTheNewestBundleAndUpgradesToIt() throws Exception
    {
        run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("8080", "4.0.0.9"), "-b", "UABASE");
        String out = run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("8080", "4.0.0.10"),
                "-b", "UABASE", "-u", "IDM4");
        assertTrue(out.contains("Upgrading the package User App Base on UABASE from 4.0.0.9 to 4.0.0.10"), out);
        assertTrue(run("-command", "listContents", "-LL").contains("Package Version: 4.0.0.10\n"));
    }

    @Test
    void validatePackageFindsAnInvalidPromptValue() throws Exception
    {
        // "80a" is written as the integer port prompt, which validatePackage then rejects with
        // exit code 255.
        run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("80a"), "-b", "UABASE");
        String out = run("-command", "validatePackage");
        assertTrue(out.contains("Prompt Name: connection, Error: Port must be a whole number"), out);
        assertEquals(255, m_exitCode);
    }

    @Test
    void docGenOpensTheProjectAndCountsItsDocGenFiles() throws Exception
    {
        // This first run creates the ws/IDM4 project folder that the next line writes into.
        run("-command", "listContents", "-LL");
        Files.createFile(m_dir.resolve("ws/IDM4/style.docgen"));
        String out = run("-command", "docGen", "-n", m_dir.resolve("ws").toString(), "-p", "IDM4");
        assertTrue(out.contains("INFO: size --> 1"), out);
        assertEquals(0, m_exitCode);
    }

    @Test
    void createUAPackageBuildsAndPublishesTheNextBuild() throws Exception
    {
        run("-command", "createUAPackage", "-p", packages("8080"), "-c", "UABASE", "-a", "4.0.0",
                "-b", m_dir.resolve("build").toString(), "-o", m_dir.resolve("publish").toString());
        try (JarFile jar = new JarFile(m_dir.resolve("publish/test.ua_4.0.0.6.jar").toFile()))
        {
            assertEquals("4.0.0.6", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
            assertTrue(new String(jar.getInputStream(jar.getEntry("prompts/connection.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains(">8080</gcv>"));
        }
    }

    @Test
    void deployDriverInstallsWithThePromptAnswersDeploysAndStartsTheDrivers() throws Exception
    {
        // With -g and the working directory set to m_dir, this run leaves the D1.properties
        // answers that the next lines read.
        run("-command", "deployDriver", "-g", "-p", packages("8080"), "-b", "D1:UABASE;D2:UABASE");
        Path answers = START.resolveSibling("D1.properties");
        // Copied next to start.sh, the install location where the reader looks, with the port
        // answer changed from 8080 to 9090.
        Files.writeString(answers, Files.readString(m_dir.resolve("D1.properties")).replace("=8080", "=9090"));
        try
        {
            directory("deployDriver", "secret", "-p", packages("8080"), "-b", "D1:UABASE;D2:UABASE");
        }
        finally
        {
            // Deleted even on failure, because the install folder is shared by every test.
            Files.delete(answers);
        }
        assertEquals(0, m_exitCode);
        // Drops the whitespace between tags so the match does not depend on how tree.xml is
        // indented.
        String tree = Files.readString(m_dir.resolve("tree.xml")).replaceAll(">\\s+<", "><");
        for (String driver : List.of("D1", "D2"))
            assertTrue(tree.contains("<object class=\"Driver\" name=\"" + driver + "\"><value attr=\"packages\">test.ua_4.0.0.5</value>"
                    + "<value attr=\"configValues\">ua.port=9090</value><value attr=\"Security Equals\">admin.sa.system</value>"
                    + "<value attr=\"state\">running</value>"), tree);
    }

    @Test
    void importIDVImportsTheDriversIntoANewProject() throws Exception
    {
        // The first call fills the tree with both drivers; importIDV then reads them back from it.
        directory("deployDriver", "secret", "-p", packages("8080"), "-b", "D1:UABASE;D2:UABASE");
        directory("importIDV", "secret", "-p", packages("8080"), "-b", "D1;D2");
        assertEquals(0, m_exitCode);
        // The import leaves its drivers in the project IDM4_1, which the listing selects with -u.
        String out = run("-command", "listContents", "-LL", "-u", "IDM4_1");
        for (String driver : List.of("D1", "D2"))
            assertTrue(out.contains("INFO:      Driver Name: " + driver + "\n"
                    + "INFO:         Package Name: User App Base , ShortName: UABASE , Package Version: 4.0.0.5\n"), out);
    }

    @Test
    void installErrorWrongPasswordAndMissingDriverSetEndWithErrors() throws Exception
    {
        // Each of the four calls must fail with its own message and exit code 255.
        String out = directory("deployDriver", "secret", "-p", packages("8080"), "-b", "0");
        assertTrue(out.contains("ERROR: Error while installing packages"), out);
        assertEquals(255, m_exitCode);
        out = directory("deployDriver", "wrong", "-p", packages("8080"), "-b", "UABASE");
        assertTrue(out.contains("INFO: DSAccessException in DesignerHeadless  Login as admin.sa.system failed")
                && out.contains("ERROR: Error while establishing connection to IDVault"), out);
        assertEquals(255, m_exitCode);
        // The later -c overrides the DriverSet.system that directory puts first.
        out = directory("importIDV", "secret", "-c", "Missing.system");
        assertTrue(out.contains("ERROR: Import from IDV failed with errors"), out);
        assertEquals(255, m_exitCode);
        out = directory("importIDV", "wrong", "-b", "UABASE");
        assertTrue(out.contains("ERROR: Error while establishing connection to IDVault"), out);
        assertEquals(255, m_exitCode);
    }

    @Test
    void brokenProjectMissingPromptFileFailedPublishAndMissingProjectEndWithErrors() throws Exception
    {
        run("-command", "listContents", "-LL");
        // Overwrites the model of the project the previous run created, so opening it must fail
        // without creating a new project.
        Files.writeString(m_dir.resolve("ws/IDM4/model.xmi"), "broken");
        String out = run("-command", "listContents", "-LL");
        assertTrue(out.contains("ERROR: Error opening existing project") && !out.contains("Created IDM Project"), out);
        assertEquals(255, m_exitCode);
        out = run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages(null), "-b", "UABASE");
        assertTrue(out.contains("ERROR: Error while importing packages:  Package not imported --- UABASE, 4.0.0.5"), out);
        assertEquals(255, m_exitCode);
        // A plain file named publish stands where the output folder should be, so publishing
        // fails.
        Files.createFile(m_dir.resolve("publish"));
        out = run("-command", "createUAPackage", "-p", packages("8080"), "-c", "UABASE", "-a", "4.0.0",
                "-b", m_dir.resolve("build").toString(), "-o", m_dir.resolve("publish").toString());
        assertTrue(out.contains("ERROR: Error while building or publishing the package"), out);
        assertEquals(255, m_exitCode);
        out = run("-command", "docGen", "-n", m_dir.resolve("ws").toString(), "-p", "Missing");
        assertTrue(out.contains("ERROR: Project with given name doesn't exist!!!"), out);
        assertEquals(255, m_exitCode);
    }

    /**
     * Runs a command on the directory tree of this test, which the first login creates.
     */
    private String directory(String command, String password, String... args) throws Exception
    {
        // Login arguments come first and the caller's arguments follow, so a repeated option such
        // as -c uses the caller's value.
        List<String> all = new ArrayList<String>(List.of("-command", command, "-s", "localhost", "-a", "admin.sa.system",
                "-w", password, "-c", "DriverSet.system"));
        all.addAll(List.of(args));
        return run(all.toArray(new String[0]));
    }

    private String packages(String port) throws IOException
    {
        return packages(port, "4.0.0.5");
    }

    /**
     * @return the package folder, with the driver package UABASE of this version added, whose prompt
     *         has the port (no prompt file for a null port)
     */
    private String packages(String port, String version) throws IOException
    {
        Path folder = Files.createDirectories(m_dir.resolve("packages"));
        // The empty last element ends the final header with a newline. Package-Prompts names the
        // connection prompt, whose file is prompts/connection.xml.
        Manifest manifest = new Manifest(new ByteArrayInputStream(String.join("\n",
                "Manifest-Version: 1.0", "Bundle-ManifestVersion: 2", "Bundle-SymbolicName: test.ua",
                "Bundle-Version: " + version, "Bundle-Name: User App Base", "Package-ShortName: UABASE",
                "Package-Type: 2", "Package-Drivers: User Application", "Package-Prompts: connection", "")
                .getBytes(StandardCharsets.UTF_8)));
        // Named by version, so bundles of different versions sit side by side; writing the same
        // version again replaces the earlier jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("test.ua_" + version + ".jar").toFile()), manifest))
        {
            // A null port writes the manifest only, giving a package with no prompt file.
            if (port != null)
            {
                jar.putNextEntry(new JarEntry("prompts/connection.xml"));
                jar.write(("<gcvs><gcv name=\"ua.port\" display-name=\"Port\" type=\"integer\">" + port + "</gcv></gcvs>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return folder.toString();
    }

    private String run(String... args) throws Exception
    {
        // -clean, plus -data pointing at the test's workspace, so successive runs in one test
        // share that workspace.
        List<String> command = new ArrayList<String>(List.of(START.toString(), "headless", "-clean", "-data", m_dir.resolve("ws").toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(m_dir.toFile()).redirectErrorStream(true);
        // Points the program at this test's own directory tree file, created by the first login.
        builder.environment().put("IDV_TREE_FILE", m_dir.resolve("tree.xml").toString());
        Process process = builder.start();
        // Reads to end of stream before waiting, so the process cannot block on a full output
        // pipe; the two-minute limit starts only after its output closes.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        m_exitCode = process.exitValue();
        return out;
    }
}
