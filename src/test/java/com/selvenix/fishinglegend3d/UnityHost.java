package com.selvenix.fishinglegend3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The host's part, for the tests and the example: what Android does and Robolectric leaves undone.
 */
public final class UnityHost {
    private UnityHost() {}

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Launches the activity that the manifest's launcher intent resolves to. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        return start(launcherIntent());
    }

    /** Starts the activity that the given one asked for, from the intent that Robolectric recorded. */
    public static ActivityController<? extends Activity> startNext(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Finishes the download enqueued last, as the device's download service would. */
    public static void finishDownload(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = downloads.getRequestCount() - 1;
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under the tag, oldest first. */
    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Waits, a bounded time, for a log line of the tag that starts with the text, and gives it. */
    public static String awaitLog(String tag, String start) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String message : logs(tag)) {
                if (message.startsWith(start)) {
                    return message;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing logged: " + tag + " " + start);
    }

    /** Stands in for the device's surface: lockCanvas() gives the canvas. */
    public static SurfaceHolder surface(Canvas canvas) {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
    }

    /** A canvas of the given size that records the calls that place and draw a bitmap. */
    public static class RecordingCanvas extends Canvas {
        public final List<String> calls = new ArrayList<>();

        public RecordingCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void translate(float dx, float dy) {
            calls.add("translate " + dx + "," + dy);
            super.translate(dx, dy);
        }

        @Override
        public void rotate(float degrees) {
            calls.add("rotate " + degrees);
            super.rotate(degrees);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            calls.add("drawBitmap " + dst);
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }
}
