/*
 * Adds an app self-update path to the Unity host activity. downloadApk queues a file through the
 * system DownloadManager, opens the install-unknown-apps settings when that grant is missing, and
 * registers a one-shot receiver. When that same download completes, the receiver passes the file's
 * URI to installApk, which opens the system installer on it. onCreate also logs the package
 * version after the parent has set up the player.
 */
package com.selvenix.fishinglegend3d;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.fentatra.unityactivity.FentaTraUnityActivity;

public class CustomActivity extends FentaTraUnityActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The parent must run first because it creates the Unity player and sets the content view.
    super.onCreate(savedInstanceState);

    try {
      PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      Log.i("onCreate", "name " + pInfo.versionName + ", code: " + (int) pInfo.getLongVersionCode());
    } catch (Exception e) {
      Log.e("onCreate", "eeeeeeeeeeeeeeeeeeeeeee>>>>>>>>>>>>>>>");
      e.printStackTrace();
    }
  }
  
  public void downloadApk(final Context context, String urlString) {
    Uri uri = Uri.parse(urlString);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setTitle("Update");
    request.setDescription("Download apk...");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // The file always lands as update.apk in this context's external Downloads directory.
    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");

    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    final long downloadId = manager.enqueue(request);

    // From Android O on, installing needs the per-app unknown-sources grant. The settings screen
    // opens while the download carries on, whatever the user chooses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      boolean canInstallApps = context.getPackageManager().canRequestPackageInstalls();
      if (!canInstallApps) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
      }
    }

    // The receiver sees every download-complete broadcast, so it compares against the id captured
    // above and unregisters itself only on a match. Completions for other ids leave it registered.
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (id == downloadId) {
          context.unregisterReceiver(this);
          Uri downloadedApkUri = manager.getUriForDownloadedFile(downloadId);
          installApk(context, downloadedApkUri);
        }
      }
    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }


  public void installApk(Context context, Uri apkUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The read grant lets the installer open the content URI from DownloadManager, and NEW_TASK
    // allows starting from any Context.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    context.startActivity(intent);
  }
  
}
