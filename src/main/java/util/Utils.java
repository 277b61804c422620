/*
 * Static helpers shared by the download screens: a connectivity check, hiding the soft keyboard,
 * and handing a file URL to the system DownloadManager, which saves it under the public Downloads
 * directory at a relative path such as instagramPath.
 */
package util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class Utils {

    // The app's folder in the public Downloads directory; the paths below are relative to Downloads
    public static File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZDownloader");
    public static String instagramPath = "ZDownloader/Instagram/";
    public static String linkedInPath = "ZDownloader/LinkedIn/";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the manager gives null, so this returns false rather than
        // throwing.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies a usable token; flags 0 asks for no special
        // hiding behaviour.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void downloadFile(Context context, String url, String path, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // path is joined to fileName without a separator, so it must end in '/': instagramPath +
        // "Insta_5.jpeg" gives Downloads/ZDownloader/Instagram/Insta_5.jpeg.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path + fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system service does the transfer and the notification; the returned download id is
        // not kept.
        downloadManager.enqueue(request);
    }
}
