/*
 * Robolectric tests of the in-app update: downloadApk enqueues a request with the DownloadManager,
 * and once UnityHost.finishDownload marks the last request successful and broadcasts its
 * completion, the activity must open the package installer on the downloaded file. The shadow
 * package manager's install permission decides whether the unknown-sources settings open first. A
 * completion broadcast for an id this activity did not enqueue must start nothing.
 */
package com.selvenix.fishinglegend3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    private static final String URL = "http://127.0.0.1:8080/update.apk";
    private CustomActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void launch() throws Exception {
        activity = (CustomActivity) UnityHost.launch().get();
        shadowActivity = shadowOf(activity);
    }

    /** The user's choice in the "install unknown apps" settings. */
    private void allowInstalls(boolean allowed) {
        // Sets what canRequestPackageInstalls reports for this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void downloadedApkOpensInPackageInstaller() {
        allowInstalls(true);
        activity.downloadApk(activity, URL);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // URI, title and notification visibility are compared as one list, so a mismatch shows all
        // three.
        assertEquals(List.of(URL, "Update", DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED),
                List.of(request.getUri().toString(), request.getTitle(), request.getNotificationVisibility()));
        // The file lands as update.apk in the app's external "Download" files folder.
        assertEquals(activity.getExternalFilesDir("Download").getPath() + "/update.apk", request.getDestination().getPath());
        // Nothing may start before the download completes.
        assertNull(shadowActivity.getNextStartedActivity());

        UnityHost.finishDownload(activity);
        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the URI the download manager gives for id 0, the APK MIME type, and a
        // read grant so it can open that URI.
        assertEquals(downloads.getUriForDownloadedFile(0), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void withoutInstallPermissionOpensSettingsThenInstallsOnceDownloaded() {
        allowInstalls(false);
        activity.downloadApk(activity, URL);

        // Without permission, the first activity started is the unknown-sources settings for this
        // package.
        Intent settings = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.selvenix.fishinglegend3d", settings.getDataString());
        // Permission is granted while the download runs; completion then starts the install view.
        allowInstalls(true);
        UnityHost.finishDownload(activity);
        assertEquals(Intent.ACTION_VIEW, shadowActivity.getNextStartedActivity().getAction());
    }

    @Test
    public void completionOfAnotherDownloadStartsNothing() {
        allowInstalls(true);
        activity.downloadApk(activity, URL);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // The broadcast is delivered on the main looper only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowActivity.getNextStartedActivity());
    }
}
