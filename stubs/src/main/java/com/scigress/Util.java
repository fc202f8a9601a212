// Stand-in for the workbench's utilities (host class): platform checks, number parsing and file helpers.
package com.scigress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Util {

	public static final String FILE_SEPARATOR = File.separator;

	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindowsPlatform() {
		return OS.startsWith("windows");
	}

	public static boolean isLinuxPlatform() {
		return OS.startsWith("linux");
	}

	public static boolean isMacOSXPlatform() {
		return OS.startsWith("mac");
	}

	/** Parses a number written with a point or a Fortran exponent (1.0D-3); throws NumberFormatException otherwise. */
	public static double parseDouble(String text) {
		return Double.parseDouble(text.trim().replace('D', 'E').replace('d', 'e'));
	}

	/** Appends the content of source to the end of destination, creating it when missing. */
	public static void appendFile(File source, File destination) throws IOException {
		Files.write(destination.toPath(), Files.readAllBytes(source.toPath()),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** A file that does not exist yet: base with its extension replaced by the given one, numbered when taken. */
	public static File createUniqueFile(File base, String extension) {
		String name = base.getName();
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		File file = new File(base.getParentFile(), stem + "." + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(base.getParentFile(), stem + "_" + i + "." + extension);
		}
		return file;
	}

	/** A file beside the given one that does not exist yet: its name numbered before the extension (a_1.txt ...). */
	public static File createUniqueFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File unique = file;
		for (int i = 1; unique.exists(); i++) {
			unique = new File(file.getParentFile(), stem + "_" + i + extension);
		}
		return unique;
	}

	/** A file in dir that does not exist yet: prefix, a number from 1, then the extension (folder1.zip ...). */
	public static File createUniqueFile(File dir, String prefix, String extension) {
		File unique = null;
		for (int i = 1; unique == null || unique.exists(); i++) {
			unique = new File(dir, prefix + i + "." + extension);
		}
		return unique;
	}
}
