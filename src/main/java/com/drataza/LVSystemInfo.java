/*
 * Holds device, codec and benchmark figures as public fields filled by other code, and toString
 * renders them as newline-separated name=value lines. String fields start null and print as "null"
 * if unset; int fields start at 0 except codecTypeException, which starts at -1.
 */
package com.drataza;

public class LVSystemInfo {
	
	public String codecName = null;
	public String deviceModel = null;
	public String deviceManufacturer = null;
	public String deviceProduct = null;
	public String deviceBrand = null;
	public String deviceName = null;
	public String deviceBoard = null;
	public String devicePlatform = null;
	public String osArch = null;
	public String libArch = null;
	/**
	 * Printed in hexadecimal by toString.
	 */
	public int codecColorFormat = 0;
	public int androidVersion = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public int cpuCount = 0;
	public int cpuMaxFrequency = 0;
	public int cpuScore = 0;
	public int gpuTextureUpScore = 0;
	public int cpuBenchmarkScore = 0;
	public int copyBenchmarkScore = 0;
	
	/**
	 * Codes -1 to 6 have labels in toString; -1 prints as "Unknown".
	 */
	public int codecTypeException = -1;
	
	@Override
	public String toString(){
		// A code outside -1 to 6 leaves this null, printed as "null".
		String codecTypeExceptionStr = null;
	    switch(codecTypeException){
	    case -1:       codecTypeExceptionStr = "Unknown" ;  break;
	    case 0:        codecTypeExceptionStr = "Default" ;  break;
	    case 1:        codecTypeExceptionStr = "HW/MC_TU";  break;
	    case 2:        codecTypeExceptionStr = "HW/MC_NT";  break;
	    case 3:        codecTypeExceptionStr = "HW/SF_TU";  break;
	    case 4:        codecTypeExceptionStr = "HW/SF_NT";  break;
	    case 5:        codecTypeExceptionStr = "SW" ;       break;
	    case 6:        codecTypeExceptionStr = "AML" ;      break;
	    }
		// Order differs from declaration, codec lines first, and the last line has no trailing
		// newline.
		return  "codecColorFormat=0x"   + Integer.toHexString(codecColorFormat) + "\n"         +
				"codecName="            + codecName +                             "\n"         +
				"codecTypeException="   + codecTypeExceptionStr +                 "\n"         +
				"androidVersion="       + androidVersion +                        "\n"         +
				"screenWidth="          + screenWidth +                           "\n"         +
				"screenHeight="         + screenHeight +                          "\n"         +
				"cpuCount="             + cpuCount +                              "\n"         +
				"cpuMaxFrequency="      + cpuMaxFrequency +                       "\n"         +
				"cpuScore="             + cpuScore +                              "\n"         +
			    "gpuTextureUpScore="    + gpuTextureUpScore +                     "\n"         +
			    "cpuBenchmarkScore="    + cpuBenchmarkScore +                     "\n"         +
			    "copyBenchmarkScore="   + copyBenchmarkScore +                    "\n"         +
				"deviceModel="          + deviceModel  +                          "\n"         +
				"deviceManufacturer="   + deviceManufacturer  +                   "\n"         +
				"deviceProduct="        + deviceProduct  +                        "\n"         +
				"deviceBrand="          + deviceBrand  +                          "\n"         +
				"deviceName="           + deviceName   +                          "\n"         +
				"deviceBoard="          + deviceBoard +                           "\n"         +
				"devicePlatform="       + devicePlatform +                        "\n"         +
				"osArch="               + osArch +                                "\n"         +
				"libArch="              + libArch;
	}
}
