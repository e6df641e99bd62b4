package com.drataza.lvmediaplayer;

/**
 * Per-character caption style, split into foreground (font, color, display) and background
 * (display, color, transparency).
 */
public class LVSubtitleCharAttributes {

	public static final byte DisplayMode_Caption_Off = 0;
	public static final byte DisplayMode_Caption_On = 1;
	public static final byte DisplayMode_Caption_On_Flash = 2;
	/**
	 * Font styles are bit flags and may be combined. For example, underline plus bold is 5.
	 */
	public static final byte FontStyle_None = 0;
	public static final byte FontStyle_Underline = 1;
	public static final byte FontStyle_Italic = 2;
	public static final byte FontStyle_Bold = 4;
	public static final byte FontStyle_Strikethrough = 8;
	/**
	 * These are char constants so that 0xFF fits unsigned, where a byte would be -1.
	 */
	public static final char Transparency_None = 0;
	public static final char Transparency_Medium = 0x80;
	public static final char Transparency_Full = 0xFF;
	private CaptionStyleFont foreground;
	private CaptionStyleTransparency background;
   
	public LVSubtitleCharAttributes(byte fontStyle, int foreColor, byte foreDisplay, byte backDisplay, int backColor, char transparency) {
      this.foreground = new CaptionStyleFont(foreDisplay, foreColor, fontStyle);
      
      this.background = new CaptionStyleTransparency(backDisplay, backColor, transparency);

	}

	/* Set character foreground font style, color and display mode */
	public void setCharForegroundAttributes(byte ForeFontStyle, int ForeColor, byte ForeDisplayMode) {
      this.foreground = new CaptionStyleFont(ForeDisplayMode, ForeColor, ForeFontStyle);
	}

	/* Set character background display mode, color and transparency level */
	public void setCharBackgroundAttributes(byte BackDisplayMode, int BackColor, char BackTransparencyLevel) {
      this.background = new CaptionStyleTransparency(BackDisplayMode, BackColor, BackTransparencyLevel);
	}

	/* Get character foreground font style. Valid values are none(0), underline(1), italic(2), bold(4) */
	public byte getForegroundFontStyle() {
      return this.foreground.getFontStyle();
	}

	/* Get character foreground display mode. Valid values are off(0), on(1), flash(2)
	 * This attribute need to be checked first when text foreground color and style are requested */
	public byte getForegroundDisplayMode() {
      return this.foreground.getDisplayMode();
	}

	/* Get character foreground color. */
	public int getForegroundColor() {
      return this.foreground.getColor();
	}

	/* Get character background tranparency level.
	 * Valid values are no transparency(0), semi transparency (128) and full transparency (255) */
	public char getBackgoundTransparencyLevel() {
      return this.background.getTransparencyLevel();
	}

	/* Get character background display mode. Valid values are off(0), on(1), flash(2)
	 * This attribute need to be checked first when text background style or opacity are requested */
	public byte getBackgoundDisplayMode() {
      return this.background.getDisplayMode();
	}

	/* Get character background color. */
	public int getBackgoundColor() {
      return this.background.getColor();
	}
	
}
