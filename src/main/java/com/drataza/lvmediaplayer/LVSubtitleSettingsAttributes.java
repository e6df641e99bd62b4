/*
 * Holds the layout settings of one WebVTT subtitle cue: writing direction, line, snap-to-line
 * flag, position, size and alignment. Every value is set in the constructor and can only be read
 * afterwards.
 */
package com.drataza.lvmediaplayer;

public class LVSubtitleSettingsAttributes {

	/**
	 * Named values for verticalType; the constructor stores any int it is given without checking
	 * it against them.
	 */
	public static final int VerticalTypeHorizontal = 0;
	public static final int VerticalTypeVertical_LR = 1;
	public static final int VerticalTypeVertical_RL = 2;

	/**
	 * Named values for alignType, also stored without any check.
	 */
	public static final int AlignStart = 0;
	public static final int AlignMiddle = 1;
	public static final int AlignEnd = 2;
	public static final int AlignLeft = 3;
	public static final int AlignRight = 4; 

	private int verticalType;
	private int line;
	private boolean snapToLine;
	private int position;
	private int size;
	private int alignType;

   public LVSubtitleSettingsAttributes(int verticalType_t, int line_t, boolean snapToLine_t, int position_t, int size_t, int alignType_t) {		
	   verticalType = verticalType_t;
      line = line_t;
      snapToLine = snapToLine_t;
      position = position_t;
      size = size_t;
      alignType = alignType_t;
   }
   public int getVerticalType() {
	   return this.verticalType;
   }
   public int getLine() {
      return this.line;
   }
   public boolean getSnapToLine() {
	   return this.snapToLine;
   }
   public int getPosition() {
	   return this.position;
   }
   public int getSize() {
	   return this.size;
   }
   public int getAlignType() {
	   return this.alignType;
   }
}
