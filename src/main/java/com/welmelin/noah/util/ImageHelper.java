/*
 * Copies an image file into the public Pictures directory under a timestamp-prefixed name and asks
 * the media scanner to index the copy. The result goes to one static callback. An empty path
 * reports failure without touching files.
 */
package com.welmelin.noah.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ImageHelper
{
	/**
	 * Single static listener shared by all callers; setCallback replaces it, and null means
	 * results are silently dropped.
	 */
	private static Callback callback = null;

	public static void shareToSystemAlbum(Context context, String filePath)
	{
		if(!TextUtils.isEmpty(filePath))
		{
			try
			{
				Date date = new Date();
				File source = new File(filePath);
				// The current time in milliseconds prefixes the source name, so time 12345 and
				// shot.png give Pictures/12345shot.png.
				String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + date.getTime() + source.getName();
				copy(source, new File(targetPath));
				// Scanning runs asynchronously with no completion listener, so success is reported
				// once the copy is written, before indexing finishes.
				MediaScannerConnection.scanFile(context, new String[]{targetPath}, null, null);
				if(callback != null)
					callback.onSuccess();
			}
			catch (Exception e)
			{
                Log.e("Unity", "shareToSystemAlbum", e);
				if(callback != null)
					callback.onFailure("Exception:" + e.getMessage());
			}
		}
		else {
			if(callback != null)
				callback.onFailure("The share image url is empty");
		}
	}

	public static void copy(File src, File dst) throws IOException
	{
		// Try-with-resources closes both streams even when a read or write throws; an existing
		// destination file is overwritten.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
		{
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
	}

	public interface Callback
	{
		public void onSuccess();

		public void onFailure(String message);
	}

	public static void setCallback(Callback cb)
	{
		callback = cb;
	}
}
