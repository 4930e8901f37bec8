/*
 * Draws a native close button over the current Unity activity and reports taps on it back to a
 * Unity GameObject. The public static methods may be called from any thread. Each one reads
 * UnityPlayer.currentActivity and returns with an error log if it is null; otherwise it posts its
 * work to the UI thread, where all the shared static state is read and written. showCloseButton
 * stores the callback and layout, builds the views on first use, attaches them and shows them.
 * hideCloseButton only hides the views, while destroyCloseButton detaches them and clears the
 * callback, so the next show rebuilds everything.
 */
package com.selvenix.fishinglegend3d;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public final class WebViewOverlayBridge {
    private static final String TAG = "WebViewOverlayBridge";

    /**
     * A full-window layer added to the activity's root. It holds touchContainer, which holds
     * closeButton with closeLabel drawn above it.
     */
    private static FrameLayout overlayContainer;
    private static FrameLayout touchContainer;
    private static ImageView closeButton;
    private static TextView closeLabel;

    /**
     * Target of the click message. It is null until showCloseButton runs and again after
     * destroyCloseButton; a click while it is null is logged and sends nothing.
     */
    private static String callbackGameObject;
    private static String callbackMethod;
    /**
     * Kept between calls so that updateCloseButtonLayout and any rebuild reuse the last values.
     * These defaults apply until a caller supplies its own.
     */
    private static float marginTopDp = 10f;
    private static float marginRightDp = 10f;
    private static float buttonSizeDp = 44f;
    /**
     * The last requested visibility. updateCloseButtonLayout shows the overlay only when this is
     * true, so changing the layout never reveals a hidden button.
     */
    private static boolean visible;

    private WebViewOverlayBridge() {
    }

    public static void showCloseButton(
        final String gameObjectName,
        final String methodName,
        final float topMarginDp,
        final float rightMarginDp,
        final float sizeDp) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "showCloseButton failed: currentActivity is null.");
            return;
        }

        // State is written inside the runnable rather than on the caller's thread, so every access
        // to the statics, including the click handler's, happens on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackGameObject = gameObjectName;
                callbackMethod = methodName;
                marginTopDp = topMarginDp;
                marginRightDp = rightMarginDp;
                buttonSizeDp = sizeDp;
                visible = true;

                // The views must exist and be attached before applyLayout sets their params. The
                // container starts GONE in ensureViews and is made visible only after layout.
                ensureViews(activity);
                applyLayout(activity);
                overlayContainer.setVisibility(View.VISIBLE);
                bringToFrontInternal();
                Log.d(TAG, "showCloseButton success.");
            }
        });
    }

    public static void updateCloseButtonLayout(
        final float topMarginDp,
        final float rightMarginDp,
        final float sizeDp) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "updateCloseButtonLayout failed: currentActivity is null.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                marginTopDp = topMarginDp;
                marginRightDp = rightMarginDp;
                buttonSizeDp = sizeDp;

                // A layout update before any show, or after destroy, builds and attaches the views
                // but leaves them GONE because visible is false.
                if (overlayContainer == null || touchContainer == null) {
                    ensureViews(activity);
                }
                applyLayout(activity);
                if (visible) {
                    overlayContainer.setVisibility(View.VISIBLE);
                    bringToFrontInternal();
                }
                Log.d(TAG, "updateCloseButtonLayout success.");
            }
        });
    }

    public static void hideCloseButton() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "hideCloseButton failed: currentActivity is null.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                visible = false;
                if (overlayContainer != null) {
                    // Hiding keeps the views and the callback, so a later show or layout update
                    // reuses them.
                    overlayContainer.setVisibility(View.GONE);
                }
                Log.d(TAG, "hideCloseButton success.");
            }
        });
    }

    public static void destroyCloseButton() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "destroyCloseButton failed: currentActivity is null.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                visible = false;
                callbackGameObject = null;
                callbackMethod = null;

                if (overlayContainer != null) {
                    // Removing the container drops the whole subtree from the window. Nulling the
                    // references below then makes ensureViews build fresh views on the next show.
                    android.view.ViewParent parentView = overlayContainer.getParent();
                    if (parentView instanceof ViewGroup) {
                        ((ViewGroup) parentView).removeView(overlayContainer);
                    }
                }

                overlayContainer = null;
                touchContainer = null;
                closeButton = null;
                Log.d(TAG, "destroyCloseButton success.");
            }
        });
    }

    public static void bringToFront() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "bringToFront failed: currentActivity is null.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needed after other views are added to the same root, since they are drawn above
                // earlier children.
                bringToFrontInternal();
                Log.d(TAG, "bringToFront success.");
            }
        });
    }

    private static void ensureViews(Activity activity) {
        // If any one of the three views is missing, all of them are rebuilt together so the tree
        // stays consistent.
        if (overlayContainer == null || touchContainer == null || closeButton == null) {
            overlayContainer = new FrameLayout(activity);
            // Neither container is clickable, so taps outside the button are not consumed and
            // reach the Unity view underneath.
            overlayContainer.setClickable(false);
            overlayContainer.setFocusable(false);
            overlayContainer.setVisibility(View.GONE);

            touchContainer = new FrameLayout(activity);
            touchContainer.setClickable(false);
            touchContainer.setFocusable(false);

            closeButton = new ImageView(activity);
            closeButton.setClickable(true);
            closeButton.setFocusable(true);
            closeButton.setScaleType(ImageView.ScaleType.CENTER);
            // ScaleType CENTER draws the oval at its own size, centred, without scaling it to
            // buttonSizeDp.
            closeButton.setImageDrawable(createCloseDrawable(activity));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyUnityCloseClicked();
                }
            });

            closeLabel = new TextView(activity);
            closeLabel.setText("X");
            closeLabel.setTextColor(Color.WHITE);
            closeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            closeLabel.setTypeface(closeLabel.getTypeface(), android.graphics.Typeface.BOLD);
            closeLabel.setGravity(Gravity.CENTER);
            // The label sits above the button but takes no touches, so a tap on the X falls
            // through to closeButton's listener.
            closeLabel.setClickable(false);
            closeLabel.setFocusable(false);

            overlayContainer.setBackgroundColor(Color.TRANSPARENT);
            touchContainer.addView(closeButton);
            if (closeLabel != null) {
                touchContainer.addView(closeLabel);
            }
            overlayContainer.addView(touchContainer);
        }

        // This runs even when the views already exist, so a call made under a different activity
        // moves the overlay into that activity's window.
        attachIfNeeded(activity);
    }

    private static void attachIfNeeded(Activity activity) {
        if (overlayContainer == null) {
            return;
        }

        // The decor view is preferred so the overlay spans the whole window; the content view is
        // the fallback.
        View activityDecorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        ViewGroup root = activityDecorView instanceof ViewGroup ? (ViewGroup) activityDecorView : null;
        if (root == null) {
            root = activity.findViewById(android.R.id.content);
        }
        if (root == null) {
            Log.e(TAG, "attachIfNeeded failed: root view is null.");
            return;
        }

        android.view.ViewParent currentParent = overlayContainer.getParent();
        // If the container is already a child of this root, nothing is done, which keeps repeated
        // calls from adding it twice.
        if (currentParent == root) {
            return;
        }

        // A view can have only one parent, so the container is detached from any earlier root
        // first.
        if (currentParent instanceof ViewGroup) {
            ((ViewGroup) currentParent).removeView(overlayContainer);
        }

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(overlayContainer, containerParams);
        Log.d(TAG, "attachIfNeeded root=" + root.getClass().getName() + ", childCount=" + root.getChildCount());
    }

    private static void applyLayout(Activity activity) {
        if (overlayContainer == null || touchContainer == null || closeButton == null) {
            return;
        }

        // Worked example at density 2.0 with a 48px top inset and no right inset: sizePx 88,
        // touchSizePx max(88, 96) = 96, topMarginPx 48 + 20 = 68 and rightMarginPx 0 + 20 = 20.
        int topInsetPx = getTopInsetPx(activity);
        int rightInsetPx = getRightInsetPx(activity);
        int sizePx = dpToPx(activity, buttonSizeDp);
        // Keep the touch area at least 48dp even for smaller buttons
        int touchSizePx = Math.max(sizePx, dpToPx(activity, 48f));
        int topMarginPx = topInsetPx + dpToPx(activity, marginTopDp);
        int rightMarginPx = rightInsetPx + dpToPx(activity, marginRightDp);

        // The touch area is anchored to the top-end corner by its margins, with the button and
        // label centred inside it. A button smaller than 48dp therefore gets an invisible tap
        // border.
        FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(
            touchSizePx,
            touchSizePx,
            Gravity.TOP | Gravity.END);
        touchParams.topMargin = topMarginPx;
        touchParams.rightMargin = rightMarginPx;
        touchContainer.setLayoutParams(touchParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
            sizePx,
            sizePx,
            Gravity.CENTER);
        closeButton.setLayoutParams(buttonParams);
        if (closeLabel != null) {
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                sizePx,
                sizePx,
                Gravity.CENTER);
            closeLabel.setLayoutParams(labelParams);
        }

        Log.d(TAG, "applyLayout topInsetPx=" + topInsetPx
            + ", rightInsetPx=" + rightInsetPx
            + ", topMarginPx=" + topMarginPx
            + ", rightMarginPx=" + rightMarginPx
            + ", buttonSizePx=" + sizePx
            + ", touchSizePx=" + touchSizePx);
    }

    private static void bringToFrontInternal() {
        if (overlayContainer == null) {
            return;
        }

        // bringToFront only reorders a view among its own siblings, so each level is raised in
        // turn. The invalidate and requestLayout calls then redraw with the new order.
        overlayContainer.bringToFront();
        if (touchContainer != null) {
            touchContainer.bringToFront();
        }
        if (closeButton != null) {
            closeButton.bringToFront();
        }
        if (closeLabel != null) {
            closeLabel.bringToFront();
        }
        View parent = (View) overlayContainer.getParent();
        if (parent != null) {
            parent.invalidate();
        }
        overlayContainer.invalidate();
        overlayContainer.requestLayout();
    }

    private static void notifyUnityCloseClicked() {
        Log.d(TAG, "notifyUnityCloseClicked");
        if (callbackGameObject == null || callbackMethod == null) {
            Log.e(TAG, "notifyUnityCloseClicked skipped: callback target is null.");
            return;
        }
        // The payload is fixed, so the receiving method gets the same JSON string on every tap.
        UnityPlayer.UnitySendMessage(callbackGameObject, callbackMethod, "{\"event\":\"close_clicked\"}");
    }

    private static int getTopInsetPx(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            // The insets are null while the decor view is not attached. In that case the
            // status-bar height resource is used, and 0 if that resource is absent.
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                return insets.getSystemWindowInsetTop();
            }
        }

        int statusBarHeightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            return activity.getResources().getDimensionPixelSize(statusBarHeightId);
        }
        return 0;
    }

    private static int getRightInsetPx(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                return insets.getSystemWindowInsetRight();
            }
        }
        // Unlike the top inset, this has no resource fallback, so without attached insets the
        // right offset is 0.
        return 0;
    }

    private static int dpToPx(Activity activity, float dp) {
        // Rounded to the nearest pixel: for example, 1.5dp at density 2.625 is 3.9375, which gives
        // 4.
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            activity.getResources().getDisplayMetrics()));
    }

    private static GradientDrawable createCloseDrawable(Activity activity) {
        // The drawable's own size is fixed at 44dp whatever buttonSizeDp is; the oval has a fill
        // and a 1.5dp outline.
        int sizePx = dpToPx(activity, 44f);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize(sizePx, sizePx);
        drawable.setColor(Color.parseColor("#B3000000"));
        drawable.setStroke(dpToPx(activity, 1.5f), Color.parseColor("#66FFFFFF"));
        return drawable;
    }
}
