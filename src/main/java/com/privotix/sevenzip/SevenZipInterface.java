package com.privotix.sevenzip;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Names the 7z engine that SevenZipTask extracts with.
 */
public class SevenZipInterface {
	public static String getVersion() {
		Package p = SevenZFile.class.getPackage();
		String version = (p != null) ? p.getImplementationVersion() : null;
		return "commons-compress-" + ((version != null) ? version : "unknown");
	}
}
