/*
 * Hosts the Unity player inside an Android activity and passes the activity's lifecycle, memory,
 * configuration, focus, input and permission callbacks to the one UnityPlayerForActivityOrService
 * created in onCreate. While NativeScreenOverlay reports a native screen transition, pause,
 * resume, start, stop and focus loss are held back from the player. The skippedPauseForTransition
 * flag carries that choice across callbacks, so the player receives matched pause/resume and
 * stop/start pairs. Every callback after onCreate assumes mUnityPlayer is already set. Subclasses
 * can rewrite the Unity command line through updateUnityCommandLineArguments, and
 * SetScreenOrientation maps small integer codes to Android orientation requests.
 */
package com.fentatra.unityactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.fentatra.nativeoverlay.NativeScreenOverlay;
import com.unity3d.player.IUnityPermissionRequestSupport;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.PermissionRequest;
import com.unity3d.player.UnityPlayerForActivityOrService;

public class FentaTraUnityActivity extends Activity implements IUnityPlayerLifecycleEvents, IUnityPermissionRequestSupport, IUnityPlayerSupport {
    private static final String TAG = "FentaTraUnityActivity";
    protected UnityPlayerForActivityOrService mUnityPlayer;
    /**
     * Set by an onPause that was held back from Unity, and cleared by the matching onResume or
     * onStop. While it is true, onStart and onResume also skip their calls, so Unity never gets a
     * start or resume without the stop or pause before it.
     */
    private boolean skippedPauseForTransition;

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The extra goes through the subclass hook and is written back before the player is
        // constructed, so anything reading it during construction sees the rewritten value. A
        // missing extra arrives as null.
        String cmdLine = this.updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
        setContentView(mUnityPlayer.getFrameLayout());
        // The player's layout takes focus so that key events are dispatched to it.
        mUnityPlayer.getFrameLayout().requestFocus();

      logVersionInfo();
    }

    @Override
    public UnityPlayerForActivityOrService getUnityPlayerConnection() {
        return mUnityPlayer;
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When the player unloads, the task is sent to the background rather than the activity
        // being finished.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced first so later getIntent calls return the new one, and
        // then the player is told of it.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onStop() {
        super.onStop();
        // Unity is not stopped during a transition, and the flag is left as it is, so the
        // following onStart sees it and skips as well.
        if (NativeScreenOverlay.isTransitionActive()) {
            Log.i(TAG, "Skip Unity onStop during native screen transition.");
            return;
        }
        // The transition ended between pause and stop: Unity takes the pause it missed, and start
        // and resume reach it again.
        if (skippedPauseForTransition) {
            skippedPauseForTransition = false;
            mUnityPlayer.onPause();
        }
        mUnityPlayer.onStop();
    }

    // Resume Unity
    @Override
    protected void onStart() {
        super.onStart();
        // Skipped when the pause was held back, since Unity was never stopped, or when a
        // transition is still running. Example: pause and stop both inside a transition leave the
        // flag true, so this start is dropped too.
        if (!skippedPauseForTransition && !NativeScreenOverlay.isTransitionActive()) {
            mUnityPlayer.onStart();
        } else {
            Log.i(TAG, "Skip Unity onStart during native screen transition.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: a transition is active at pause, so the flag is set and Unity keeps running.
        // The next onResume then sees the flag and skips Unity's resume as well.
        if (NativeScreenOverlay.isTransitionActive()) {
            skippedPauseForTransition = true;
            Log.i(TAG, "Skip Unity onPause during native screen transition.");
            return;
        }
        skippedPauseForTransition = false;
        mUnityPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unity was not paused in this cycle, so resuming it would be unmatched. Clearing the flag
        // returns the next pause to normal handling.
        if (skippedPauseForTransition) {
            skippedPauseForTransition = false;
            Log.i(TAG, "Skip Unity onResume after native screen transition.");
            return;
        }
        mUnityPlayer.onResume();
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The older low-memory signal is treated as the most severe trim level.
        mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
    }

    // Trim Memory Unity
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the three running-app levels are forwarded. Background, UI-hidden and other levels
        // match no case and never reach Unity.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium);
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
                break;
        }
    }

    // Notify in case of configuration change Unity
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only focus loss is held back during a transition. Focus gain always reaches Unity.
        if (!hasFocus && NativeScreenOverlay.isTransitionActive()) {
            Log.i(TAG, "Skip Unity focus loss during native screen transition.");
            return;
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force event injection of multiple key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to the player. Every other action takes the usual
        // dispatch path, which can end in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.getFrameLayout().onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.getFrameLayout().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.getFrameLayout().onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.getFrameLayout().onGenericMotionEvent(event);
    }

    @Override
    public void requestPermissions(PermissionRequest request) {
        // Requests are queued in the player. The system's answer returns through
        // onRequestPermissionsResult, which hands it back to the player together with this
        // activity.
        mUnityPlayer.addPermissionRequest(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUnityPlayer.permissionResponse(this, requestCode, permissions, grantResults);
    }

    /**
     * Hook for subclasses; the default returns the command line unchanged, including null.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    /**
     * Set screen orientation
     * @param screenOrientation Screen Orientation
     *                          0 - Portrait
     *                          1 - Landscape
     *                          2 - AutoRotation
     */
    public void SetScreenOrientation(int screenOrientation) {
        Log.i(TAG, "SetScreenOrientation called with orientation: " + screenOrientation);
        try {
            // Codes other than 0, 1 and 2 match no case and leave the orientation as it was; only
            // the log line above records them.
            switch (screenOrientation) {
                case 0:  // Portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                    
                case 1:  // Landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                    
                case 2:  // AutoRotation
                    // Sensor mode rotates with the device in every orientation, even when the user
                    // has locked rotation.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a caller never receives the exception.
            Log.e(TAG, "SetScreenOrientation error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
  
  private void logVersionInfo() {
    try {
      // getLongVersionCode needs API level 28 or later. Any failure here, including an unknown
      // package name, is only logged.
      PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      Log.i(TAG, "name " + pInfo.versionName + ", code: " + pInfo.getLongVersionCode());
    } catch (Exception e) {
      Log.e(TAG, "logVersionInfo error: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
