/*
 * Extends the caption style with a char transparency level; display mode and color go to the base
 * constructor, and the overrides return the base values unchanged.
 */
package com.drataza.lvmediaplayer;

public final class CaptionStyleTransparency extends CaptionStyle {
	private char transparencyLevel;

	public CaptionStyleTransparency(byte displayMode, int color, char transparencyLevel) {
		super(displayMode, color);
		this.transparencyLevel = transparencyLevel;
	}

	public final char getTransparencyLevel() {
		return transparencyLevel;
	}

	@Override
	public final byte getDisplayMode() {
		return super.getDisplayMode();
	}

	@Override
	public final int getColor() {
		return super.getColor();
	}
}
