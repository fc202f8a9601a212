// Stand-in for the workbench's chemical sample reader and writer (host class), in a plain text format of its own.
package com.dalvefen.dataio;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The text format, UTF-8, fields separated by one tab:
 * <pre>
 * # chemical sample
 * part	NAME
 * prop	NAME	TYPE	VALUE0	VALUE1	...
 * </pre>
 * A "part" line starts a part; each "prop" line after it is one property of that part, TYPE is a DataType
 * name in lower case (string, int, float, hex, xyz, dflag, id) and VALUEi the value of row i. Every part has
 * an "id" property with the row IDs. An unset value is \N; in other values \ , tab, newline and carriage return
 * are written \\ \t \n \r. An xyz value is "x y z". Empty lines and lines starting with # are skipped.
 */
public class MoleculeIO {

	private static final String UNSET = "\\N";

	/** Reads a sample; the sample keeps the path for save. */
	public static ChemicalSample createChemicalSample(String path) {
		ChemicalSample cs = new ChemicalSample(path, CACheFileType.getFileType(path));
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			SamplePart part = null;
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t", -1);
				if (f[0].equals("part") && f.length == 2) {
					part = cs.getOrMakeSamplePart(f[1]);
				} else if (f[0].equals("prop") && f.length >= 3 && part != null) {
					SampleProperty property = part.getProperty(f[1]);
					if (property == null) {
						property = SampleProperty.make(f[1], DataType.valueOf(f[2].toUpperCase()));
						part.addProperty(property);
					}
					for (int i = 3; i < f.length; i++) {
						property.put(i - 3, f[i].equals(UNSET) ? null : property.parse(unescape(f[i])));
					}
				} else {
					throw new IOException(path + ":" + lineNumber + ": not a chemical sample line");
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return cs;
	}

	/** Writes the sample, or the map kept with it when the path is a map file's. */
	public static void write(ChemicalSample cs, String path) {
		if (cs.getMap() != null && CACheFileType.endsWithIMAPCompatibleSuffix(path)) {
			try {
				cs.getMap().write(new File(path));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return;
		}
		try (Writer out = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
			out.write("# chemical sample\n");
			for (SamplePart part : cs.getSampleParts()) {
				out.write("part\t" + part.getName() + "\n");
				for (SampleProperty property : part.getProperties()) {
					StringBuilder line = new StringBuilder("prop\t" + property.getName() + "\t"
							+ property.getDataType().name().toLowerCase());
					for (int i = 0; i < property.size(); i++) {
						Object value = property.getValue(i);
						line.append('\t').append(value == null ? UNSET : escape(property.format(value)));
					}
					out.write(line.append('\n').toString());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the sample back to the path it has. */
	public static void save(ChemicalSample cs) {
		write(cs, cs.getPath());
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
