/*
 * Robolectric tests of the native screen overlay: each test launches the Unity host activity,
 * calls NativeScreenOverlay.show, then starts the NativeTransitionActivity that show asked for and
 * hands it a recording canvas to see what it draws. Time is moved by idling the main looper, so
 * timed closes can be checked to the millisecond. The overlay's active flag is static and outlives
 * a test, so teardown hides any transition and destroys every transition activity a test started.
 */
package com.fentatra.nativeoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selvenix.fishinglegend3d.UnityHost;
import com.selvenix.fishinglegend3d.UnityHost.RecordingCanvas;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeScreenOverlayTest {
    private ActivityController<? extends Activity> unity;
    private String image;
    /**
     * Every transition controller a test starts, kept so teardown can destroy them all.
     */
    private final List<ActivityController<? extends Activity>> transitions = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        unity = UnityHost.launch();
        // show takes a file path, so the bundled test image is resolved from the test resources to
        // a path on disk.
        image = new File(getClass().getResource("/transition.png").toURI()).getPath();
    }

    @After
    public void endTransition() {
        // Hide comes before destroying the activities; when the transition is already over this
        // only logs that hide was ignored.
        NativeScreenOverlay.hide();
        transitions.forEach(ActivityController::destroy);
    }

    /** Starts the transition activity that show() asked for, as Android would. */
    private NativeTransitionActivity started() throws Exception {
        // Reads the intent that show recorded on the Unity activity, so it must follow show; with
        // no recorded intent, UnityHost.start fails on the null intent.
        ActivityController<? extends Activity> transition = UnityHost.startNext(unity.get());
        transitions.add(transition);
        return (NativeTransitionActivity) transition.get();
    }

    private static List<String> draw(NativeTransitionActivity transition, int width, int height) {
        RecordingCanvas canvas = new RecordingCanvas(width, height);
        // The transition draws in surfaceCreated; the returned list holds its translate, rotate
        // and drawBitmap calls in order.
        transition.surfaceCreated(UnityHost.surface(canvas));
        return canvas.calls;
    }

    private static void idle(long millis) {
        // Only tasks due within the given span run, so a delayed close fires only once enough time
        // has been idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showDrawsImageFillingSurfaceThenClosesAfterSixSeconds() throws Exception {
        NativeScreenOverlay.show(image, true);
        assertTrue(NativeScreenOverlay.isTransitionActive());
        NativeTransitionActivity transition = started();

        // On an 80x40 surface no turn is applied and the image rect matches the surface exactly.
        assertEquals(List.of("drawBitmap RectF(0.0, 0.0, 80.0, 40.0)"), draw(transition, 80, 40));
        // The close is due at 6000 ms: at 5999 the activity still runs, and one more millisecond
        // finishes it and clears the active flag.
        idle(5999);
        assertFalse(transition.isFinishing());
        idle(1);
        assertTrue(transition.isFinishing());
        assertFalse(NativeScreenOverlay.isTransitionActive());
    }

    @Test
    public void imageIsTurnedWhenItsOrientationDiffersFromTheSurface() throws Exception {
        NativeScreenOverlay.show(image);
        // On a 20x40 surface the canvas turns about its centre (10,20) by -90 degrees and draws
        // into a 40x20 rect centred there: left 10-20=-10, top 20-10=10, right 30, bottom 30,
        // which after the turn covers the surface; with the false flag the turn is +90.
        assertEquals(List.of("translate 10.0,20.0", "rotate -90.0", "translate -10.0,-20.0",
                "drawBitmap RectF(-10.0, 10.0, 30.0, 30.0)"), draw(started(), 20, 40));
        // Ends the first transition so the second show starts a fresh one.
        NativeScreenOverlay.hide();

        NativeScreenOverlay.show(image, false);
        assertEquals(List.of("translate 10.0,20.0", "rotate 90.0", "translate -10.0,-20.0",
                "drawBitmap RectF(-10.0, 10.0, 30.0, 30.0)"), draw(started(), 20, 40));
    }

    @Test
    public void missingImageDrawsNothingAndWaitsForHide() throws Exception {
        // As on a device, data that is no image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAnImage = File.createTempFile("transition", ".png");
        Files.writeString(notAnImage.toPath(), "not an image");
        // An empty path and a file of plain text both decode to no image.
        for (String path : new String[] {"", notAnImage.getPath()}) {
            NativeScreenOverlay.show(path);
            NativeTransitionActivity transition = started();
            assertEquals(List.of(), draw(transition, 20, 40));
            // With nothing drawn there is no timed close: after 7000 ms the activity is still open
            // and the transition still active.
            idle(7000);
            assertFalse(transition.isFinishing());
            assertTrue(NativeScreenOverlay.isTransitionActive());

            // Finishes the activity at once, without idling the looper.
            NativeScreenOverlay.hideOnUiThread();
            assertTrue(transition.isFinishing());
            assertFalse(NativeScreenOverlay.isTransitionActive());
        }
    }

    @Test
    public void hideWithoutTransitionAndShowWithoutActivityAreIgnored() {
        NativeScreenOverlay.hide();
        assertTrue(UnityHost.logs("NativeScreenOverlay").contains("hide ignored: transition is not active."));

        // With no current activity show has nothing to start from: no transition becomes active
        // and no activity is started.
        UnityPlayer.currentActivity = null;
        NativeScreenOverlay.show(image);
        assertFalse(NativeScreenOverlay.isTransitionActive());
        assertNull(shadowOf(unity.get()).getNextStartedActivity());
    }

    @Test
    public void hideBeforeTheActivityIsCreatedClosesItThere() throws Exception {
        // hide arrives before started() creates the activity, and the activity is already
        // finishing once created.
        NativeScreenOverlay.show(image);
        NativeScreenOverlay.hide();
        assertTrue(started().isFinishing());
    }

    @Test
    public void unityActivityIsHeldDuringTransitionAndForwardedAfter() throws Exception {
        NativeScreenOverlay.show(image);
        started();
        // Clears the start-up logs so only UnityPlayer calls made during and after the transition
        // count.
        ShadowLog.clear();
        // While the transition runs, pause, stop and focus loss reach UnityPlayer not at all, and
        // neither do the restart and resume that follow hide here.
        unity.pause().stop();
        unity.get().onWindowFocusChanged(false);
        NativeScreenOverlay.hide();
        unity.restart().resume();
        assertEquals(List.of(), UnityHost.logs("UnityPlayer"));

        // Later lifecycle and focus calls are forwarded again, in order.
        unity.pause().resume();
        unity.get().onWindowFocusChanged(false);
        assertEquals(List.of("onPause", "onResume", "windowFocusChanged false"), UnityHost.logs("UnityPlayer"));

        // The transition ends after the pause and before the stop.
        NativeScreenOverlay.show(image);
        started();
        ShadowLog.clear();
        // Here the transition ends after pause but before stop: the expected log still starts with
        // onPause, ahead of the stop, start and resume that follow hide.
        unity.pause();
        NativeScreenOverlay.hide();
        unity.stop().restart().resume();
        assertEquals(List.of("onPause", "onStop", "onStart", "onResume"), UnityHost.logs("UnityPlayer"));
    }
}
