package com.selvenix.fishinglegend3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.fentatra.nativeoverlay.NativeScreenOverlay;
import com.fentatra.nativeoverlay.NativeTransitionActivity;
import com.fentatra.unityactivity.FentaTraUnityActivity;
import com.google.android.signin.GoogleSignInProvider;
import com.selvenix.fishinglegend3d.googlelogin.GoogleCredentialManagerSign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: Robolectric is the Android host. This launches the launcher activity as Android
 * does, then makes the calls that the game's Unity scripts make; where Robolectric leaves the
 * host's part undone, it does that part. Run by the README's start command; the log goes to
 * stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Robolectric's framework credential service never answers: without it, androidx.credentials
        // asks the provider that the manifest names, Google's sign-in stand-in.
        ShadowServiceManager.setServiceAvailability("credential", false);
        FentaTraUnityActivity activity = (FentaTraUnityActivity) UnityHost.launch().get();

        activity.SetScreenOrientation(1);
        System.out.println("requested orientation: " + activity.getRequestedOrientation());

        // The transition overlay; the host starts its activity and gives it a surface of the
        // screen's size.
        String image = System.getProperty("transition.image",
                new File(getClass().getResource("/transition.png").toURI()).getPath());
        NativeScreenOverlay.show(image);
        NativeTransitionActivity transition = (NativeTransitionActivity) UnityHost.startNext(activity).get();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        UnityHost.RecordingCanvas canvas = new UnityHost.RecordingCanvas(screen.widthPixels, screen.heightPixels);
        SurfaceHolder surface = UnityHost.surface(canvas);
        transition.surfaceCreated(surface);
        transition.surfaceChanged(surface, 0, screen.widthPixels, screen.heightPixels);
        System.out.println("drawn on the surface: " + canvas.calls);
        System.out.println("transition active: " + NativeScreenOverlay.isTransitionActive());
        NativeScreenOverlay.hide();
        System.out.println("transition active: " + NativeScreenOverlay.isTransitionActive());

        // The close button over a web view, tapped at its centre as a user would.
        WebViewOverlayBridge.showCloseButton("WebViewManager", "OnCloseClicked", 10f, 10f, 44f);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View button = ((ViewGroup) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        System.out.println("tap at " + x + "," + y);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        WebViewOverlayBridge.updateCloseButtonLayout(20f, 20f, 32f);
        WebViewOverlayBridge.hideCloseButton();
        WebViewOverlayBridge.destroyCloseButton();

        // The in-app update; the user has allowed installs, and the host finishes the download.
        CustomActivity game = (CustomActivity) activity;
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        game.downloadApk(game, System.getProperty("update.url", "http://127.0.0.1:8080/update.apk"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        System.out.println("download enqueued: " + request.getUri() + ", title " + request.getTitle()
                + ", to " + request.getDestination());
        UnityHost.finishDownload(game);
        Intent install = shadowOf(game).getNextStartedActivity();
        System.out.println("install: " + install + " on " + install.getData());

        // Google sign-in, with an account on the device.
        String idToken = System.getProperty("google.idToken", "header.payload.signature");
        String picture = System.getProperty("google.picture");
        GoogleSignInProvider.setAccount(System.getProperty("google.id", "109876543210"),
                System.getProperty("google.name", "Test Player"), idToken, picture == null ? null : Uri.parse(picture));
        GoogleCredentialManagerSign.init(activity, activity.getApplicationContext());
        GoogleCredentialManagerSign.googleLogin();
        UnityHost.awaitLog("UnityPlayer", "UnitySendMessage AndroidBriage.");
        GoogleCredentialManagerSign.googleLoginOut();
        UnityHost.awaitLog("GoogleLog", "google注销登录成功");
        GoogleCredentialManagerSign.writeIdTokenToFile(idToken);
        File tokenFile = new File(activity.getExternalFilesDir(null), "token_temp");
        System.out.println("token_temp: " + new String(Files.readAllBytes(tokenFile.toPath())));
    }
}
