/*
 * Hosts LVRenderer in a translucent GLSurfaceView whose EGL setup asks for an OpenGL ES 2 context
 * with exact 8-bit RGBA colour. The context factory records whether the last context was
 * destroyed, and surfaceDestroyed branches on that flag: with the context gone it only flushes
 * native buffers; otherwise it notifies the listener, runs nativeFinish on the GL thread, waits up
 * to two seconds and drops the renderer. After that stillValid returns false and later surface
 * creations skip nativeInit. The native library is loaded once in a static initializer.
 */
package com.drataza;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class LVSurfaceViewDefault extends GLSurfaceView implements SurfaceHolder.Callback {

	private boolean mInitialized = false;
	private static String TAG = "LVSurfaceViewDefault";
	private LVRenderer mRenderer = new LVRenderer();
	/**
	 * Called from surfaceDestroyed before native teardown, only while the EGL context is still
	 * alive.
	 */
	private RendererDeletedListener mRendererDeletedListener;
	/**
	 * Shared with surfaceDestroyed, which reads its destroyed flag to pick a teardown path.
	 */
	ContextFactory mContextFactory = new ContextFactory();
	
	private static boolean sLibraryLoaded = false;
	static{
		// Runs once when the class is initialised, before any instance exists; the result is kept
		// in sLibraryLoaded.
		sLibraryLoaded = LVLibraryLoader.loadLibrary();
	}
	
	public interface RendererDeletedListener {
		void onRendererDeleted();
	}
	
	public final void setOnRendererDeletedListener(RendererDeletedListener listener){
		mRendererDeletedListener = listener;
	}
	
	public LVSurfaceViewDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		if(true == mInitialized){
			// already initialized; nothing else is done here
		}
		
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is version 2.0.
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000){
			// OpenGL ES 2.0 is not reported; initialization still goes on
		}
		
		// Translucent so content behind the view shows where rendered alpha is below 1, matching
		// the 8-bit alpha config.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// GLSurfaceView requires the config chooser and context factory to be set before
		// setRenderer.
		setEGLConfigChooser(new ConfigChooser());
		setEGLContextFactory(mContextFactory);
		setRenderer(mRenderer);
		mRenderer.ensureInitialized();
		
		mInitialized = true;
		getHolder().addCallback(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Super hands the surface to the GL thread first; nativeInit then runs on the calling
		// thread.
		super.surfaceCreated(holder);
		// Null once a teardown has dropped the renderer.
		if(null != mRenderer){
			mRenderer.nativeInit();
		}
	}
	
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		if(null != mRenderer){
			// With no live context there is nothing to finish on the GL thread; the renderer is
			// kept for reuse.
			if(true == mContextFactory.isContextDestroyed()){
				mRenderer.nativeFlushBuffers();
			}else{
				if(null != mRendererDeletedListener){
					mRendererDeletedListener.onRendererDeleted();
				}
				if(null != mRenderer){
					// nativeFinish runs on the GL thread, where the context is current; this
					// thread holds the lock until it waits, so the notify cannot come first.
					synchronized(mRenderer){
						queueEvent(new Runnable() {
							@Override
							public void run(){
								if(null != mRenderer){
									mRenderer.nativeFinish();
									synchronized(mRenderer){mRenderer.notify();}
								}
							}
						});
						// wait releases the lock so the GL thread can enter its synchronized block
						// and notify; on timeout or interrupt teardown proceeds anyway.
						try {mRenderer.wait(2000);} catch (InterruptedException e) {}
					}
					// If the wait timed out, the queued task later sees null and skips
					// nativeFinish.
					mRenderer = null;
				}
			}
		}
		// Called last so the GL thread keeps its surface until the native teardown above has run
		// or timed out.
		super.surfaceDestroyed(holder);
	}
	
	public void onResume() {
		// Only switches between continuous rendering and rendering on request; the GL thread is
		// not paused or resumed here.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}
	
	public void onPause() {
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	
	boolean stillValid(){
		if(null != mRenderer){
			return true;
		}
		return false;
	}
	
	private final static class ContextFactory implements EGLContextFactory {
	    /**
	     * Paired with 2 in the attribute list to request an ES 2 context.
	     */
	    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	    private boolean mContextDestroyed = false;
	    
	    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	    	int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	        // Cleared on each creation, so a recreated context reads as live again.
	        mContextDestroyed = false;
	        return context;
	    }

	    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
	        mContextDestroyed = true;
	        egl.eglDestroyContext(display, context);
	    }
	    
	    public final boolean isContextDestroyed(){
	    	return mContextDestroyed;
	    }
	}
	
	private final static class ConfigChooser implements EGLConfigChooser {
		/**
		 * eglChooseConfig treats these sizes as minimums, so configs with at least 4 bits per
		 * colour and ES 2 support qualify.
		 */
		private static int[] sConfigSpec = new int[]{
			EGL10.EGL_RED_SIZE,     4,
			EGL10.EGL_GREEN_SIZE,   4,
			EGL10.EGL_BLUE_SIZE,    4,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		
		/**
		 * Exact channel sizes required by findMatchingConfig.
		 */
		protected int redSize   = 8;
		protected int greenSize = 8;
		protected int blueSize  = 8;
		protected int alphaSize = 8;
		/**
		 * Minimums of zero, so any depth or stencil size passes.
		 */
		protected int depthSize = 0;
		protected int stencilSize = 0;

		private int[] valueBuffer = new int[1];

		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

			// Get the number of minimally matching EGL configurations
			int[] num_config = new int[1];

		    // First call passes a null array only to learn how many configs match.
		    egl.eglChooseConfig(display, sConfigSpec, null, 0, num_config);
		    final int numConfigs = num_config[0];

		    if (numConfigs <= 0) {
		        throw new IllegalArgumentException("No configs match configSpec");
		    }

		    // Allocate then read the array of minimally matching EGL configs
		    EGLConfig[] configs = new EGLConfig[numConfigs];
		    egl.eglChooseConfig(display, sConfigSpec, configs, numConfigs, num_config);

		    // Now return the "best" one
		    return findMatchingConfig(egl, display, configs);
		}

		private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {
			// Returns the first config, in EGL's order, with exact 8888 colour; null if none
			// matches.
			for(EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config,
						EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, config,
						EGL10.EGL_STENCIL_SIZE);
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = getConfigAttrib(egl, display, config,
							EGL10.EGL_RED_SIZE);
					int g = getConfigAttrib(egl, display, config,
							EGL10.EGL_GREEN_SIZE);
					int b = getConfigAttrib(egl, display, config,
							EGL10.EGL_BLUE_SIZE);
					int a = getConfigAttrib(egl, display, config,
							EGL10.EGL_ALPHA_SIZE);
					if ((r == redSize) && (g == greenSize)
							&& (b == blueSize) && (a == alphaSize)) {
						return config;
					}
				}
			}
			return null;
		}

		private int getConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute) {
			if (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) {
				return valueBuffer[0];
			}
			// A failed query yields 0, which passes the depth and stencil minimums but fails the
			// colour equality.
			return 0;
		}
	}

}
