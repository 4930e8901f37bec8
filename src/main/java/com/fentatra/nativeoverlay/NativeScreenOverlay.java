/*
 * Starts and stops a full-screen image overlay above the Unity player's current activity. show
 * launches NativeTransitionActivity with the image path and target orientation, and sets a shared
 * volatile flag first. hide passes on to the activity's close only while that flag is set. The
 * activity clears the flag through endTransition when it closes or is destroyed.
 */
package com.fentatra.nativeoverlay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class NativeScreenOverlay {
    private static final String TAG = "NativeScreenOverlay";

    // 记录当前转场状态；未处于转场时 hide 直接忽略。
    private static volatile boolean s_transitionActive = false;

    private NativeScreenOverlay() {}

    public static void show(String imagePath, boolean targetLandscape) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w(TAG, "show ignored: UnityPlayer.currentActivity is null.");
            return;
        }

        // Set before startActivity so the new activity's first onCreate sees an active transition
        // instead of closing itself at once.
        s_transitionActive = true;
        Log.i(TAG, "show overlay, imagePath: " + imagePath + ", activity: " + activity.getClass().getName());

        // imagePath 是过渡图文件路径，targetLandscape 决定图片方向不一致时的旋转方向。
        Intent intent = new Intent(activity, NativeTransitionActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("targetLandscape", targetLandscape);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Zero for both resources turns off the enter and exit animation for this launch.
        activity.overridePendingTransition(0, 0);

        Log.i(TAG, "start NativeTransitionActivity requested.");
    }

    public static void show(String imagePath) {
        // Defaults to a landscape target, the same default the activity uses when the extra is
        // missing.
        show(imagePath, true);
    }

    public static void hide() {
        if (!s_transitionActive) {
            Log.i(TAG, "hide ignored: transition is not active.");
            return;
        }

        Log.i(TAG, "hide overlay.");
        NativeTransitionActivity.close();
    }

    public static void showOnUiThread() {
        // 保留的入口，不执行任何操作。
    }

    public static void hideOnUiThread() {
        // 与 hide 相同；关闭 Activity 由 NativeTransitionActivity 处理。
        hide();
    }

    public static boolean isTransitionActive() {
        return s_transitionActive;
    }

    /**
     * Package-private: only the activity's close and destroy paths reset the flag.
     */
    static void endTransition() {
        Log.i(TAG, "end transition.");
        s_transitionActive = false;
    }
}
