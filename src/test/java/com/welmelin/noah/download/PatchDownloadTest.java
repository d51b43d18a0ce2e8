/*
 * Runs patch downloads end to end. A local HttpServer on a free port answers each path with a body
 * built from that path. The tests feed entries to NativeInterface as the engine would, then watch
 * the server's request list and the files in the app's patch folder. Downloading begins only after
 * the entries are inited, the confirm click arrives and ScenePatch pauses. The work then runs on
 * other threads, so the tests poll with deadlines instead of idling the looper. The request list,
 * the once-failing paths and the hold latch are shared between the server thread and the test.
 */
package com.welmelin.noah.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.welmelin.noah.MainActivity;
import com.welmelin.noah.NativeInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PatchDownloadTest {
    /** Paths that the server answers with 404 once. */
    private final Map<String, Boolean> failOnce = new ConcurrentHashMap<>();
    /**
     * Every path requested so far, in order. The list must be thread-safe because the server adds
     * to it from its own thread while the test reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Starts at zero, so the handler passes straight through. A test that replaces it with a count
     * of one keeps every request waiting until it counts down or 10 seconds pass.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = content(path);
            // Removing the path makes the 404 happen only on the first request for it; later
            // requests get 200 and the full body.
            boolean fail = failOnce.remove(path) != null;
            // A response length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(fail ? 404 : 200, fail ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!fail) {
                    out.write(body);
                }
            }
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(activity.getFilesDir(), "patch");
        dir.mkdirs();
        NativeInterface.External_OnClientUpdateDataChange("entry", "begin", "");
    }

    @After
    public void tearDown() {
        // Releasing the latch first means no handler thread is left blocked in await when the
        // server stops.
        hold.countDown();
        server.stop(0);
    }

    /**
     * Repeats the path with a counter 2000 times, giving a body unique to each path. For "/p1" it
     * begins "/p10/p11/p12" and totals 40 + 450 + 5400 + 7000 = 12890 bytes.
     */
    private static byte[] content(String path) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            body.append(path).append(i);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Length is always "10" and checksum is only a label built from the name. awaitFiles still
     * expects the whole body at localPath, so the tests expect neither field to cut or reject a
     * download.
     */
    private JSONObject entry(String name) throws Exception {
        return new JSONObject().put("version", "1").put("length", "10").put("checksum", "c-" + name).put("name", name)
                .put("urls", new JSONArray().put(url(name)))
                .put("localInfo", new JSONObject().put("localPath", new File(dir, name).getPath()));
    }

    private void init(String... names) throws Exception {
        for (String name : names) {
            NativeInterface.External_OnClientUpdateDataChange("entry", "init", entry(name).toString());
        }
    }

    /**
     * Confirmation followed by ScenePatch pausing is what starts the work. Pausing first,
     * confirming later, or pausing another scene starts nothing, as the next test checks.
     */
    private void confirmAndPause() {
        NativeInterface.External_OnClientUpdateDataChange("click", "UI_Confirm", "");
        NativeInterface.External_OnScenePause("ScenePatch", true);
    }

    private void awaitFiles(String... names) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        for (String name : names) {
            File file = new File(dir, name);
            byte[] expected = content("/" + name);
            // A file counts as done only when it has the full expected length and its path was
            // actually requested. The 10-second deadline is shared by all names; once it passes,
            // the byte comparison reports the failure.
            while (!(file.length() == expected.length && requests.contains("/" + name)) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertArrayEquals(name, expected, Files.readAllBytes(file.toPath()));
        }
    }

    private void awaitRequests(int count) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Gives up silently after 10 seconds, so the caller's own assertion on the count reports
        // any shortfall.
        while (requests.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private void wifiComesBack() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable with network 3 on every registered callback, as the system would when
        // Wi-Fi returns.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(3));
        }
    }

    @Test
    public void everyEntryArrivesAtItsLocalPath() throws Exception {
        init("p1", "p2", "p3", "p4", "p5", "p6");
        confirmAndPause();
        awaitFiles("p1", "p2", "p3", "p4", "p5", "p6");
        // Six entries give six requests, so each path is fetched exactly once.
        assertEquals(6, requests.size());
    }

    @Test
    public void nothingDownloadsWithoutConfirmationOrInAnotherScene() throws Exception {
        init("p1");
        NativeInterface.External_OnScenePause("ScenePatch", true);
        NativeInterface.External_OnClientUpdateDataChange("click", "UI_Confirm", "");
        NativeInterface.External_OnScenePause("SceneMain", true);
        NativeInterface.External_OnScenePause("ScenePatch", false);
        Thread.sleep(300);
        assertEquals(List.of(), requests);
    }

    @Test
    public void deletedEntriesAreNotDownloaded() throws Exception {
        init("p1", "p2");
        NativeInterface.External_OnClientUpdateDataChange("entry", "delete", entry("p1").toString());
        confirmAndPause();
        awaitFiles("p2");
        assertFalse(new File(dir, "p1").exists());
    }

    @Test
    public void fetchStopsTheBackgroundWork() throws Exception {
        // The latch holds every request at the server, so the fetch event arrives while downloads
        // are still in flight. After release the test expects exactly 4 requests and no more, even
        // when Wi-Fi comes back.
        hold = new CountDownLatch(1);
        init("p1", "p2", "p3", "p4", "p5");
        confirmAndPause();
        NativeInterface.External_OnClientUpdateDataChange("entry", "fetch", "");
        hold.countDown();
        awaitRequests(4);
        Thread.sleep(300);
        assertEquals(4, requests.size());

        wifiComesBack();
        Thread.sleep(300);
        assertEquals(4, requests.size());
    }

    @Test
    public void failedDownloadIsTriedAgainWhenWifiComesBack() throws Exception {
        // The first request for /p1 gets a 404, so no file appears. Losing Wi-Fi is expected to
        // log "Native: wifi lose" under the probe tag, and its return to fetch the file again.
        failOnce.put("/p1", true);
        init("p1");
        confirmAndPause();
        awaitRequests(1);
        Thread.sleep(300);
        assertFalse(new File(dir, "p1").exists());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(3));
        }
        assertTrue(ShadowLog.getLogsForTag("probe").stream().anyMatch(item -> item.msg.equals("Native: wifi lose")));
        wifiComesBack();
        awaitFiles("p1");
    }

    @Test
    public void completedDownloadManagerFileMovesToItsEntry() throws Exception {
        init("p1");
        confirmAndPause();
        awaitFiles("p1");

        // A file written to the cache stands for a DownloadManager result. The request is marked
        // successful so that the completion broadcast finds it by id.
        File downloaded = new File(activity.getCacheDir(), "dm-p1");
        Files.write(downloaded.toPath(), content("/dm"));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url("p1")))
                .setDestinationUri(Uri.fromFile(downloaded));
        long id = dm.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The receiver may be started in a process where no activity set the helper up.
        DownloadHelper.instance.mContext = null;
        // The completion broadcast is expected to move the cached file onto p1's localPath,
        // replacing the copy fetched over HTTP and removing it from the cache.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(downloaded.exists());
        assertArrayEquals(content("/dm"), Files.readAllBytes(new File(dir, "p1").toPath()));
    }

    @Test
    public void downloadTestPanelStaysOff() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A single child in the content frame means nothing besides the activity's own layout was
        // added.
        assertEquals(1, content.getChildCount());
    }
}
