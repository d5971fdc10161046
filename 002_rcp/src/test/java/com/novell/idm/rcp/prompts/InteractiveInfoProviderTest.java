/*
 * Tests InteractiveInfoProvider's command-line parsing: getOpt reads the arguments and throws
 * IOException on a malformed one, prepare checks and resolves the parsed values, and the getters
 * report the results.
 */
package com.novell.idm.rcp.prompts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class InteractiveInfoProviderTest
{
    @Test
    void readsValuesAttachedOrNextAndFlags() throws IOException
    {
        InteractiveInfoProvider ip = new InteractiveInfoProvider();
        // A value may follow its option or be attached to it, as in "-p/b". Given twice, the later
        // "-p" wins, so the package dir is "/b". "-w env:PATH" resolves to the PATH variable's
        // value.
        ip.getOpt(new String[] { "-COMMAND", "createUAPackage", "-p", "/a", "-p/b", "-cPKG", "-a", "4.0.0",
                "-LL", "-OL", "-w", "env:PATH", "-e" });
        ip.prepare();
        assertEquals("createUAPackage", ip.getCommand());
        assertEquals("/b", ip.getPackageDir());
        assertEquals("PKG", ip.getDriverContext());
        assertEquals("4.0.0", ip.getAdmin());
        assertEquals(System.getenv("PATH"), ip.getAdminPass());
        assertTrue(ip.printDriverList() && ip.shouldOverwriteDuringDeploy() && !ip.deploySEs());
    }

    @Test
    void rejectsDashValuesAndUnknownOptions()
    {
        // Rejected in turn: a value starting with '-' given as the next argument or attached,
        // "-command" with no value, the unknown "-q", and a stray argument after "-g", which takes
        // no value.
        assertThrows(IOException.class, () -> new InteractiveInfoProvider().getOpt(new String[] { "-p", "-x" }));
        assertThrows(IOException.class, () -> new InteractiveInfoProvider().getOpt(new String[] { "-p-x" }));
        assertThrows(IOException.class, () -> new InteractiveInfoProvider().getOpt(new String[] { "-command" }));
        assertThrows(IOException.class, () -> new InteractiveInfoProvider().getOpt(new String[] { "-q" }));
        assertThrows(IOException.class, () -> new InteractiveInfoProvider().getOpt(new String[] { "-g", "yfile" }));
    }

    @Test
    void needsACommandBeforeTheGuardedGetters() throws IOException
    {
        InteractiveInfoProvider ip = new InteractiveInfoProvider();
        // No -command is given, so getURL refuses with IllegalStateException and prepare fails
        // with IOException.
        ip.getOpt(new String[] { "-n", "/ws", "-x" });
        assertThrows(IllegalStateException.class, ip::getURL);
        assertThrows(IOException.class, ip::prepare);
    }
}
