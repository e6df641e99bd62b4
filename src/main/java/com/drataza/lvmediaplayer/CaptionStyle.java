/*
 * Holds a caption's display mode and color, which the constructor sets once and the getters then
 * only read.
 */
package com.drataza.lvmediaplayer;

public class CaptionStyle {
	private byte displayMode;
	private int color;

	public CaptionStyle(byte displayMode, int color) {
		this.displayMode = displayMode;
		this.color = color;
	}

	public byte getDisplayMode() {
		return displayMode;
	}

	public int getColor() {
		return color;
	}

}
