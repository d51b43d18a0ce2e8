/*
 * Reacts to the system's download-complete broadcast in two steps. It looks up the finished
 * download and moves its file to the localPath of the batch entry whose first URL matches the
 * download's source URI. It then asks DownloadHelper to start the next pending entry. Both steps
 * read the batch from DownloadHelper's cache, so DownloadHelper must hold a Context first;
 * onInitSafe supplies the receiver's own Context when none is set yet.
 */
package com.welmelin.noah.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletionReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("Range")
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // -91 is the value returned when the extra is missing, and such an intent is ignored
            // below.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -91);
            Log.i("probe", "CompletionReceiver.onReceive:" + downloadId);
            if (downloadId == -91)
                return;

            // Gives DownloadHelper a Context only when it has none, so loadCache works in a
            // process started just for this broadcast; a Context the Activity already set is kept.
            DownloadHelper.instance.onInitSafe(context);

            // The two steps are guarded separately, so a JSONException while moving still lets
            // downloadNext run.
            try {
                moveDownloadFile(context, downloadId);
            } catch (JSONException e) {
                Log.e("Unity", "CompletionReceiver.onReceive->moveDownloadFile", e);
            }

            try {
                DownloadHelper.instance.downloadNext();
            } catch (JSONException e) {
                Log.e("Unity", "CompletionReceiver.onReceive->downloadNext", e);
            }
        }
    }

    @SuppressLint("Range")
    private void moveDownloadFile(Context context, long downloadId) throws JSONException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // Filtering by id yields at most one row; a null or empty cursor skips all work.
        Cursor cursor = dm.query(query.setFilterById(downloadId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.
                        getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                String fromURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));


                int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnStatus);
                //如果下载成功，移动文件，不成功则不需要移动了
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // COLUMN_LOCAL_URI holds a URI string, so only its path part is used; a URI
                    // with no path makes requireNonNull throw NullPointerException, which the
                    // JSONException handlers in onReceive do not catch.
                    File fromFile = new File(Objects.requireNonNull(Uri.parse(filePath).getPath()));
                    String batchInfo = DownloadHelper.instance.loadCache(DownloadHelper.PREF_BATCH_INFO);
                    if (TextUtils.isEmpty(batchInfo))
                    {
                        Log.e("Unity", "[DownloadHelper] Batch info lost when downloadNext");
                        return;
                    }

                    JSONObject batch = new JSONObject(batchInfo);
                    JSONArray data = batch.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // Matching uses only the first entry of urls, compared with the URI the
                        // download was requested from; the first match wins and ends the method.
                        String sourceUrl = DownloadHelper.instance.getUrlFromJson(object);

                        if (!TextUtils.isEmpty(fromURI) && fromURI.equals(sourceUrl)) {
                            String output = DownloadHelper.instance.getOutputFromJson(object);
                            File toFile = new File(output);

                            Log.i("probe", "moveDownloadFile:" + fromFile.getAbsolutePath() + " => " + toFile.getAbsolutePath());
                            // renameTo reports failure by returning false, for example when source
                            // and target lie on different file systems; the result is only logged
                            // and the file then stays where DownloadManager left it.
                            boolean copyResult = fromFile.renameTo(toFile);
                            Log.i("probe", "moveDownloadFile:copyResult?" + copyResult);
                            return;
                        }
                    }

                    Log.e("Unity","moveDownloadFile: didn't find the patch info in " + DownloadHelper.PREF_BATCH_INFO);
                } else {
                    Log.e("Unity", "[DownloadHelper] download failed: status: " + status + ", id=" + downloadId);
                }
            }
        } finally {
            // Runs on every exit, including the early returns above, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
