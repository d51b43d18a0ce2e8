/*
 * Tests NativeInterface's file access on two kinds of path: ordinary folders under the secure data
 * path, and base.apk!/assets/ paths that read from inside the APK's assets. setUp writes
 * save/one.txt with ten digits and save/deep/two.txt, so listing, existence checks and reads have
 * known contents. Listing order is not asserted, so results are sorted before they are compared.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeFilesTest {
    /**
     * Paths starting with this prefix are read from the APK's assets folder rather than from the
     * disk.
     */
    private static final String APK_ASSETS = "/data/app/base.apk!/assets/";
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(NativeInterface.External_SecureDataPath(), "save");
        new File(dir, "deep").mkdirs();
        Files.write(new File(dir, "one.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "deep/two.txt").toPath(), "two".getBytes(StandardCharsets.UTF_8));
        ShadowLog.clear();
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void listsFilesOnDiskAndInTheApkAssets() {
        // Disk listings recurse into subfolders and return full paths, while asset listings return
        // paths relative to the assets root.
        assertArrayEquals(new String[]{dir + "/deep/two.txt", dir + "/one.txt"},
                sorted(NativeInterface.External_ListFile(dir.getPath())));
        assertArrayEquals(new String[]{"Data/a.txt", "Data/sub/b.txt"},
                sorted(NativeInterface.External_ListFile(APK_ASSETS + "Data")));
        // A missing folder gives an empty array, not null.
        assertEquals(0, NativeInterface.External_ListFile(dir + "/missing").length);
    }

    @Test
    public void tellsWhetherFilesAndFoldersExist() {
        assertTrue(NativeInterface.External_DoesAssetExist(dir + "/one.txt"));
        assertFalse(NativeInterface.External_DoesAssetExist(dir + "/missing.txt"));
        assertTrue(NativeInterface.External_DoesAssetExist(APK_ASSETS + "Data/a.txt"));
        assertFalse(NativeInterface.External_DoesAssetExist(APK_ASSETS + "Data/missing.txt"));

        assertTrue(NativeInterface.External_DoesFolderExist(dir.getPath()));
        // A file is not a folder, whether on disk or in the assets.
        assertFalse(NativeInterface.External_DoesFolderExist(dir + "/one.txt"));
        assertTrue(NativeInterface.External_DoesFolderExist(APK_ASSETS + "Data/sub"));
        assertFalse(NativeInterface.External_DoesFolderExist(APK_ASSETS + "Data/a.txt"));
    }

    @Test
    public void readsBytesWholeOrCountedFromTheEnd() {
        String file = dir + "/one.txt";
        // The second argument is a length and the third an offset; a length of 0 reads the whole
        // file.
        assertEquals("0123456789", new String(NativeInterface.External_ReadBytes(file, 0, 0), StandardCharsets.UTF_8));
        // Offset 2 and length 3 over 0123456789 give 234.
        assertEquals("234", new String(NativeInterface.External_ReadBytes(file, 3, 2), StandardCharsets.UTF_8));
        // A negative offset counts from the end: -3 on ten bytes starts at index 7.
        assertEquals("789", new String(NativeInterface.External_ReadBytes(file, 3, -3), StandardCharsets.UTF_8));
        // Past the end only what is there comes back.
        assertEquals("89", new String(NativeInterface.External_ReadBytes(file, 5, 8), StandardCharsets.UTF_8));
        assertEquals("asset-b\n", new String(NativeInterface.External_ReadBytes(APK_ASSETS + "Data/sub/b.txt", 0, 0), StandardCharsets.UTF_8));
        // A missing file gives null, not an empty array.
        assertEquals(null, NativeInterface.External_ReadBytes(dir + "/missing.txt", 0, 0));
    }

    @Test
    public void namesTheAppsFolders() {
        // Joining data and /x.txt gives data/x.txt, with a single separator.
        assertEquals("data/x.txt", NativeInterface.External_FilePathCombine("data", "/x.txt"));
        assertEquals(activity.getFilesDir().getPath(), NativeInterface.External_SecureDataPath());
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), NativeInterface.External_ExternalAssetPath());
    }

    @Test
    public void savesToTheAlbum() throws Exception {
        // The last two arguments are the messages broadcast on success and on failure.
        NativeInterface.External_SaveToAlbum(dir + "/one.txt", "saved", "not saved");

        assertEquals("(Singleton)_NativeInterface.BroadcastEvent saved", Engine.last());
        // The copy is handed to the media scanner; its path lies under the public Pictures folder
        // and it holds the same bytes as the source.
        String copy = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(copy.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savingAnEmptyOrMissingPathFails() {
        // An empty path and a missing file both broadcast the failure message.
        NativeInterface.External_SaveToAlbum("", "saved", "not saved");
        assertEquals("(Singleton)_NativeInterface.BroadcastEvent not saved", Engine.last());

        ShadowLog.clear();
        NativeInterface.External_SaveToAlbum(dir + "/missing.png", "saved", "not saved");
        assertEquals("(Singleton)_NativeInterface.BroadcastEvent not saved", Engine.last());
    }
}
