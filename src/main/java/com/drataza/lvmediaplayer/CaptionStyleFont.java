/*
 * Extends the caption style with a font style byte; the overrides below return the base class
 * values unchanged.
 */
package com.drataza.lvmediaplayer;

public final class CaptionStyleFont extends CaptionStyle {
	private byte fontStyle;
	
	public CaptionStyleFont(byte displayMode, int color, byte fontStyle) {
		super(displayMode, color);
		this.fontStyle = fontStyle;
	}

	public final byte getFontStyle() {
		return fontStyle;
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
