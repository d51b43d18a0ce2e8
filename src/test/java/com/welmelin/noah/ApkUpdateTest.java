/*
 * Exercises the update path of NativeInterface under Robolectric: hashing and version checks on
 * files, handing an APK to the system installer, and applying a binary patch. Each test writes its
 * inputs into the folder that External_ShareFilesDir names, and readsTheUpdateFiles checks that
 * this is the external files folder. Patching answers asynchronously, so its result is read back
 * from the ApkDiff/PatchDone payload in the engine log.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.sigpipe.jbsdiff.Diff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() {
        // The activity is set up before NativeInterface is asked for its folder. The log is
        // cleared after that, so messages sent during startup cannot satisfy a later payload
        // lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(NativeInterface.External_ShareFilesDir());
        ShadowLog.clear();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void readsTheUpdateFiles() throws Exception {
        File file = write("a.bin", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", NativeInterface.External_CalculateMd5(file.getPath()));
        // A missing file hashes to an empty string and a missing APK gives version code -1;
        // neither call throws.
        assertEquals("", NativeInterface.External_CalculateMd5(dir + "/missing.bin"));
        assertEquals(-1, NativeInterface.External_GetVersionCodeFromFile(dir + "/missing.apk"));
        assertEquals(activity.getApplicationInfo().sourceDir, NativeInterface.External_GetSourcePath());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), dir.getPath());
    }

    @Test
    public void installStartsTheInstallerWithAContentUri() throws Exception {
        File apk = write("update.apk", new byte[]{1, 2, 3});
        NativeInterface.External_InstallFromPath(apk.getPath());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI under the app's file provider authority, with read
        // permission granted, rather than a file path.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.welmelin.bbee.provider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static int patchDone(String oldPath, String patchPath, String newPath) throws Exception {
        ShadowLog.clear();
        NativeInterface.External_PatchDiffFile(oldPath, patchPath, newPath);
        // Polls for up to ten seconds in 20 ms steps. Clearing the log first means only this
        // call's PatchDone can end the wait.
        long end = System.currentTimeMillis() + 10_000;
        while (Engine.lastPayload("ApkDiff/PatchDone") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // If no PatchDone arrived in time, lastPayload returns null and this line throws, failing
        // the test.
        return Integer.parseInt(Engine.lastPayload("ApkDiff/PatchDone").getString("error"));
    }

    @Test
    public void patchWritesTheNewFile() throws Exception {
        byte[] oldBytes = "version one of the package, with its data".getBytes(StandardCharsets.UTF_8);
        byte[] newBytes = "version two of the package, with more of its data".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // The patch is built with jbsdiff's Diff from the two arrays, so a successful apply must
        // rebuild newBytes exactly.
        Diff.diff(oldBytes, newBytes, patch);
        File oldFile = write("old.apk", oldBytes);
        File patchFile = write("update.patch", patch.toByteArray());
        File newFile = new File(dir, "new.apk");

        assertEquals(0, patchDone(oldFile.getPath(), patchFile.getPath(), newFile.getPath()));
        assertArrayEquals(newBytes, Files.readAllBytes(newFile.toPath()));

        assertEquals(-9001, patchDone(dir + "/missing.apk", patchFile.getPath(), newFile.getPath()));
        assertEquals(-9002, patchDone(oldFile.getPath(), dir + "/missing.patch", newFile.getPath()));
    }
}
