/*
 * Helpers for updating an app from a patch: find an installed package's APK, apply a binary patch
 * to make a new APK, read the version code from an APK file, fingerprint files with MD5, and open
 * the system installer on the result. The methods keep no shared state. Each takes plain file
 * paths, and each reports failure through a return value (null, -1 or a negative code) rather than
 * an exception.
 */
package com.welmelin.noah.apkdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.github.sisong.HPatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApkUtils {
    /**
     * An empty or null packageName falls back to the calling app's own package. The result is null
     * when that package is not installed.
     */
    public static String getSourceApkPath(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName))
            packageName = context.getPackageName();
        String apkPath = null;
        try {
            apkPath = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkPath;
    }

    // Request code for the install activity
    private static final int REQUEST_CODE_INSTALL_PACKAGE = 9999;

    public static void installApk(Context context, String apkPath) {
        File file = new File(apkPath);
        if (!file.exists()) {
            Log.d("probe", "installApk no exists:" + apkPath);
            return;
        }
        Log.d("probe", "installApk :" + apkPath + ",md5=" + calculateFileMD5(file));

        // The context must be an Activity, because it is cast for startActivityForResult, and the
        // result comes back with request code 9999.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the application package name plus ".provider". FileProvider throws
        // IllegalArgumentException if no configured provider with that authority covers the file's
        // directory.
        Uri fileUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);

        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, which it could not do with a raw
        // file path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_INSTALL_PACKAGE);
    }

    public static String calculateFileMD5(File file) {
        try {
            // 创建MD5摘要对象
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // 创建文件输入流
            FileInputStream fis = new FileInputStream(file);

            // 读取文件内容并更新摘要
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }

            // 关闭文件输入流
            fis.close();

            // 获取MD5摘要的字节数组
            byte[] digestBytes = digest.digest();

            // 将字节数组转换为十六进制表示的MD5字符串
            BigInteger bigInt = new BigInteger(1, digestBytes);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a prints as "a…";
            // the loop pads the result back to 32 hex characters.
            String md5 = bigInt.toString(16);

            // 补零以确保长度为32个字符
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

            return md5;
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        // The method returns null when MD5 is unavailable or the file can't be read.
        return null;
    }

    public static int getVersionCode(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return -1;
        }
        try {
            // The archive is parsed without installing it. A null result or any exception falls
            // through to -1, the same value as a missing file.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 执行补丁
     *
     * @param sourcePath 原包路径
     * @param patchPath  补丁包路径
     * @param destPath   输出包路径
     * @return 结果/错误码
     */
    public static int patch(String sourcePath, String patchPath, String destPath) {
        // -9001 and -9002 report a missing source or patch before the native patcher runs. Any
        // other value comes from HPatch.patch.
        if (!new File(sourcePath).exists()) {
            return -9001;
        }
        if (!new File(patchPath).exists()) {
            return -9002;
        }
        return HPatch.patch(sourcePath, patchPath, destPath);
    }
}
