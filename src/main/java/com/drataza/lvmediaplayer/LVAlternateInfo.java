/*
 * Holds one alternate stream's bitrate, width and height, fixed by the constructor and read back
 * through getters with no setters.
 */
package com.drataza.lvmediaplayer;

public class LVAlternateInfo {

	// Private data
	private int bitrate = -1;
	private int width = -1;
	private int height = -1;

	public LVAlternateInfo(int bitrate, int width, int height)
	{
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

}
