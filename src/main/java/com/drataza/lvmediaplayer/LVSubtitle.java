package com.drataza.lvmediaplayer;

import android.text.Html;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * One subtitle cue: the text, its type and encoding, plus optional per-character or WebVTT
 * settings attributes.
 */
public class LVSubtitle {

	private static final String TAG = "LVSubtitle";

    /* Subtitle types */
	public static final byte  Type_Unknown = 0;
	public static final byte  Type_SUB_FILE = 1;
	public static final byte  Type_CC_CEA608 = 2;
	public static final byte  Type_WEBVTT = 3;
	public static final byte  Type_SMPTE = 4;
	public static final byte  Type_DVB = 5;

	/* Subtitle format */
	public static final byte  Format_Unknown = 0;
	public static final byte  Format_ASCII = 1;
	public static final byte  Format_UTF8 = 2;
	public static final byte  Format_UTF16 = 3;

	private String mText;
	private byte[] mRAWText;
	private int mSubtitleFormat;
	private int mSubType;
	private boolean mbMustBeDisplayed;
	private LVSubtitleCharAttributes[] mSubCharArrayAttributes;
	private LVSubtitleSettingsAttributes mSubSettingsAttributes;

	/* Works for subfile with any format, must specified format individually */
	public LVSubtitle(String text) {
		mText = text;
		//mSubType high level type of subtitle
		mSubType = Type_Unknown;
		//mSubtitleFormat low level of text coding
		mSubtitleFormat = Format_Unknown;
		//mSubCharArrayAttributes array of formatting and size attributes per character (read-only)
		mSubCharArrayAttributes = null;
		//mSubSettingsAttributes various subtitle settings (read-only)
		mSubSettingsAttributes = null;
		mbMustBeDisplayed = false;
	}

	/* Works for CEA Subtitle with ASCII text and  per character style attributes */
	public LVSubtitle(String sub_text, LVSubtitleCharAttributes[] CharArray, int sub_format) {
		//mSubType not relevant for this
		mText = sub_text;
		mSubtitleFormat = sub_format;
		mSubCharArrayAttributes = CharArray;
		mSubSettingsAttributes = null;
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * Decodes with the named charset and throws on an unknown charset name.
	 */
	public void setText(byte text[], String format) throws UnsupportedEncodingException {
		mText = new String(text, format);
		mRAWText = text;
	}

	public byte[] getRAWText() {
		return mRAWText;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Handles CRLF first so that a Windows line break gives one <br>, not two.
	 */
	public String getTextHtml() {
		String modified = "<p>"+ mText.replaceAll("\r\n", "<br>");
		modified = modified.replaceAll("\n", "<br>");
		modified = modified.replaceAll("\r","<br>");
		modified += "</p>";
		return modified;
	}

	public LVSubtitleCharAttributes[] getCharArrayAttributes() {
		return mSubCharArrayAttributes;
	}

	public LVSubtitleSettingsAttributes getSettingsAttributes() {
	   // Settings apply only to WebVTT subtitles, and every other type returns null.
	   if (this.mSubType ==  Type_WEBVTT) {
	      return mSubSettingsAttributes;
	   }
	   return null;
	}

	public int getFormat() {
		return mSubtitleFormat;
	}

	public int getType() {
		return mSubType;
	}

   /**
    * Spaces become &nbsp; so Html.fromHtml keeps runs of spaces instead of collapsing them, and
    * newlines become <br /> so breaks survive.
    */
   public String getTextPlanned() {
      // taking into account new lines
      String planned = mText.replace(" ", "&nbsp;");
      planned = planned.replace("\n", "<br />");
      Spanned spanned = Html.fromHtml(planned);
      return spanned.toString();
   }
	
}
