package com.drataza;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * GL Renderer for the LVSurfaceView
 *
 *
 */
public class LVRenderer implements GLSurfaceView.Renderer {

	private static String logTag = "LVRenderer";
	private Object pendingSurface = null;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	/* Native interface to C */
	private final int mNativeRenderer = 0;

	private final int mNativeHDSettings = 0;

	private final int mNativeJniInterfaceCtx = 0;

    /**
     * Keeps nativeInit from running more than once per renderer instance.
     */
    private boolean initialized = false;

	native void nativeInit();
	native void nativeFinish();
	native void nativeFlushBuffers();

	// Width and height of the current surface
	native int nativeChangeSurface(int width, int height);

	native int nativeDraw();

    public LVRenderer()
	{
		super();
	}

	/**
	 * GL Renderer -- called after creating the GL Surface
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig unused) {
	}

	/**
	 * GL Renderer -- called after changing rendering dimensions
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		surfaceWidth = w;
		surfaceHeight = h;
		// The size is stored before the native side is told about the new surface. The native
		// return value is ignored.
		nativeChangeSurface(w, h);
	}

	/**
	 * GL Renderer -- called to draw a frame.
	 */
	public void onDrawFrame(GL10 gl) {
		// The native return value is ignored, so a failed draw still ends the frame normally.
		nativeDraw();
	}

	// Initializes the native renderer once
	final void ensureInitialized()
	{
		// No locking is used, so this must be called from one thread only, or nativeInit could run
		// twice.
		if (!initialized)
		{
			nativeInit();
			initialized = true;
		}
	}
}
