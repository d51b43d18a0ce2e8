/*
 * Adds three test buttons to the Activity's content view that drive DownloadHelper by hand. One
 * submits a batch of ten entries, one logs the state of each id in downloadIds through
 * updateState, and one wipes the helper's stored batch and recorded ids. All three act on the
 * DownloadHelper singleton.
 */
package com.welmelin.noah.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTest {

    public static DownloadTest instance = new DownloadTest();

    private ViewGroup mRootView;

    /**
     * 初始化所有UI.
     * @param activity 主activity
     */
    @SuppressLint("SetTextI18n")
    public void init(Activity activity) {

        // The buttons are placed with FrameLayout.LayoutParams, each 400 by 200 pixels, side by
        // side at leftMargin 0, 400 and 800.
        mRootView = activity.findViewById(android.R.id.content);

        Button start = new Button(activity);
        start.setText("test");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("probe", "OnButton.click");
                Toast.makeText(activity, "start test", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject json = new JSONObject();
                    JSONArray dataArray = new JSONArray();
                    // Ten entries, each with url and output keys, mapping test0.zip through
                    // test9.zip to something_0.zip through something_9.zip.
                    for (int i=0;i<10;i++)
                    {
                        JSONObject d = new JSONObject();
                        d.put("url", "http://203.0.113.11:1001/test"+i+".zip");
                        d.put("output", "something_"+i+".zip");
                        dataArray.put(d);
                    }
                    json.put("data", dataArray);
                    // downloadBatch replaces the stored batch and starts at most concurrentTask
                    // downloads from it.
                    DownloadHelper.instance.downloadBatch(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        start.setLayoutParams(new FrameLayout.LayoutParams(400,200));

        Button check = new Button(activity);
        check.setText("check");
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("probe", "OnButton.click check");
                Toast.makeText(activity, "checking", Toast.LENGTH_SHORT).show();
                // Each id is only logged by updateState; nothing is changed.
                for (long id : downloadIds)
                {
                    DownloadHelper.instance.updateState(id);
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400,200);
        params.leftMargin = 400;
        check.setLayoutParams(params);

        Button reset = new Button(activity);
        reset.setText("Reset");
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("probe", "OnButton.click reset");
                // Clears both of the helper's preference files but leaves its in-memory entry list
                // as it is.
                DownloadHelper.instance.resetAll();
            }
        });
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(400,200);
        params2.leftMargin = 400 * 2;
        reset.setLayoutParams(params2);

        mRootView.addView(start);
        mRootView.addView(check);
        mRootView.addView(reset);

    }

    private ArrayList<Long> downloadIds = new ArrayList<>();

}
