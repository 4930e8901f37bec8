/*
 * Shows one image file across the whole screen on a transparent, top-most SurfaceView, then closes
 * itself. onCreate prepares an immersive borderless window, reads the path and orientation extras
 * and decodes the bitmap. Surface creation, surface changes and regained focus each redraw the
 * bitmap. The first draw that paints the bitmap starts a timer on the main-thread handler. The
 * activity ends through that timer or through static close(), which reaches the live instance
 * through s_instance. m_closeRequested lets only the first of these run finish and endTransition.
 */
package com.fentatra.nativeoverlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class NativeTransitionActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "NativeTransitionActivity";

    // 首次绘制后自动关闭前的等待时间。
    private static final long AUTO_CLOSE_DELAY_MS = 6000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the dying instance,
     * so an older instance's destroy leaves a newer one's handle in place.
     */
    private static NativeTransitionActivity s_instance;

    /**
     * Bound to the main looper, so the auto-close runnable runs on the UI thread; a null token
     * removes every pending callback at once.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    private FrameLayout m_rootView;
    private SurfaceView m_surfaceView;
    private Bitmap m_bitmap;

    private boolean m_targetLandscape = true;
    private boolean m_autoCloseScheduled = false;
    /**
     * Set once, by closeInternal or by the timer; afterwards further close requests do nothing and
     * onDestroy knows the flag was already cleared.
     */
    private boolean m_closeRequested = false;
    /**
     * Stays 0 until a draw reaches the bitmap; if none was decoded it never changes, no timer
     * starts, and only close() ends the activity.
     */
    private long m_firstDrawTimeMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate.");

        s_instance = this;
        // A hide() that came before this first onCreate found no instance and only cleared the
        // flag, so the activity closes at once.
        if (savedInstanceState == null && !NativeScreenOverlay.isTransitionActive()) {
            closeInternal();
            return;
        }

        // 透明全屏窗口，铺满刘海区域，隐藏系统栏。
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Android 9+ 才有刘海模式设置，按版本判断。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int uiFlags =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(uiFlags);

        String imagePath = getIntent().getStringExtra("imagePath");
        m_targetLandscape = getIntent().getBooleanExtra("targetLandscape", true);
        Log.i(TAG, "imagePath: " + imagePath);
        Log.i(TAG, "targetLandscape: " + m_targetLandscape);

        // 透明 FrameLayout 中放一个置顶的透明 SurfaceView，不接收点击和焦点。
        m_rootView = new FrameLayout(this);
        m_rootView.setBackgroundColor(Color.TRANSPARENT);
        m_rootView.setClickable(false);
        m_rootView.setFocusable(false);

        m_surfaceView = new SurfaceView(this);
        m_surfaceView.setBackgroundColor(Color.TRANSPARENT);
        m_surfaceView.setZOrderOnTop(true);
        m_surfaceView.setZOrderMediaOverlay(true);
        // A translucent pixel format lets the pixels cleared in drawOverlay show what lies beneath
        // this window.
        m_surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        m_surfaceView.getHolder().addCallback(this);
        m_surfaceView.setClickable(false);
        m_surfaceView.setFocusable(false);

        m_bitmap = null;
        if (imagePath != null && imagePath.length() > 0) {
            // decodeFile yields null for a missing or undecodable file; every draw then posts only
            // a cleared, transparent frame.
            m_bitmap = BitmapFactory.decodeFile(imagePath);
        }
        Log.i(TAG, "decode bitmap: " + (m_bitmap != null ? (m_bitmap.getWidth() + "x" + m_bitmap.getHeight()) : "null"));

        m_rootView.addView(
            m_surfaceView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(m_rootView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        overridePendingTransition(0, 0);

        Log.i(TAG, "content view set.");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated.");
        // Drawing on creation and again on each size or format change keeps the image fitted to
        // the current surface.
        drawOverlay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged: " + width + "x" + height + ", format: " + format);
        drawOverlay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed.");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged: " + hasFocus);

        // 重新获得焦点时再画一帧。
        if (hasFocus && m_surfaceView != null) {
            drawOverlay(m_surfaceView.getHolder());
        }
    }

    /**
     * Callable from any thread, since the close itself runs on the UI thread. With no live
     * instance it only clears the transition flag, and an instance still starting closes in
     * onCreate.
     */
    public static void close() {
        NativeTransitionActivity instance = s_instance;
        if (instance == null) {
            NativeScreenOverlay.endTransition();
            return;
        }

        // The field is read again inside the runnable because the captured instance may be
        // destroyed, and s_instance cleared, before the posted code runs.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_instance != null) {
                    s_instance.closeInternal();
                }
            }
        });
    }

    void closeInternal() {
        Log.i(TAG, "closeInternal.");

        if (m_closeRequested) {
            return;
        }
        m_closeRequested = true;
        // Dropping the pending auto-close stops the timer from firing after an explicit close.
        m_handler.removeCallbacksAndMessages(null);

        closeNow();
    }

    private void closeNow() {
        Log.i(TAG, "closeNow.");
        finish();
        // Called after finish so the exit animation is suppressed as well.
        overridePendingTransition(0, 0);
        // The flag is cleared now rather than in onDestroy, so a hide arriving in between is
        // ignored.
        NativeScreenOverlay.endTransition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy.");

        if (m_surfaceView != null) {
            m_surfaceView.getHolder().removeCallback(this);
            m_surfaceView = null;
        }
        if (m_rootView != null) {
            m_rootView.removeAllViews();
            m_rootView = null;
        }

        if (m_bitmap != null && !m_bitmap.isRecycled()) {
            m_bitmap.recycle();
            m_bitmap = null;
        }

        if (s_instance == this) {
            s_instance = null;
        }

        m_handler.removeCallbacksAndMessages(null);
        // Also ends the transition when the system destroys the activity without close(). After a
        // close it was ended already, and a newer show() may have set it again.
        if (!m_closeRequested) {
            NativeScreenOverlay.endTransition();
        }
    }

    private void drawOverlay(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }

        Canvas canvas = null;
        try {
            // lockCanvas returns null when the surface is not ready for drawing.
            canvas = holder.lockCanvas();
            if (canvas == null) {
                Log.w(TAG, "drawOverlay skipped: canvas is null.");
                return;
            }

            // 先清成透明再绘制。
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // This return still runs the finally block, which posts the cleared frame, leaving a
            // fully transparent surface.
            if (m_bitmap == null || m_bitmap.isRecycled()) {
                Log.w(TAG, "drawOverlay skipped: bitmap is null or recycled.");
                return;
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            // 图片方向与 Canvas 方向不一致时旋转后铺满。
            drawBitmapToCanvas(canvas, paint, dst);

            if (m_firstDrawTimeMs <= 0) {
                m_firstDrawTimeMs = System.currentTimeMillis();
                scheduleAutoClose();
            }

            Log.i(TAG, "drawOverlay: canvas=" + canvas.getWidth() + "x" + canvas.getHeight() + ", dst=" + dst);
        } catch (Exception e) {
            Log.e(TAG, "drawOverlay failed: " + e.getMessage(), e);
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawBitmapToCanvas(Canvas canvas, Paint paint, RectF dst) {
        int bitmapWidth = m_bitmap.getWidth();
        int bitmapHeight = m_bitmap.getHeight();

        // Using >= makes a square bitmap or canvas count as landscape, so a square image on a
        // landscape screen is drawn unrotated.
        boolean bitmapIsLandscape = bitmapWidth >= bitmapHeight;
        boolean canvasIsLandscape = canvas.getWidth() >= canvas.getHeight();
        // Example: a 1920x1080 bitmap on a 1080x2400 canvas gives landscape against portrait, so
        // the image is turned a quarter turn; matching orientations stretch it straight onto dst.
        boolean skipRotate = bitmapIsLandscape == canvasIsLandscape;

        if (!skipRotate) {
            int saveCount = canvas.save();
            // Canvas.rotate takes clockwise degrees, so a landscape target turns the canvas
            // counterclockwise and a portrait target clockwise, both about the screen centre.
            if (m_targetLandscape) {
                canvas.rotate(-90f, dst.centerX(), dst.centerY());
            } else {
                canvas.rotate(90f, dst.centerX(), dst.centerY());
            }

            RectF rotatedDst = getRotatedFillRect(dst);
            canvas.drawBitmap(m_bitmap, null, rotatedDst, paint);
            // Restoring to the saved count undoes the rotation before the canvas is posted.
            canvas.restoreToCount(saveCount);
            return;
        }

        canvas.drawBitmap(m_bitmap, null, dst, paint);
    }

    private static RectF getRotatedFillRect(RectF dst) {
        // 旋转 90 度后，原始 bitmap 的宽高会和屏幕方向反过来；绘制前先把目标矩形互换，保证旋转后刚好铺满。
        float width = dst.width();
        float height = dst.height();
        // Example: dst 0,0,1080,2400 has centre 540,1200, so left = 540 - 1200 = -660 and top =
        // 1200 - 540 = 660, giving -660,660,1740,1740, a 2400x1080 rect that covers the whole
        // screen once rotated 90 degrees about that centre.
        float left = dst.centerX() - height * 0.5f;
        float top = dst.centerY() - width * 0.5f;
        return new RectF(left, top, left + height, top + width);
    }

    private void scheduleAutoClose() {
        if (m_autoCloseScheduled) {
            return;
        }

        m_autoCloseScheduled = true;

        // 从第一次绘制成功后开始计时，到时自动关闭；显式 close 时由 closeInternal 移除。
        Log.i(TAG, "schedule auto close: " + AUTO_CLOSE_DELAY_MS + "ms.");

        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Explicit closes remove this runnable, but the check keeps finish and
                // endTransition from running a second time if it still fires.
                if (m_closeRequested) {
                    return;
                }
                Log.i(TAG, "auto close.");
                // Setting the flag first makes later close() calls and onDestroy skip their own
                // endTransition.
                m_closeRequested = true;
                closeNow();
            }
        }, AUTO_CLOSE_DELAY_MS);
    }
}
