/*
 * Holds the fields of one audio track as they were given to the constructor; nothing in the class
 * changes them afterwards.
 */
package com.drataza.lvmediaplayer;

public class LVAudioTrack {
	
	// Private data
	private String name = null;
	private String language = null;
	private boolean isDefault = false;
	private boolean isSelected = false;
	
	public LVAudioTrack(String name, String language, boolean isSelected, boolean isDefault)
	{
		this.name = name;
		this.language = language;
		this.isSelected = isSelected;
		this.isDefault = isDefault;
	}
	
	/**
	 * A null name is reported as the string "default" rather than null, and getLanguage applies
	 * the same fallback.
	 */
	public String getName()
	{
		if (this.name != null)
			return this.name;
		else
			return "default";
	}

	public String getLanguage()
	{
		if (this.language != null)
			return this.language;
		else
			return "default";		
	}

	public boolean IsDefault()
	{
		return this.isDefault;
	}
	
	public boolean IsSelected()
	{
		return this.isSelected;
	}

}
