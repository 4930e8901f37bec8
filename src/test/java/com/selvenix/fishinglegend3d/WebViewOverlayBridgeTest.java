/*
 * Robolectric tests of the close button drawn over a web view: showCloseButton adds a FrameLayout
 * overlay as the decor view's last child, holding a touch area whose first child is the ImageView
 * button and whose second is an "X" label, and the helpers reach them by those positions. A click
 * sends a JSON close event to the Unity object and method given to show, seen in the "UnityPlayer"
 * log. Teardown destroys the button so each test starts without an overlay, and every entry point
 * needs UnityPlayer.currentActivity.
 */
package com.selvenix.fishinglegend3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebViewOverlayBridgeTest {
    private Activity activity;
    private ViewGroup decor;

    @Before
    public void launch() throws Exception {
        activity = UnityHost.launch().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @After
    public void destroy() {
        WebViewOverlayBridge.destroyCloseButton();
    }

    private FrameLayout overlay() {
        // Valid only after showCloseButton has added the overlay as the decor's last child.
        return (FrameLayout) decor.getChildAt(decor.getChildCount() - 1);
    }

    private FrameLayout touchArea() {
        return (FrameLayout) overlay().getChildAt(0);
    }

    private ImageView button() {
        return (ImageView) touchArea().getChildAt(0);
    }

    private static List<String> unityMessages() {
        // Keeps only UnitySendMessage lines, so other UnityPlayer logs do not count.
        return UnityHost.logs("UnityPlayer").stream().filter(m -> m.startsWith("UnitySendMessage"))
                .collect(Collectors.toList());
    }

    /**
     * Checks that the touch area is square, its top and right margins (the button sits at the top
     * right), and the button's width.
     */
    private static void assertPlaced(FrameLayout touchArea, int touchSize, int buttonSize, int top, int right) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) touchArea.getLayoutParams();
        assertEquals(List.of(touchSize, touchSize, top, right),
                List.of(params.width, params.height, params.topMargin, params.rightMargin));
        assertEquals(buttonSize, touchArea.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void closeButtonShowsAtTopRightAndItsClickReachesUnity() {
        WebViewOverlayBridge.showCloseButton("WebView", "OnClose", 10f, 20f, 50f);

        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals("X", ((TextView) touchArea().getChildAt(1)).getText().toString());
        // The arguments 10, 20 and 50 appear unchanged as top margin, right margin and size of
        // both touch area and button.
        assertPlaced(touchArea(), 50, 50, 10, 20);
        button().performClick();
        assertEquals(List.of("UnitySendMessage WebView.OnClose: {\"event\":\"close_clicked\"}"), unityMessages());
    }

    @Test
    public void updateResizesAndKeepsAHiddenButtonHidden() {
        WebViewOverlayBridge.showCloseButton("WebView", "OnClose", 10f, 20f, 50f);
        WebViewOverlayBridge.updateCloseButtonLayout(5f, 6f, 30f);
        // A size of 30 gives a 30 button but a 48 touch area, while 60 below gives 60 for both, so
        // the touch area does not shrink below 48.
        assertPlaced(touchArea(), 48, 30, 5, 6);
        assertEquals(View.VISIBLE, overlay().getVisibility());

        WebViewOverlayBridge.hideCloseButton();
        assertEquals(View.GONE, overlay().getVisibility());
        // Layout changes apply while hidden, and bringToFront does not make the overlay visible
        // again.
        WebViewOverlayBridge.updateCloseButtonLayout(5f, 6f, 60f);
        WebViewOverlayBridge.bringToFront();
        assertPlaced(touchArea(), 60, 60, 5, 6);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void destroyDetachesAndDropsTheTargetUntilShownAgain() {
        WebViewOverlayBridge.showCloseButton("WebView", "OnClose", 10f, 20f, 50f);
        FrameLayout oldOverlay = overlay();
        ImageView oldButton = button();

        WebViewOverlayBridge.destroyCloseButton();
        // Destroy detaches the overlay and drops the Unity target, so a click on the old button
        // sends nothing.
        assertNull(oldOverlay.getParent());
        oldButton.performClick();
        assertEquals(List.of(), unityMessages());

        WebViewOverlayBridge.showCloseButton("WebView", "OnClose", 10f, 20f, 50f);
        // Showing again builds a new overlay and attaches it to the same decor view.
        assertNotSame(oldOverlay, overlay());
        assertSame(decor, overlay().getParent());
        button().performClick();
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void entryPointsDoNothingWithoutActivity() {
        UnityPlayer.currentActivity = null;
        int children = decor.getChildCount();
        WebViewOverlayBridge.showCloseButton("WebView", "OnClose", 10f, 20f, 50f);
        WebViewOverlayBridge.updateCloseButtonLayout(5f, 6f, 30f);
        WebViewOverlayBridge.hideCloseButton();
        WebViewOverlayBridge.bringToFront();
        WebViewOverlayBridge.destroyCloseButton();
        assertEquals(children, decor.getChildCount());
        // Each of the five calls logs one failure ending in "failed: currentActivity is null." and
        // adds no view.
        assertEquals(5, UnityHost.logs("WebViewOverlayBridge").stream()
                .filter(m -> m.endsWith("failed: currentActivity is null.")).count());
    }
}
