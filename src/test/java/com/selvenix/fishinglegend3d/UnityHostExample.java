package com.selvenix.fishinglegend3d;

import com.fentatra.unityactivity.FentaTraUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host. This launches the launcher activity as Android
 * does, then makes the calls that the game's Unity scripts make. Run by the README's start
 * command; the log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        FentaTraUnityActivity activity = (FentaTraUnityActivity) UnityHost.launch().get();

        activity.SetScreenOrientation(1);
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
    }
}
