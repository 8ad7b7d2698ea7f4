/*
 * Exercises Utile's file helpers, the MD5 and xxHash helpers in HashUtils, and the
 * shared-preference helpers, all on files in a JUnit TemporaryFolder that is deleted after each
 * test. The copy and move helpers report their result as a string, with an empty string meaning
 * success, while the delete helpers return booleans.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotix.unityplugin.utils.HashUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shared helpers the jobs rest on: files, digests, preferences. */
@RunWith(RobolectricTestRunner.class)
public class UtileTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void copyMoveDeleteAndWalk() throws Exception {
        File from = mFolder.newFile("a.bytes");
        Files.write(from.toPath(), "abc".getBytes());
        File to = new File(mFolder.getRoot(), "x/y/a.so");
        // The copy succeeds although x/y does not exist yet, so it creates the missing parent
        // folders.
        assertEquals("", Utile.copyFileWithBuffer(from, to, null));
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(to.toPath()));
        // A missing source gives a message beginning "not exists from path" instead of throwing.
        assertTrue(Utile.copyFileWithBuffer(new File(mFolder.getRoot(), "none"), to, null).startsWith("not exists from path"));

        File moved = new File(mFolder.getRoot(), "m/a.so");
        moved.getParentFile().mkdirs();
        Files.write(moved.toPath(), "old".getBytes()); // replaced by the move
        assertEquals("", Utile.moveFile(from, moved));
        assertFalse(from.exists());
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(moved.toPath()));

        final List<String> files = new ArrayList<String>();
        Utile.walkDirectory(mFolder.getRoot().getPath(), new Utile.WalkDirectoryCallback() {
            public void forEach(String filePath) { files.add(filePath); }
        });
        // Only two files are passed to forEach, the copied x/y/a.so and the moved m/a.so. a.bytes
        // was moved away, and the folders x, x/y and m are not reported.
        assertEquals(files.toString(), 2, files.size());
        assertTrue(Utile.tryDeleteDirectory("test", new File(mFolder.getRoot(), "m").getPath()));
        assertFalse(new File(mFolder.getRoot(), "m").exists());
        assertTrue(Utile.tryDeleteFile("test", to.getPath()));
        assertFalse(to.exists());
    }

    @Test
    public void digestsAndPreferences() throws Exception {
        File file = mFolder.newFile("d");
        Files.write(file.toPath(), "abc".getBytes());
        // The helper gives the standard lowercase-hex MD5 of "abc" with a two-byte buffer here and
        // with null for the buffer further down.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.FileMD5(file.getPath(), new byte[2]));
        assertEquals("44bc2cf5ad770999", HashUtils.FileXXHash(file.getPath(), 0, null));
        // A missing file gives an empty string, not an exception.
        assertEquals("", HashUtils.FileMD5(file.getPath() + "-none", null));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", com.privotix.unityplugin.device.Util.md5("abc"));

        // one store whatever context is passed
        Utile.SetSharedPreferences(RuntimeEnvironment.getApplication(), "k", "v", true);
        // A value written with Utile.SetSharedPreferences is read back through
        // AppInfo.getSharedPrefs, and a missing key gives the default passed in.
        assertEquals("v", AppInfo.getSharedPrefs(RuntimeEnvironment.getApplication()).getString("k", ""));
        assertEquals("d", Utile.GetSharedPreferences(RuntimeEnvironment.getApplication(), "none", "d"));
    }
}
