package com.drataza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.drataza.lvmediaplayer.LVMediaPlayer;

/**
 *
 * Surface used for AMLOGIC / GLES 2.0 / MediaCodec rendering of video playback.
 *
 *
 */
public class LVSurfaceView extends RelativeLayout {

	private String logTag = "LVSurfaceView";
	/**
	 * Shared by all instances and used only to give each view a distinct log tag.
	 */
	private static int instanceCount = 0;

    // the context we receive in the constructor (can be an Activity in case the View is statically references in an XML layout file)
    private Context context = null;
    private AttributeSet attributes = null;

    private LVSurfaceViewAmlogic amlogicView = null;
    private View mediaCodecView = null;
    private LVSurfaceViewDefault defaultView = null;
    private SurfaceView probeSurfaceView = null;
	private SurfaceView fullSurfaceView = null;
    private boolean probeAdded = false;

    // Saved SurfaceTexture of the MediaCodec texture view
    private Object savedSurfaceTexture = null;

	private int screenWidth = -1;
	private int screenHeight = -1;
	private float videoPixelAspectRatio = 1.0f;

    private boolean attachedToWindow = false;
    private boolean secure = true;
    private boolean mediaCodecShown = false;

	private void updateScreenSize() {
		Display display;
		DisplayMetrics displayMetrics;
		displayMetrics = new android.util.DisplayMetrics();

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}

	/**
	 * Padding is set from the texture view's insets through the message queue, not directly, so it
	 * runs on the handler's thread after layout changes.
	 */
	protected Handler refreshHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (null != mediaCodecView) {
				// This cast assumes mediaCodecView is always a VideoTextureView, which holds
				// because createMediaCodecView is the only place that assigns it.
				setPadding(((VideoTextureView)mediaCodecView).getLeftInset(),
						((VideoTextureView)mediaCodecView).getTopInset(),
						((VideoTextureView)mediaCodecView).getRightInset(),
						((VideoTextureView)mediaCodecView).getBottomInset());
			}
		}
	};

	private void refreshChildViews() {
		if (mediaCodecView != null) {
			((VideoTextureView)mediaCodecView).setVideoPixelAspectRatio(videoPixelAspectRatio);
			((VideoTextureView)mediaCodecView).setParentDisplayArea(Math.min(screenWidth, getWidth()), Math.min(screenHeight, getHeight()));
			// Any pending padding update is dropped first, so a burst of size changes leads to a
			// single update.
			refreshHandler.removeMessages(0);
			refreshHandler.sendMessage(Message.obtain(null, null));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		refreshChildViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The screen size has to be refreshed before the child views, because refreshChildViews
		// reads screenWidth and screenHeight.
		updateScreenSize();
		refreshChildViews();
	}

    /**
     *
     * @param context context of the Android application
     * @param attrs typically added by the ctor on behalf of the framework (e.g. in case of static XML layout).
     */
    public LVSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, attrs);
    }

    /**
     * context-only ctor
     * @param context
     */
    public LVSurfaceView(Context context) {
        super(context);
        this.initView(context, null);
    }

	private void initView(Context context, AttributeSet attrs){

        // The counter goes up once per view, so each instance logs under its own tag.
        logTag = "LVSurfaceView#" + instanceCount++;
        this.context = context;
        this.attributes = attrs;

		this.updateScreenSize();

		// Load libraries if necessary
        LVLibraryLoader.loadLibrariesIfNeeded();

		// Decide secure or not based on the Android version
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		// Below API level 19 the view starts non-secure; from 19 on it starts secure. The flag is
		// applied to the surfaces later, in setSecure.
		if (sdkVersion < android.os.Build.VERSION_CODES.KITKAT)
		{
			secure = false;
		}
		else
		{
			secure = true;
		}

        // Small transparent probe surface whose holder is exposed by getHolder()
        if (!probeAdded)
		{
            // A 2x1 size keeps the probe surface practically invisible while it still gets a real
            // surface holder.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
            layoutParams.width = 2;
            layoutParams.height = 1;
            probeSurfaceView = new SurfaceView(this.context, this.attributes);
            probeSurfaceView.setLayoutParams(layoutParams);

            // setAlpha exists only after API level 10, so older devices keep the probe opaque.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Make view completely transparent
                probeSurfaceView.setAlpha(0.0f);
            }

			probeSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

				public final void surfaceDestroyed(final SurfaceHolder aHolder) {
				}

				public final void surfaceCreated(final SurfaceHolder aHolder) {
				}

				public final void surfaceChanged(final SurfaceHolder aHolder, final int aFormat,
						final int aWidth, final int aHeight) {
				}
			});
            // Add View in view hierarchy: Insert the probing surface to the first position
            addView(probeSurfaceView, 0);

            probeAdded = true;

            // The window flags can only be set when the context is an Activity. Any other context
            // triggers the ClassCastException, which is ignored.
            try {
                ((Activity) this.context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (ClassCastException ex) {
                // Context is not an Activity, nothing to do
            }
		}

		if (fullSurfaceView == null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
			layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			fullSurfaceView = new SurfaceView(this.context, this.attributes);
			fullSurfaceView.setLayoutParams(layoutParams);
			// This surface is also inserted at index 0, so it ends up below the probe added
			// earlier.
			addView(fullSurfaceView, 0);
		}
	 }

	/**
	 * Creates the video views needed for the given service.
	 */
	void createSurfacePlayer(int codecsType, Handler handler) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;

        mediaCodecShown = false;
        // Service 6 uses the Amlogic view only on Amlogic devices, and service 1 uses the
        // MediaCodec view. Existing views are reused instead of being recreated.
        if(LVLibraryLoader.isAmlogicDevice() && LVMediaPlayer.CODECS_TYPE_AML == codecsType){
            if (amlogicView == null) {
                amlogicView = new LVSurfaceViewAmlogic(this.context, this.attributes);
				amlogicView.setLayoutParams(layoutParams);
				this.addView(amlogicView, 0);
            }
        } else if (LVMediaPlayer.CODECS_TYPE_HW_MC_TU == codecsType) {
            if (null == mediaCodecView){
                createMediaCodecView(handler, null);
                mediaCodecShown = true;
            }
        }

		// The GLES default view is created whenever no Amlogic view exists, even when a MediaCodec
		// view was just made.
		if (amlogicView == null) {
			if (defaultView == null) {
				defaultView = new LVSurfaceViewDefault(this.context, this.attributes);
				defaultView.setLayoutParams(layoutParams);
				this.addView(defaultView, 0);
			}
		}
        // Applies the stored secure flag again so that views created here pick it up.
        this.setSecure(this.secure);
	}

	/*
	 * Sets the ratio of pixel width to height applied to the video views.
	 */
	void setVideoPixelAspectRatio(float ratio) {
		// The new ratio is only stored here; it reaches the child views on the next refresh or
		// display-mode change.
		videoPixelAspectRatio = ratio;
	}
    
     /**
     * Updates the video size for the given display mode.
     */
    public void changeDisplayMode( int displayMode,int c_width, int c_height ){
        // The Amlogic view takes precedence. The MediaCodec view is updated only when no Amlogic
        // view exists.
        if (amlogicView != null) {
			amlogicView.setVideoPixelAspectRatio(videoPixelAspectRatio);
			amlogicView.changeDisplayMode(displayMode,c_width,c_height);
		} else if (mediaCodecView != null) {
			((VideoTextureView)mediaCodecView).setVideoPixelAspectRatio(videoPixelAspectRatio);
			((VideoTextureView)mediaCodecView).changeDisplayMode(displayMode, c_width, c_height);
			refreshHandler.sendMessage(Message.obtain(null, null));
		}
    }

    /**
     * The full-screen surface is made visible and the default view is shrunk to 2x1 so that it is
     * effectively hidden behind it.
     */
    void hidePlayerLayouts() {
		if (fullSurfaceView != null) {
			fullSurfaceView.setVisibility(View.VISIBLE);
			if (defaultView != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
				layoutParams.width = 2;
				layoutParams.height = 1;
				defaultView.setLayoutParams(layoutParams);
			}
		}
	}

    void reconfigureSurfaceLayouts(boolean aSetForMediaCodec) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
		if (mediaCodecView != null) {
			// TODO synchronization
			if (aSetForMediaCodec) {
				// we need to show the MediaCodec view and hide the GLES one.
				mediaCodecView.setVisibility(View.VISIBLE);
                if (defaultView != null) {

					// The GLES view is shrunk to 2x1 and made transparent, not removed, so that
					// its surface stays alive while MediaCodec renders.
					layoutParams.width = 2;
					layoutParams.height = 1;
					defaultView.setLayoutParams(layoutParams);

					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
						// Make view completely transparent
						defaultView.setAlpha(0.0f);
					}
				}
				mediaCodecShown = true;
			} else {
				// we need to hide the MediaCodec view and show the GLES one.
				mediaCodecView.setVisibility(View.INVISIBLE);
				if (defaultView != null) {
					layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					defaultView.setLayoutParams(layoutParams);
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
						// Make view fully opaque
						defaultView.setAlpha(1.0f);
					}
                }
                mediaCodecShown = false;
			}
		} else {
            // With no MediaCodec view, the GLES view always takes the full area.
            if (defaultView != null) {
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                defaultView.setLayoutParams(layoutParams);
            }
            mediaCodecShown = false;
		}
		
        // Every branch ends by hiding the full-screen surface and showing the default view,
        // undoing hidePlayerLayouts.
        if (fullSurfaceView != null) {
			fullSurfaceView.setVisibility(View.INVISIBLE);
            if (defaultView != null) {
                defaultView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSecure(boolean aSecure){
        // Secure mode is only applied from API level 17, except on release "4.2"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                !android.os.Build.VERSION.RELEASE.equals("4.2"))
        {
            if (amlogicView != null) {
                amlogicView.setSecure(aSecure);
            } else if (defaultView != null){
                defaultView.setSecure(aSecure);
            }
        }
        this.secure = aSecure;
    }

    /**
     * Returns the probe surface's holder, not a video surface; it is null only if initView did not
     * create the probe.
     */
    public SurfaceHolder getHolder() {
		SurfaceHolder surfaceHolder = null;

        if (probeSurfaceView != null)
        {
            surfaceHolder = probeSurfaceView.getHolder();
        }
        
        return surfaceHolder;
    }

    /**
     * Tells if the current class uses amlogic rendering 
     * @return whether Amlogic surface view is used
     */
    public boolean isAmlogicSurfaceViewSelected(){
        return amlogicView != null;
    }

    /**
     * Returns the MediaCodec video view, or null if none was created.
     * @return
     */
    public View getMediaCodecSurfaceView(){
        return mediaCodecView;
    }

    public LVSurfaceViewDefault getGLSurfaceView(){
        return defaultView;
    }

    public void setBackground(Drawable aImage)
    {
        if (amlogicView != null) {
			amlogicView.setBackground(aImage);
		} else if (mediaCodecView != null) {
			mediaCodecView.setBackground(aImage);
		} else if (defaultView != null) {
			defaultView.setBackgroundDrawable(aImage);
		}
    }

	/**
	 * Called when the Activity is about to be destroyed
	 */
	public void onDestroy() {
	}

	/**
	 * Called when the Activity is created
	 */
	public void onCreate() {
	}

	/**
	 * Called when the Activity is being resumed
	 */
	public void onResume() {
		if (amlogicView != null) {

			// The Amlogic view uses static display calls on resume and pause, not per-instance
			// ones.
			LVSurfaceViewAmlogic.releaseDisplay();
		} else if (defaultView != null) {

			defaultView.onResume();
		}
	}

    /**
	 * Called when the Activity is being paused
	 */
	public void onPause() {
		if (amlogicView != null) {

			LVSurfaceViewAmlogic.resetDisplay();
		} else if (defaultView != null) {

			defaultView.onPause();
		}
	}

	@TargetApi(14)
	private void handleSurfaceTextureAvailable(Handler handler, Object newSurfaceTexture) {
		// Whenever a different texture arrives, the previously saved one is released. If the same
		// one arrives again, it is kept.
		SurfaceTexture oldSurfaceTexture = (SurfaceTexture) savedSurfaceTexture;
		savedSurfaceTexture = newSurfaceTexture;
		if (newSurfaceTexture != oldSurfaceTexture && oldSurfaceTexture != null)
		{
			// Whenever we receive a new surface texture, if it's different from the one we currently hold.
			oldSurfaceTexture.release();
		}
		// dispatchMessage handles the message synchronously on the calling thread; it is not
		// queued.
		handler.dispatchMessage(handler.obtainMessage(12001, null));
	}

	/** Create Video Surface using Android MediaCodec API
     *
     * @param aHandler
     * @param aSurfaceTextureObj
     */
	void createMediaCodecView(Handler aHandler, Object aSurfaceTextureObj) {
		VideoTextureView textureView = null;

		// Any existing texture view is replaced, so there is at most one MediaCodec view at a
		// time.
		if (null != mediaCodecView){
			removeView(mediaCodecView);
		}
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.generateDefaultLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;

		final Handler handler = aHandler;
		textureView = new VideoTextureView(context);
		// The texture may already be available before the listener is attached. It is handed over
		// right away only if none has been saved yet.
		if (textureView.isAvailable() && savedSurfaceTexture == null)
		{
			handleSurfaceTextureAvailable(handler, textureView.getSurfaceTexture());
		}
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				handleSurfaceTextureAvailable(handler, surface);
			}

			@Override
			public void onSurfaceTextureSizeChanged(
					SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(
					SurfaceTexture surface) {
				// Returning false keeps the TextureView from releasing the saved texture;
				// handleSurfaceTextureAvailable releases it when it is replaced.
				if (savedSurfaceTexture != null)
				{
					// Keep the surface texture while one is saved; it is released when replaced.
					return false;
				}
				else
				{
					return true;
				}
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});

		textureView.setLayoutParams(layoutParams);	
		if (null != aSurfaceTextureObj) {
			// An existing SurfaceTexture passed in by the caller is reattached, so rendering can
			// continue on the same texture.
			textureView.setSurfaceTexture((SurfaceTexture)aSurfaceTextureObj);
		}
        // The scale is set just above 1, so the view is drawn slightly scaled with no visible size
        // change.
        textureView.setScaleX(1.00001f);
                
        addView(textureView, 0);
        mediaCodecView = textureView;
        // Runs after mediaCodecView is assigned, so the new view gets the current aspect ratio and
        // display area.
        refreshChildViews();
	}

    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        attachedToWindow = true;
	}

	@Override
    public String toString(){
        return this.logTag + " - " + "super=" + super.toString();
    }

    public boolean isSurfaceValid()
    {
        if (defaultView != null)
        {
            // With a GLES view, validity requires both its own state and attachment to a window.
            return defaultView.stillValid() && attachedToWindow;
        }
        else
        {
            return attachedToWindow;
        }
    }

    @TargetApi(11)
    final void rebuildGLRendering(final Handler handler) {
        // Without a handler there would be no way to report the new surface, so nothing is
        // rebuilt.
        if (null == handler) {
            return;
        }
        if (defaultView != null)
        {
            this.removeView(defaultView);
        }
        defaultView = null;
        defaultView = new LVSurfaceViewDefault(this.context, this.attributes);

        // Runs before addView, so the new view gets its size and alpha for the current MediaCodec
        // state.
        reconfigureSurfaceLayouts(mediaCodecShown);

        final SurfaceHolder holder = defaultView.getHolder();



        holder.addCallback(new SurfaceHolder.Callback() {

            public final void surfaceDestroyed(final SurfaceHolder aHolder) {
            }

            public final void surfaceCreated(final SurfaceHolder aHolder) {
                // Pass the SurfaceView to the native player (to initiate graphics).
                Message msg = handler.obtainMessage(12000, LVSurfaceView.this);
                // The message carries this view, not the holder, and is handled synchronously on
                // the surface callback's thread.
                handler.dispatchMessage(msg);
            }

            public final void surfaceChanged(final SurfaceHolder aHolder, final int aFormat,
                                             final int aWidth, final int aHeight) {
            }
        });

        // Add View in view hierarchy: Insert the GLSurfaceView to the first position
        this.addView(defaultView, 0);
    }
}
