/*
 * Robolectric tests of app start: the activity named by the manifest's launcher intent is launched
 * through UnityHost, then checked for the Unity player's view, the calls it forwards to
 * UnityPlayer and the orientations it requests. Forwarded calls are read back, in order, from the
 * log tag "UnityPlayer".
 */
package com.selvenix.fishinglegend3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.fentatra.unityactivity.FentaTraUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<? extends Activity> controller;
    private FentaTraUnityActivity activity;

    @Before
    public void launch() throws Exception {
        controller = UnityHost.launch();
        // The cast holds because the launcher activity, CustomActivity, is a
        // FentaTraUnityActivity.
        activity = (FentaTraUnityActivity) controller.get();
    }

    @Test
    public void launcherStartsCustomActivityWithUnityPlayerShown() {
        assertEquals(CustomActivity.class.getName(), UnityHost.launcherIntent().getComponent().getClassName());
        assertSame(CustomActivity.class, activity.getClass());
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player's frame layout must be the first child of the content view.
        assertSame(activity.getUnityPlayerConnection().getFrameLayout(), content.getChildAt(0));
        // The activity logs its version name and code on start.
        assertTrue(UnityHost.logs("FentaTraUnityActivity").contains("name 1.0, code: 1"));
        assertTrue(UnityHost.logs("UnityPlayer").containsAll(List.of("onStart", "onResume")));
    }

    @Test
    public void hostCallsReachUnityPlayerOutsideTransition() {
        // Drops the start-up logs so the list below holds only the calls made here.
        ShadowLog.clear();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onWindowFocusChanged(false);
        controller.newIntent(new Intent("test"));
        controller.pause().stop().start().resume().destroy();
        // Trim levels are logged as words: moderate as Medium, low as High, critical as Critical;
        // destroy is logged last.
        assertEquals(List.of("onTrimMemory Medium", "onTrimMemory High", "onTrimMemory Critical",
                "windowFocusChanged false", "newIntent Intent { act=test }",
                "onPause", "onStop", "onStart", "onResume", "destroy"), UnityHost.logs("UnityPlayer"));
    }

    @Test
    public void setScreenOrientationTakesThreeValues() {
        // 0 and 3 both give portrait, 1 landscape and 2 sensor.
        activity.SetScreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.SetScreenOrientation(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.SetScreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.SetScreenOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
