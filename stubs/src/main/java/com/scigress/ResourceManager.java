// Stand-in for the workbench's localised resource strings (host class): a key stands for itself.
package com.scigress;

public class ResourceManager {

	public static String getResource(String key) {
		return key;
	}

	public static String getString(String key) {
		return key;
	}

	public static String getMessage(String key, String argument) {
		return key + ": " + argument;
	}
}
