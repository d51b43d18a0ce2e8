/*
 * Runs a queue of file downloads described by a JSON batch through a process-wide singleton.
 * Entries arrive one at a time through OnClientUpdateData into an in-memory list. performDownload
 * wraps the list as {"data": [...]} and passes it to downloadBatch, which stores it in
 * SharedPreferences and starts up to concurrentTask chains. In each chain, downloadNext picks the
 * first entry without a positive recorded id, a worker thread fetches it, and that thread calls
 * downloadNext again. A second preferences file maps entry keys to ids, and the volatile isStopped
 * flag halts running threads between chunks.
 */
package com.welmelin.noah.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {

    /**
     * Names of the two private preference files: the first holds the batch JSON under
     * PREF_BATCH_INFO, the second maps an entry's unique key to its download id.
     */
    private final static String CacheFileName = "1cba109866355aa225261087ab81e97ff";
    private final static String DownloadStatusFileName = "86fcb8c5e7e38cee8a400d6c107ec169";

    public static DownloadHelper instance = new DownloadHelper();

    /**
     * Counter behind the ids that download returns; it starts at 1 and is pre-incremented, so ids
     * run 2, 3, 4 and are always positive, which marks an entry as started.
     */
    static int increasing = 1;

    /**
     * Upper bound on the chains one downloadBatch call starts.
     */
    static int concurrentTask = 4;
    static String PREF_BATCH_INFO = "PREF_BATCH_INFO";

    /**
     * 初始化下载器.
     */
    public void onInit(Activity activity) {
        // Unlike onInitSafe, this always replaces the Context; the wifi listener below only fires
        // once NetworkDetector.onInit has also run.
        mContext = activity;

        //
        // 重新联网后继续尝试下载
        //
        NetworkDetector.instance.setOnNetworkChange(new NetworkDetector.OnNetworkChange() {
            @Override
            public void onWifiConnected() {
                Log.i("probe", "Native: wifi reconnected, continue to work");
                // Resumes only if a background run was active; a wifi loss is only logged and
                // stops nothing.
                downloadResume();
            }

            @Override
            public void onWifiLose() {
                Log.i("probe", "Native: wifi lose");
            }
        });
    }

    //缓存等待下载的目标
    private final ArrayList<JSONObject> entries = new ArrayList<>();

    /**
     * Set by performDownload and cleared by stopAllBackgroundThread and the entry begin action; it
     * gates both downloadResume and OnScenePause.
     */
    private boolean isBackgroundDownloading = false;

    /**
     * 检测到wifi继续
     */
    private void downloadResume()
    {
        if (!isBackgroundDownloading) {
            return;
        }

        isStopped = false;
        try {
            //
            // 继续前台的下载
            //
            Log.i("probe", "downloadResume " + entries.size() + " items");
            performDownload();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void onDestroy(Activity activity) {
        stopAllBackgroundThread();
    }

    DownloadManager downloadManager;
    Context mContext;

    public void onInitSafe(Context context) {
        if (mContext != null) {
            return;
        }
        mContext = context;
    }


    public String loadCache(String name) {
        // Without a Context every read gives an empty string, which callers treat as lost batch
        // info.
        if (mContext != null)
            return mContext.getSharedPreferences(CacheFileName, Context.MODE_PRIVATE).getString(name, "");
        return "";
    }

    public void saveCache(String name, String value) {
        if (mContext != null)
            mContext.getSharedPreferences(CacheFileName, Context.MODE_PRIVATE).edit().putString(name, value).apply();
    }

    public long getUrlDownloadId(String url)
    {
        // -2 means no id was recorded for this key and -3 means there is no Context; both, like
        // the -1 written after a failed download, pass the <= 0 test that marks an entry as
        // pending.
        if (mContext != null)
            return mContext.getSharedPreferences(DownloadStatusFileName, Context.MODE_PRIVATE).getLong(url, -2);
        return -3;
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so the
     * next getUrlDownloadId already sees the new id.
     */
    public synchronized void setUrlDownloadId(String url, long id)
    {
        if (mContext != null)
            mContext.getSharedPreferences(DownloadStatusFileName, Context.MODE_PRIVATE).edit().putLong(url, id).apply();
    }

    public void downloadBatch(String batchInfoJson) throws JSONException {
        JSONObject json = new JSONObject(batchInfoJson);

        downloadBatch(json);
    }

    public void downloadBatch(JSONObject json) throws JSONException {
        // 一次性记录所有要下载的目标
        saveCache(PREF_BATCH_INFO, json.toString());

        Log.i("probe", "downloadBatch:" + json.toString());

        // The batch is saved before any download starts because downloadNext and
        // CompletionReceiver re-read it from the cache, not from this object.
        JSONArray data = json.getJSONArray("data");

        // number of downloads started so far
        int started = 0;
        int i=0;
        for (;i<data.length();i++)
        {
            JSONObject object = data.getJSONObject(i);
            String unique = getUniqueFromJson(object);

            // Trace with 10 entries and no recorded ids: at i=0 entry 0 reads -2, downloadNext
            // records an id for it and started becomes 1; entries 1 to 3 go the same way, and at
            // i=4 started is 4, so the loop stops and the chains handle the other 6. Entries with
            // a positive id are skipped without counting.
            if (started >= concurrentTask)
            {
                break;
            }

            long downloadId = getUrlDownloadId(unique);

            if ( downloadId <= 0)
            {
                // downloadNext starts the first pending entry of the whole list, which is entry i
                // when every earlier entry already has a positive id.
                downloadNext();
                started++;
            }
        }
    }

    String getUrlFromJson(JSONObject object) throws JSONException {
        // Only the first element of urls is used; a missing key or an empty array throws
        // JSONException.
        JSONArray url = object.getJSONArray("urls");
        return url.getString(0);
    }

    String getOutputFromJson(JSONObject object) throws JSONException {
        JSONObject localInfo = object.getJSONObject("localInfo");
        return localInfo.getString("localPath");
    }

    /**
     * Being synchronized makes choosing an entry and recording its id one step, so two worker
     * threads finishing together cannot start the same entry.
     */
    public synchronized void downloadNext() throws JSONException {
        if (isStopped)
            return;
        String batchListJson = loadCache(PREF_BATCH_INFO);
        if (TextUtils.isEmpty(batchListJson))
        {
            Log.e("Unity", "[DownloadHelper] Batch info lost when downloadNext");
            return;
        }

        JSONObject json = new JSONObject(batchListJson);
        JSONArray data = json.getJSONArray("data");

        for (int i=0;i<data.length();i++)
        {
            JSONObject object = data.getJSONObject(i);
            String url = getUrlFromJson(object);
            String unique = getUniqueFromJson(object);
            String output = getOutputFromJson(object);

            long downloadId = getUrlDownloadId(unique);

            // Takes the first entry whose id is absent, failed or unset and returns right after
            // starting it, so one call starts at most one download.
            if ( downloadId <= 0)
            {
                // download returns 0 without a Context, and setUrlDownloadId then does nothing, so
                // the entry stays pending.
                long res = download(url, output, unique);

                //记录下载任务
                Log.i("probe", "[DownloadHelper].downloadNext.begin " + url + "," + res);
                setUrlDownloadId(unique, res);

                return;
            }
        }

        Log.i("probe", "[DownloadHelper] nothing to download, batch finished");
    }

    private void downloadFileImpl(String urlStr, String outputPath) throws IOException, JSONException {
        long totalSize = 0;

        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        // Both timeouts are in milliseconds; a timeout surfaces as an IOException, which the
        // worker thread in download catches.
        conn.connect();

        // this will be useful so that you can show a typical 0-100% progress bar
        int lengthOfFile = conn.getContentLength();

        // download the file; both streams are closed on leaving, also after an error
        try (InputStream input = new BufferedInputStream(conn.getInputStream());
             OutputStream output = new FileOutputStream(outputPath)) {

            byte[] data = new byte[402400];

            int count;
            while ((count = input.read(data)) != -1) {
                // Checked after every read, so a stop takes effect within one chunk; bytes already
                // written stay in the output file.
                if (isStopped) {
                    Log.e("Unity", "downloadFileImpl.isStopped: " + urlStr);
                    break;
                }
                else
                {
                    totalSize += count;
                }

                output.write(data, 0, count);
            }

            output.flush();
        }

        //
        // 去除下载中的任务
        //
        removeDownloadingMark(urlStr);

        // Reached both on a normal end and after a stop; totalSize counts only the chunks taken
        // before any stop, and lengthOfFile is -1 when the server sends no length. The
        // downloadNext that follows returns at once while isStopped is set; otherwise it continues
        // this chain on the same thread.
        Log.i("probe", "probe downloadFileImpl done =>[" + outputPath + "] " + totalSize + "/" + lengthOfFile + " bytes");

        //
        // 循环下载阻塞式地下一个
        //
        downloadNext();
    }

    /**
     * Removes the first entry listing urlStr anywhere in its urls; returning right after remove
     * keeps the for-each from stepping over the changed list, which would throw
     * ConcurrentModificationException.
     */
    private synchronized void removeDownloadingMark(String urlStr) throws JSONException {
        int i=0;
        for (JSONObject j : entries)
        {
            JSONArray urls = j.getJSONArray("urls");
            for (int t=0;t<urls.length();t++)
            {
                if (urls.getString(t).equals(urlStr))
                {
                    entries.remove(i);
                    Log.i("probe", "probe removeDownloadingMark done =>[" + urlStr + "]");
                    return;
                }
            }
            i++;
        }
    }

    /**
     * 真正发起下载请求的地方.
     */
    public long download(String url, String outputPath, String unique)
    {
        if (mContext == null) {
            return 0;
        }
            Log.i("probe", "probe.shortcut to downloadFileImpl [" + url + "]");

                // The fetch runs on a new thread and this method returns at once; the returned
                // value is a counter from increasing, used only as a started mark.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            downloadFileImpl(url, outputPath);
                        } catch (Exception e) {
                            Log.e("Unity", "probe.downloadFileImpl:Exception",e);
                            // A failure records -1 so that a later downloadNext picks the entry
                            // again; this thread does not call downloadNext itself, so its chain
                            // ends here.
                            setUrlDownloadId(unique, -1);

                        }
                        return;
                    }
                }.start();

        return ++increasing;
    }

    public void resetAll()
    {
        // Clears the batch and every recorded id, so a later downloadNext finds no batch and logs
        // it as lost.
        if (mContext != null) {
            mContext.getSharedPreferences(CacheFileName, Context.MODE_PRIVATE).edit().clear().apply();
            mContext.getSharedPreferences(DownloadStatusFileName, Context.MODE_PRIVATE).edit().clear().apply();
        }

        Log.i("probe", "[DownloadHelper] reset");
    }

    @SuppressLint("Range")
    public void updateState(long downloadId)
    {
        if (mContext == null)
        {
            return;
        }

        // Created lazily here and in stopAllBackgroundThread; getDownloadStatus relies on one of
        // them having run first.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        DownloadManager.Query query = new DownloadManager.Query();

        Cursor c = downloadManager.query(query.setFilterById(downloadId));
        if (c != null && c.moveToFirst()) {
            String filePath = c.getString(c.
                    getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            int downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int allByte = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            int columnStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnStatus);
            String statusDescription = "updateState:" + downloadId + " ";
            // The status is only logged; nothing in the helper acts on it.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    statusDescription += "STATUS_PAUSED";
                    break;
                case DownloadManager.STATUS_PENDING:
                    statusDescription += "STATUS_PENDING";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    statusDescription += "STATUS_RUNNING";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    statusDescription += "STATUS_SUCCESSFUL";
                    break;
                case DownloadManager.STATUS_FAILED:
                    statusDescription += "STATUS_FAILED";
                    break;
                default: statusDescription += "Unknown status";
            }
            Log.i("probe", statusDescription + "," + downloadedBytes + "/" + allByte + ", to " + filePath);
        }
        else {
            Log.i("probe", "updateState:" + downloadId + " not found");
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Builds "|version|length|checksum|name", the key for the id map and for entry matching;
     * version 3, length 120, checksum ab and name p give "|3|120|ab|p". A missing field is logged
     * and the partial key is returned, so an entry lacking length yields "|3|".
     */
    private String getUniqueFromJson(JSONObject p) {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append("|");
            sb.append(p.getString("version"));
            sb.append("|");
            sb.append(p.getString("length"));
            sb.append("|");
            sb.append(p.getString("checksum"));
            sb.append("|");
            sb.append(p.getString("name"));
        } catch (JSONException e) {
            Log.e("Unity", "ConvertPatchEntryToString failed:" + p.toString(), e);
        }

        return sb.toString();
    }

    /**
     * 客户端信息更新后调用.
     * @param tag 子类型 比如 entry click 这种大的类别
     * @param action 行为子类型 比如 click 一般是一个动作
     * @param params 具体数据，没有则为空
     */
    public synchronized void OnClientUpdateData(String tag, String action, String params) throws JSONException {
        Log.i("probe", "OnClientUpdateData:" + tag + ",action=" + action + ". " + params);

        // Unknown tags and actions fall through without effect.
        switch (tag)
        {
            case "entry":
                switch (action) {
                    case "init": {
                        JSONObject object = new JSONObject(params);
                        // Entries keep arrival order, and a duplicate is simply added again.
                        entries.add(object);
                        Log.i("probe", entries.size() + "]OnClientUpdateData.add:" + params);
                        break;
                    }
                    case "delete": {
                        JSONObject object = new JSONObject(params);
                        String unique = getUniqueFromJson(object);
                        int i = 0;
                        // Only the first entry with the same key is removed; breaking right after
                        // remove keeps the for-each off the changed list.
                        for (JSONObject p : entries) {
                            String cur = getUniqueFromJson(p);
                            if (cur.equals(unique)) {
                                entries.remove(i);
                                break;
                            }
                            i++;
                        }

                        Log.i("probe", entries.size() + "]OnClientUpdateData.remove:" + params);

                        break;
                    }
                    case "begin": {
                        // Starts a fresh session: it drops the list and both preference files, and
                        // OnScenePause will start nothing until UI_Confirm arrives again.
                        entries.clear();
                        resetAll();

                        isBackgroundDownloading = false;
                        isUIConfirm = false;
                        Log.i("probe", "OnClientUpdateData.begin");
                        break;
                    }
                    case "fetch": {
                        // Halts running threads and clears every recorded id.
                        stopAllBackgroundThread();
                        Log.i("probe", "OnClientUpdateData.fetching in Unity");
                        break;
                    }
                    default:
                        break;
                }
                break;
            case "click":
                switch (action) {
                    case "UI_Confirm": {
                        isUIConfirm = true;
                        break;
                    }
                }
                break;
        }
    }

    private boolean isUIConfirm = false;

    /**
     * Unity的场景中当有中断时.
     */
    public void OnScenePause(String scene, boolean pause) {
        Log.i("probe", "OnScenePause:" + scene + "," + pause);

        // A background run starts only after UI_Confirm, only when none is active, and only when
        // the ScenePatch scene is being paused; every other call returns.
        if (!isUIConfirm)
        {
            return;
        }

        if (isBackgroundDownloading || !"ScenePatch".equals(scene) || !pause)
        {
            return;
        }

        try {
            //
            // 使用普通流程后台下载
            //
            performDownload();

        } catch (JSONException e) {
            Log.i("Unity", "OnScenePause", e);
        }
    }

    @SuppressLint("Range")
    private int getDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query.setFilterById(downloadId));
        // -1 means no row was found; the caller only compares the result with STATUS_SUCCESSFUL.
        int status = -1;
        if (cursor != null && cursor.moveToFirst()) {

            int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            status = cursor.getInt(columnStatus);
        }

        if (cursor != null) {
            cursor.close();
        }

        return status;
    }

    private volatile boolean isStopped = false;

    /**
     * 主线程触发的暂停.
     */
    private synchronized void stopAllBackgroundThread() {
        if (mContext == null) {
            return;
        }

        // downloadManager must exist before getDownloadStatus is called in the loop below.
        if (downloadManager == null)
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        //停止所有的后台下载
        isStopped = true;
        // isStopped, set just above, makes running threads stop after their current chunk and
        // makes downloadNext return at once.
        isBackgroundDownloading = false;
        for (JSONObject p : entries)
        {
            String unique = getUniqueFromJson(p);
            long downloadId = getUrlDownloadId(unique);
            // Negative ids (-1 failed, -2 none, -3 no Context) have nothing to cancel.
            if (downloadId < 0)
                continue;
            if (getDownloadStatus(downloadId) != DownloadManager.STATUS_SUCCESSFUL)
            {
                try {
                    downloadManager.remove(downloadId);
                } catch (Exception e)
                {
                    // UnsupportedOperationException is ignored silently; other exceptions are
                    // logged, and the loop goes on either way.
                    if (!(e instanceof UnsupportedOperationException))
                        Log.w("Unity", "OnClientUpdateData:entry.begin fetch", e);
                }

            } else {
                continue;
            }
            Log.i("probe", "Stop in background:" + unique + "," + p.toString());
        }

        // Clearing the id map makes every entry count as pending again, so the next
        // performDownload restarts them all.
        mContext.getSharedPreferences(DownloadStatusFileName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * 后台执行时候 处理所有的下载
     */
    private synchronized void performDownload() throws JSONException {

        // 拼接成一个请求
        JSONArray data = new JSONArray();
        // The batch is rebuilt from the current list; with no entries, downloadBatch saves an
        // empty batch and starts nothing.
        for (JSONObject object : entries) {

            Log.i("probe", "Try to download in background:" + object.toString());

            data.put(object);
        }
        isBackgroundDownloading = true;
        // isStopped must be false before downloadBatch, because downloadNext returns immediately
        // while it is set.
        isStopped = false;

        JSONObject json = new JSONObject();
        json.put("data", data);
        downloadBatch(json);
    }

}
