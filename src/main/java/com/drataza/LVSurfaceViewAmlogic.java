/*
 * Places a hardware video layer over this view's screen area by passing rectangles, a screen mode
 * and a black-screen policy to native calls; nothing is drawn from Java. When the surface is
 * created it saves the native black-screen policy, covers the whole view and sets policy 1; when
 * the surface is destroyed it sets screen mode 0 and restores the saved policy. changeDisplayMode
 * recomputes the rectangle from the view bounds, the video size widened by the pixel aspect ratio,
 * and a mode: 0 fits the whole video inside, 1 stretches, 2 fills and overflows, and any other
 * mode covers the full view. The bounds fields are shared state, refreshed by
 * updateSurfaceCoordinates before each calculation.
 */
package com.drataza;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LVSurfaceViewAmlogic extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "LVSurfaceViewAmlogic";

    private boolean surfaceReady = true;

    /**
     * The view's rectangle in absolute screen pixels, rewritten by updateSurfaceCoordinates and
     * used as the target area by every placement.
     */
    private int mTop = 0;
    private int mLeft = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Last accepted mode; a negative mode passed to changeDisplayMode keeps this value.
     */
    private int mDisplayMode = 0;
    /**
     * Horizontal scale applied to the video width, where 1.0 means square pixels.
     */
    private float mVideoPixelAspectRatio = 1.0f;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Native policy read in surfaceCreated and written back in surfaceDestroyed.
     */
    int mBlackScreenPolicy = 0;

    public static void resetDisplay() {
    }

    public static void releaseDisplay() {
    }

    private native void _set_black_screen_policy(int policy);
    private native int _get_black_screen_policy();
    private native void _set_screen_mode(int mode);
    private native void _set_virtual_position(int left, int top, int width, int height);

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setDefaultDisplayMode();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Read before setDefaultDisplayMode overwrites the policy with 1, so the prior value can
        // be restored on teardown.
        mBlackScreenPolicy = _get_black_screen_policy();
        setDefaultDisplayMode();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        _set_screen_mode(0);
        _set_black_screen_policy(mBlackScreenPolicy);
    }

    /**
     * Covers the whole view, same as mode 1, and also forces policy 1.
     */
    private void setDefaultDisplayMode() {
        updateSurfaceCoordinates();
        _set_virtual_position(mLeft, mTop, mWidth, mHeight);
        _set_black_screen_policy(1 /*policy*/);
    }

    public LVSurfaceViewAmlogic(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Takes effect only at the next changeDisplayMode call.
     */
    protected final void setVideoPixelAspectRatio(float ratio) {
        mVideoPixelAspectRatio = ratio;
    }

    /**
     * Adds the drawing rect to the on-screen location; e.g. rect (0,0,800,450) at location
     * (100,50) gives left 100, top 50, width 800, height 450.
     */
    private void updateSurfaceCoordinates() {
        final Rect rect = new Rect();
        getDrawingRect(rect);

        int[] location = new int[2];
        getLocationOnScreen(location);

        mLeft = rect.left + location[0];
        mTop = rect.top + location[1];
        mWidth = rect.width();
        mHeight = rect.height();
    }

    public final void changeDisplayMode(int displayMode, int videoWidth, int videoHeight) {
        // Runs before the size check, so invalid sizes still reset the mode without setting a new
        // rectangle.
        _set_screen_mode(0 /*mode*/);
        updateSurfaceCoordinates();

        // Returning here also keeps a zero denominator out of the divisions below.
        if ((videoWidth <= 0) || (videoHeight <= 0))
            return;

        if (displayMode >= 0)
            mDisplayMode = displayMode;

        // Truncated to int; e.g. 720 * 1.5 gives 1080.
        mVideoWidth = (int)(videoWidth * mVideoPixelAspectRatio);
        mVideoHeight = videoHeight;

        switch (mDisplayMode) {

            case 0: /* fit to window */ {
                int newLeft;
                int newTop;
                int newWidth;
                int newHeight;

                // Compares aspect ratios by cross-multiplying, true when the view is wider than
                // the video; e.g. view 800x450 and video 640x480 give 384000 > 288000, so width =
                // 450*640/480 = 600, centred 100 px right of mLeft.
                if ((mWidth * mVideoHeight) > (mVideoWidth * mHeight)) {
                    newWidth = (mHeight * mVideoWidth) / mVideoHeight;
                    newHeight = mHeight;
                    newLeft = mLeft + (mWidth - newWidth)/2;
                    newTop = mTop;
                    _set_virtual_position(newLeft, newTop, newWidth, newHeight);
                } else {
                    // View no wider than the video: keep full width and centre vertically with
                    // bars above and below.
                    newWidth = mWidth;
                    newHeight = (mWidth * mVideoHeight) / mVideoWidth;
                    newLeft = mLeft;
                    newTop = mTop + (mHeight - newHeight)/2;
                    _set_virtual_position(newLeft, newTop, newWidth, newHeight);
                }
            }
            break;

            case 1: /* stretch to window */ {
                _set_virtual_position(mLeft, mTop, mWidth, mHeight);
            }
            break;

            case 2: /* best fit to window */ {
                int displayLeft, displayTop, displayWidth, displayHeight;

                // Same wider-view test, but the video is scaled to the view width; with view
                // 800x450 and video 640x480, height = 600 and the top moves 75 px above mTop,
                // cropping equally on both sides.
                if ((mWidth * mVideoHeight) > (mVideoWidth * mHeight)) {
                    /* horizontal view */
                    int  height = mWidth * mVideoHeight / mVideoWidth;
                    displayLeft = mLeft;
                    displayTop = mTop - (height-mHeight)/2;
                    displayWidth = mWidth;
                    displayHeight = height;
                    _set_virtual_position(displayLeft, displayTop, displayWidth, displayHeight);
                } else {
                    /* vertical view */
                    int width = mHeight * mVideoWidth / mVideoHeight;
                    // Scaled to the view height; the excess width is split so the left edge moves
                    // left by half of it.
                    displayLeft = mLeft - (width-mWidth)/2;
                    displayTop = mTop;
                    displayWidth = width;
                    displayHeight = mHeight;
                    _set_virtual_position(displayLeft, displayTop, displayWidth, displayHeight);
                }
            }
            break;

            default:
                // An unknown mode stays in mDisplayMode, so later calls with a negative mode fall
                // here again.
                setDefaultDisplayMode();
        }
    }
}
