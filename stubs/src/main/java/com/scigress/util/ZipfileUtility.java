// Stand-in for the workbench's zip utility (host class): packs a folder into a zip file and unpacks one, with java.util.zip.
package com.scigress.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipfileUtility {

	/**
	 * Packs the folder's files into the zip file.
	 * @param removeFolder - delete the folder once packed
	 * @param withFolderName - entries start with the folder's name, so that unpacking gives the folder back
	 */
	public static void compressFolder(String folder, String zipFile, boolean removeFolder, boolean withFolderName) throws IOException {
		Path source = Path.of(folder);
		Path base = withFolderName ? source.getParent() : source;
		List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			files = walk.sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Path.of(zipFile)))) {
			for (Path file : files) {
				String name = base.relativize(file).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(file)) {
					if (!name.isEmpty()) {
						zip.putNextEntry(new ZipEntry(name + "/"));
					}
				} else {
					zip.putNextEntry(new ZipEntry(name));
					Files.copy(file, zip);
				}
				zip.closeEntry();
			}
		}
		if (removeFolder) {
			for (Path file : files.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(file);
			}
		}
	}

	/** Unpacks the zip file into the folder it lies in. */
	public static void decompressFile(File zipFile) throws IOException {
		Path target = zipFile.getAbsoluteFile().getParentFile().toPath().normalize();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path file = target.resolve(entry.getName()).normalize();
				if (entry.isDirectory()) {
					Files.createDirectories(file);
				} else {
					Files.createDirectories(file.getParent());
					try (OutputStream out = Files.newOutputStream(file)) {
						zip.transferTo(out);
					}
				}
			}
		}
	}
}
