// Stands in for Unity's engine: the player that an activity hosts. It renders nothing; each call
// that reaches it is logged, so that a run shows what the engine would get.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Arrays;

public class UnityPlayerForActivityOrService {
    private static final String TAG = "UnityPlayer";

    public enum MemoryUsage { Medium, High, Critical }

    private final FrameLayout frameLayout;

    /**
     * lifecycleEvents is dropped, so onUnityPlayerUnloaded and onUnityPlayerQuitted are never
     * called, whereas Unity calls them when its player unloads or quits.
     */
    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        if (context instanceof Activity) {
            UnityPlayer.currentActivity = (Activity) context;
        }
        // The engine's own view takes the key and motion events that the activity hands on.
        frameLayout = new FrameLayout(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return injectEvent(event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return injectEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return injectEvent(event);
            }

            @Override
            public boolean onGenericMotionEvent(MotionEvent event) {
                return injectEvent(event);
            }
        };
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);
        Log.i(TAG, "created for " + context.getClass().getName());
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent " + intent);
    }

    public void onTrimMemory(MemoryUsage usage) {
        Log.i(TAG, "onTrimMemory " + usage);
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /**
     * Each event is only logged and reported as handled with true, so no input reaches any game
     * logic in a run.
     */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }

    public void addPermissionRequest(PermissionRequest request) {
        Log.i(TAG, "addPermissionRequest " + request);
    }

    public void permissionResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "permissionResponse " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
