/*
 * Reads a properties resource into a shared Properties object and joins its major, minor and patch
 * entries with dots. load must run first; until then props is null and every getter throws.
 */
package com.talrefen.mm.plugin.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Version {

	public static Properties props;

	public static void load(URL resourceFile) throws Exception {
		props = new Properties();
		try (InputStream in = resourceFile.openStream()) {
			props.load(in);
		}
	}

	public static String getVersionMajor() {
		return props.getProperty("version_major");
	}

	public static String getVersionMinor() {
		return props.getProperty("version_minor");
	}
	public static String getVersionPatch() {
		return props.getProperty("version_patch");
	}

	public static String getVersionInfo(){
		return getVersionMajor()+"."+getVersionMinor()+"."+getVersionPatch();
	}
}
