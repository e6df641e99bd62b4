/*
 * Describes one subtitle track by name, language and type, all fixed at construction; name and
 * language read as "default" when they were null.
 */
package com.drataza.lvmediaplayer;

public class LVSubtitleTrack {

	private  String name = null;
	private  String language = null;
	private  int subtitleType = 0;
	
	public LVSubtitleTrack(String name_s, String language_s, int subtitle_type) {
		this.name = name_s;
		this.language = language_s;
		this.subtitleType = subtitle_type;
	}

	public int getSubtitleType() {
      return subtitleType;
	}
	public String getName() {
      // A null name reads as "default", so callers always get a string they can show.
      if (name != null) {
         return name;
      } else {
         return "default";
      }
	}
	
	public String getLanguage() {
      if (language != null) {
         return language;
      } else {
         return "default";
      }
	}
}
