/*
 * Checks three helpers from this package. WriterUtil.setFileAccessPermissions has to check a
 * nine-character permission mask before it applies it. ensureParentFoldersExists has to create the
 * missing folders above a path, whether it is absolute, relative or a bare name. Version.main has
 * to print its figures to standard output. The temporary-folder rule gives each test a fresh
 * folder.
 */
package com.bradetec.sdf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriterUtilTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void permissionMasks() throws Exception
    {
        Path file = m_folder.newFile().toPath();
        WriterUtil.setFileAccessPermissions(file, "rw-r-----");
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // The test expects every one of these masks to be refused with an IllegalArgumentException
        // whose message names 'describe': all dashes, too short, too long, an unknown letter, and
        // letters in the wrong positions.
        for (String bad : new String[] { "---------", "rw-r--", "rw-r----x-", "rwxrwxrwz", "wr-------" })
        {
            try
            {
                WriterUtil.setFileAccessPermissions(file, bad);
                fail(bad);
            }
            catch (IllegalArgumentException expected)
            {
                assertTrue(expected.getMessage().contains("'describe'"));
            }
        }
        // A refused mask must leave the permissions from the first call in place.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    public void createsMissingParentFolders() throws Exception
    {
        Path absolute = m_folder.getRoot().toPath().resolve("a/b/c.dump");
        // Only "a" exists before the call, so it has to create "b" and must not create the file
        // itself.
        Files.createDirectory(m_folder.getRoot().toPath().resolve("a"));
        WriterUtil.ensureParentFoldersExists(absolute);
        assertTrue(Files.isDirectory(absolute.getParent()));
        assertFalse(Files.exists(absolute));

        Path relative = Paths.get("target", "writer-util-test", "x", "y.dump");
        WriterUtil.ensureParentFoldersExists(relative);
        assertTrue(Files.isDirectory(relative.getParent()));
        // A bare file name has no parent folder, and the call must return without throwing.
        WriterUtil.ensureParentFoldersExists(Paths.get("bare.dump"));
    }

    @Test
    public void versionMainPrintsItsFigures()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is captured by swapping System.out, and the finally block restores it even if
        // main throws.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals(String.format("MAJOR_VERSION=14%nMINOR_VERSION=0.5%nBUILD_NUMBER=584%n"), bytes.toString());
    }
}
