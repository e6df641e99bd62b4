package com.drataza;

import android.content.Context;
import android.view.TextureView;

public final class VideoTextureView extends TextureView {
    private static String logTag = "LVSurfaceViewMediaCodec";
  
    /* Variables to monitor the parent (used for resizing) */
    private int parentWidth = 0;
    private int parentHeight = 0;
    
    /* Variables to monitor the insets of the surface */
    private int bottomPadding = 0;
    private int topPadding = 0;
    private int leftPadding = 0;
    private int rightPadding = 0;
    
    private int videoWidth = -1;
    private int videoHeight = -1;

    /* Pixel aspect ratio applied to the video width, for cases where
     * the decoder doesn't report the correct aspect ratio for the video. */
    private float videoPixelAspectRatio = 1.0f;
    
 	protected final int getBottomInset() {
		return bottomPadding;
	}

	protected final int getTopInset() {
		return topPadding;
	}

	protected final int getLeftInset() {
		return leftPadding;
	}

	protected final int getRightInset() {
		return rightPadding;
	}
    
    protected final void setVideoPixelAspectRatio(float aspectRatio) {
    	videoPixelAspectRatio = aspectRatio;
    }
    
    /* Save information of the display mode
     * 0 --> normal
     * 1 --> streching
     * 2 --> zoom and cut marginal parts
     */
    private int mode = 0;

	public VideoTextureView(Context context) {
		super(context);
	}
	
    protected final void setParentDisplayArea(int w, int h) {
    	parentWidth = w;
    	parentHeight = h;
		
		// Recomputes the padding for the new area with the last video size; nothing happens before
		// a video size is known.
		changeDisplayMode(mode, videoWidth, videoHeight);
	}
    
	protected final void changeDisplayMode(int displayMode, int encoderWidth, int encoderHeight) {
		// Sizes of zero or less leave the mode and padding unchanged, which also avoids division
		// by zero below.
		if ((encoderWidth <= 0) || (encoderHeight <= 0)) {
			return;
		}

		int aspectWidth;
    	
		// A negative mode keeps the current mode and only updates the video size.
		if (displayMode >= 0) {
			mode = displayMode;
		}

		videoWidth = encoderWidth;
		videoHeight = encoderHeight;
		
		// The pixel aspect ratio scales only the width, for example 720 * 1.333 = 959.
		aspectWidth = (int) (videoWidth * videoPixelAspectRatio);
		
		/* Set the padding for the current video surface view */
		switch (mode) {
			// Fits the video inside the parent. For example, a 1920x1080 parent with 640x480 video
			// gives left and right padding of (1920 - 1080*640/480)/2 = 240.
			case 0:
			    /* normal */
			if (parentWidth * videoHeight > aspectWidth * parentHeight) {
			    /* super wide */
				topPadding = 0;
				bottomPadding = 0;
				leftPadding = ((parentWidth - parentHeight * aspectWidth / videoHeight) / 2);
				rightPadding = leftPadding;
			}
			else {
			    /* super tall */
	            topPadding = (parentHeight - parentWidth * videoHeight / aspectWidth) / 2;				
				bottomPadding = topPadding;
				leftPadding = 0;
				rightPadding = leftPadding;
			}
			break;
				
			// Fills the parent and crops the video. The same example gives top and bottom padding
			// of (1080 - 1920*480/640)/2 = -180, and the negative padding pushes the video past
			// the edges.
			case 2:
			    /* zoom and cut marginal parts */
			if (aspectWidth * parentHeight > parentWidth * videoHeight) {
			    /* super wide */
				topPadding = 0;
				bottomPadding = topPadding;
				leftPadding = (int) ((parentWidth - (double) parentHeight * aspectWidth / videoHeight) / 2);
				rightPadding = leftPadding;
			}
			else {
			    /* super tall */
				topPadding = (int) ((parentHeight - (double) parentWidth * videoHeight / aspectWidth) / 2);				
				bottomPadding = topPadding;
				leftPadding = 0;
				rightPadding = leftPadding;
			}
			break;

			/* Default - stretching the video */
			default:
				topPadding = bottomPadding = leftPadding = rightPadding = 0;
				break;
		}
		
		this.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	}
}
