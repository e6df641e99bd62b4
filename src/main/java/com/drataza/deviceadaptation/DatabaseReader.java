package com.drataza.deviceadaptation;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read a device adaptation database XML file and return a device database object
 */
public final class DatabaseReader 
{

	/**
	 * Read a device adaptation database XML source and return a device database object
	 * @param inputSource 
	 * @return Reference Database containing load properties
	 */
	private DeviceDatabase parseDatabase(InputSource inputSource)
	{
		DeviceDatabase parsedDatabase = null;
		
		// Any parser setup, XML or I/O failure is logged and turns into a null result, so callers
		// have only one failure value to check.
		SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
		mySAXParserFactory.setNamespaceAware(true);
		try {
			SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
			XMLReader myXMLReader = mySAXParser.getXMLReader();
			
			// create our own handler to handle XML parser event:
			DatabaseXmlHandler myXMLHandler = new DatabaseXmlHandler();
			
			// assign XMLhandler to myXMLReader:
			myXMLReader.setContentHandler(myXMLHandler);
			
			// perform parsing:
			myXMLReader.parse(inputSource);
			
			// This is null if the handler flagged any malformed number or mismatched limit list,
			// even though parsing itself finished.
			parsedDatabase = myXMLHandler.getDatabase();
			
		} 
		catch (ParserConfigurationException e) {
			Log.e("SAX XML", "sax parse error: "+e);
		} catch (SAXException e) {
			Log.e("SAX XML", "sax error: "+e);
		} catch (IOException e) {
			Log.e("SAX XML", "sax parse io error: "+e);
		}
			
		return parsedDatabase;
	}

	/**
	 * Read database file in assets and return it
	 * @param context
	 * @return Reference Database if parsing is succeeded else null
	 */
	public DeviceDatabase loadFromAssets(Context context)
	{
		DeviceDatabase parsedDatabase = null;
		InputStream xmlFis;
		
		try
        {
			AssetManager  assetManager = context.getAssets();
            // The asset name is fixed; a missing asset is reported through the IOException branch
            // and yields null.
            xmlFis = assetManager.open("deviceAdaptationDb.xml");
			// parse the asset stream
        	InputSource is = new InputSource(xmlFis);
			parsedDatabase = parseDatabase(is);
			xmlFis.close();
        }
  		catch (IOException e) {
            Log.e("LVDeviceAdapationReferenceReader","Impossible to find database file is assets !!");
        }
  		
  		return parsedDatabase;
	}
	
	/**
	 * Read a Database file from a given path and return a database if parsing succeeded 
	 * @param filePath: path and name of the file xml file 
	 * @return Reference Database if parsing is succeeded else null
	 */
	public DeviceDatabase loadFromFile(String filePath) {
		DeviceDatabase parsedDatabase = null;
		
		FileInputStream fis;
		try {
			File file = new File(filePath);
			// The file is checked up front so that an unreadable path gives null with a clear log
			// message instead of an exception trace.
			if ( file.canRead() == false )
			{
				Log.e("LVDeviceAdapationReferenceReader","Impossible to read file: " + filePath);
				return null;
			}
			
			fis = new FileInputStream(file);
			
			InputSource is = new InputSource(fis);
			parsedDatabase = parseDatabase(is);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

  		
  		return parsedDatabase;
	}	
	
	/**
	 * This holds state across callbacks: the value fields and lists are filled by child elements
	 * and consumed when their enclosing element ends. A handler instance is therefore tied to one
	 * parse.
	 */
	private final class DatabaseXmlHandler extends DefaultHandler 
	{
		// error management
		private boolean parseFailed = false;
		DeviceDatabase database;
		public DeviceDatabase getDatabase() {
			if ( parseFailed ) {
				return null;
			}
			
			return database;
		};
		
		// elements text content buffering
		private StringBuffer textBuffer;
		// construction parameters
		int 	bitrate=0;
		int 	swBitrate=0;
		int 	hwBitrate=0;
		int   	score =0;
		/**
		 * This flag tells a hw_bitrate inside a limit block apart from a top-level one; only a
		 * top-level one sets the database default.
		 */
		boolean inScoreLimits = false;
		
		// collected limit values and words contained under <android_versions> and <apply_to_ids>
		private List 	bitrates= new ArrayList();
		private List 	scores 	= new ArrayList();
		private List 	deviceIds= new ArrayList();
		private List 	androidVersions= new ArrayList();
			
		@Override
		public void startDocument() throws SAXException {
			// The database and buffer are created per document, so a reused handler starts clean.
			this.parseFailed = false;
			// create the string buffer
			textBuffer = new StringBuffer();
			
			// initialize the database
			database = new DeviceDatabase();
		}

		@Override
		public void endDocument() throws SAXException {
			// nothing to do
		}

		@Override
		public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException 
		{
			// Values are reset to -1 at the start of each block so that an omitted child element
			// is read as "not given" and skipped on insertion.
			if(localName.equals("limit"))
			{
				// initialize tag values to default
				bitrate=-1;
				swBitrate=-1;
				hwBitrate=-1;
				score=-1;
			}
			else if (localName.equals("limits_per_score") || 
				(localName.equals("limit_per_ids")))
			{
				inScoreLimits = true;

				// initialize default settings to be applied while adding new parameter to database
				bitrate=-1;
				swBitrate=-1;
				hwBitrate=-1;
				score=-1;
				bitrates.clear();
				scores.clear();
				deviceIds.clear();
				androidVersions.clear();
			}		
			else if (localName.equals("android_versions")) 
			{
				// re-initialize the list to put list of element versions
				androidVersions.clear();
			}
			else if (localName.equals(("apply_to_ids"))) 
			{
				// re-initialize the list to put list of element ids
				deviceIds.clear();
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
		{	
			if(localName.equals("limit")) {
				// add to the default settings list

				if ((bitrate>=0) && (score>=0)) {
					// A limit is kept only if it has both a score and a bitrate of 0 or more. The
					// two lists are appended in step, so index j pairs them.
					scores.add(score);
					bitrates.add(bitrate);
				}
			}
			else if (localName.equals("limits_per_score")) {
				// add per-score limit settings to the current database
				
				int nbBitrates = bitrates.size();
				int nbScores = scores.size();
				inScoreLimits = false;
				
				// Any mismatch here fails the whole database, not just this block.
				if (nbBitrates != nbScores) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: LIMITS_PER_SCORE_TAG");
					parseFailed = true;
				}
				else {
					for (int j=0; j < nbBitrates; j++) {
						// A repeated score key replaces the earlier bitrate for that score.
						database.putScoreBitrate((Integer)scores.get(j), (Integer)bitrates.get(j));
					}
				}
			}
			else if (localName.equals("limit_per_ids")) {
				// add per-device limit settings to the current database
				inScoreLimits = false;
				
				String currentId;
				String currentVers = null;
				
				// Each id is paired with every listed level, or with no level if none were listed.
				// Only the values actually given (0 or more) are stored.
				for (int idi=0; idi<deviceIds.size(); idi++) {
					currentId = (String)deviceIds.get(idi);
					if (androidVersions.size()>0) {
						for (int versi=0; versi<androidVersions.size(); versi++) {
							currentVers = (String)androidVersions.get(versi);
							if (bitrate >= 0) {
								// A key already present keeps its first value; later duplicates
								// are only logged.
								if (!database.addBitrate(currentId,currentVers,bitrate)) {
									Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + " and androidVersion:"+currentVers+"already added");
								}
							}
							if (swBitrate >= 0) {
								if (!database.addSwBitrate(currentId,currentVers,swBitrate)) {
									Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + " and androidVersion:"+currentVers+"already added");
								}
							}
							if (hwBitrate >= 0) {
								if (!database.addHwBitrate(currentId,currentVers,hwBitrate)) {
									Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + " and androidVersion:"+currentVers+"already added");
								}
							}
						}
					} else {
						// no versions identified, just add the device id
						if (bitrate >= 0) {
							if (!database.addBitrate(currentId,null,bitrate)) {
								Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + " and androidVersion:"+currentVers+"already added");
							}
						}
						if (swBitrate >= 0) {
							if (!database.addSwBitrate(currentId,null,swBitrate)) {
								Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + "already added");
							}
						}
						if (hwBitrate >= 0) {
							if (!database.addHwBitrate(currentId,null,hwBitrate)) {
								Log.e("LVDeviceAdapationReferenceReader","Error in XML database: deviceId:" + currentId + "already added");
							}
						}
					}
				}
			}
			else if (localName.equals("score")) {
				// 	set the score of current limit
				// Text collected since the last element end is used. Because the buffer is reset
				// after every end tag, it contains only this element's content.
				String scoreValue = textBuffer.toString().trim();
				try {
					score = Integer.parseInt(scoreValue);
				} catch (NumberFormatException e) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: score");
					parseFailed = true;
				}
	 		}
			else if (localName.equals("fallback_bitrate")) {
				// 	set the fallback bitrate of current database
				String bitrateValue = textBuffer.toString().trim();
				try {
					database.setFallbackBitrate(Integer.parseInt(bitrateValue));
				} catch (NumberFormatException e) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: fallback bitrate");
					parseFailed = true;
				}
			}
			else if (localName.equals("bitrate")) {
				// 	set the bitrate of current limit
				String bitrateValue = textBuffer.toString().trim();
				try {
					bitrate = Integer.parseInt(bitrateValue);
				} catch (NumberFormatException e) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: bitrate");
					parseFailed = true;
				}
	 		}
			else if (localName.equals("sw_bitrate")) {
				// 	set the bitrate of current limit
				String bitrateValue = textBuffer.toString().trim();
				try {
					swBitrate = Integer.parseInt(bitrateValue);
				} catch (NumberFormatException e) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: bitrate");
					parseFailed = true;
				}
	 		}
			else if (localName.equals("hw_bitrate")) {
				// 	set the bitrate of current limit
				String bitrateValue = textBuffer.toString().trim();
				try {
					hwBitrate = Integer.parseInt(bitrateValue);
					// Outside a limit block this also becomes the database-wide default hardware
					// bitrate. A later top-level element overwrites an earlier one.
					if (inScoreLimits==false) {
						database.setDefaultHwBitrate(Integer.parseInt(bitrateValue));
					}
				} catch (NumberFormatException e) {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: bitrate");
					parseFailed = true;
				}
	 		}
			else if (localName.equals("id")) {
				// add the current text buffer to the list of device ids
				deviceIds.add((textBuffer.toString()).trim());
			}
			else if (localName.equals("level")) {
				// add the current text buffer to the list of android versions
				androidVersions.add((textBuffer.toString()).trim());
			}
			
			// must reset the buffer
			textBuffer = new StringBuffer();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// build the word
			String currentBuffer = new String(ch, start, length);
			// add read character contents to the buffer
			textBuffer.append(currentBuffer);
		}

	}
    
	/**
	 * Every map starts empty and every scalar starts at -1, so a database parsed from XML lacking
	 * a section reports that section as absent, not as zero.
	 */
	public final class DeviceDatabase {
		private Map scoreBitrates = null;
		private Map bitrateByDevice = null;
		private Map swBitrateByDevice = null;
		private Map hwBitrateByDevice = null;
		private int defaultHwBitrate = -1;
		private int fallbackBitrate = -1;
		public DeviceDatabase() {
			scoreBitrates = new HashMap();
			bitrateByDevice = new HashMap();
			swBitrateByDevice = new HashMap();
			hwBitrateByDevice = new HashMap();
		}
		public Map getScoreBitrates() {
			return scoreBitrates;
		}
		public Map getBitrateByDevice() {
			return bitrateByDevice;
		}
		public Map getSwBitrateByDevice() {
			return swBitrateByDevice;
		}
		public Map getHwBitrateByDevice() {
			return hwBitrateByDevice;
		}
		public int getDefaultHwBitrate() {
			return defaultHwBitrate;
		}
		public int getFallbackBitrate() {
			return fallbackBitrate;
		}


		public void putScoreBitrate(int score,int bitrate) {
			scoreBitrates.put(score, bitrate);
		}
		
		public boolean addBitrate(String deviceId, String androidVersion, int value) {
			String bitrateKey = null;
			String sep = null;
			// A version is appended only when both parts are present, giving keys such as
			// "id;level". This matches the lookup format in LVDeviceAdaptation.
			if ((deviceId!=null) & (androidVersion != null)){
				sep = ";";
			}

			if (sep!=null) {
				bitrateKey = deviceId + sep + androidVersion;
			} else {
				if (deviceId != null) {
					bitrateKey = deviceId;
				} else {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: androidVersion alone without device Id");
					return false;
				}
			}
			// This is insert-only: the first value for a key wins, and false reports the duplicate
			// to the caller.
			if (bitrateByDevice.containsKey(bitrateKey)) {
				return false;
			} else {
				bitrateByDevice.put(bitrateKey, value);
				return true;
			}
		}
		
		public boolean addSwBitrate(String deviceId, String androidVersion, int value) {
			String bitrateKey = null;
			String sep = null;
			if ((deviceId!=null) & (androidVersion != null)){
				sep = ";";
			}

			if (sep!=null) {
				bitrateKey = deviceId + sep + androidVersion;
			} else {
				if (deviceId != null) {
					bitrateKey = deviceId;
				}  else {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: androidVersion alone without device Id");
					return false;
				}
			}
			if (swBitrateByDevice.containsKey(bitrateKey)) {
				return false;
			} else {
				swBitrateByDevice.put(bitrateKey, value);
				return true;
			}
		}
		
		public boolean addHwBitrate(String deviceId, String androidVersion, int value) {
			String bitrateKey = null;
			String sep = null;
			if ((deviceId!=null) & (androidVersion != null)){
				sep = ";";
			}
			if (sep!=null) {
				bitrateKey = deviceId + sep + androidVersion;
			} else {
				if (deviceId != null) {
					bitrateKey = deviceId;
				}  else {
					Log.e("LVDeviceAdapationReferenceReader","Error while parsing XML database: androidVersion alone without device Id");
					return false;
				}
			}
			if (hwBitrateByDevice.containsKey(bitrateKey)) {
				return false;
			} else {
				hwBitrateByDevice.put(bitrateKey, value);
				return true;
			}
		}

		public void setDefaultHwBitrate(int value) {
			defaultHwBitrate = value;
		}
		public void setFallbackBitrate(int value) {
			fallbackBitrate= value;
		}
		
	}
}
