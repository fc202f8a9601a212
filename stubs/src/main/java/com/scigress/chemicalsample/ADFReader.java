// Stand-in for the workbench's reader of ADF's text output (host class). It reads the plain lines that the
// ADFManager.exe stand-in writes to TAPE41.txt: "electrons N" and "orbital I OCCUPATION", into the sample's
// "orbitals" part (one row per orbital, property "occupation"), replacing orbitals read before.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.BufferedReader;
import java.io.IOException;

public class ADFReader {

	/** Receives what the reader reports while it works. */
	public interface DataProcessingMonitor {

		enum MessageType {
			INFO, WARNING;

			public String getCode() {
				return name();
			}
		}

		void message(String text, MessageType type);
	}

	public static final String ORBITALSID = "orbitals";

	private final BufferedReader reader;
	private DataProcessingMonitor monitor;

	public ADFReader(BufferedReader reader) {
		this.reader = reader;
	}

	public void setProcessingMonitor(DataProcessingMonitor monitor) {
		this.monitor = monitor;
	}

	/** @throws NumberFormatException when a number is malformed */
	public void adfToCAChe(ChemicalSample sample) throws IOException {
		sample.removeSamplePart(ORBITALSID);
		SamplePart orbitals = sample.getOrMakeSamplePart(ORBITALSID);
		DoubleProperty occupation = (DoubleProperty) SampleProperty.make("occupation", DataType.FLOAT);
		orbitals.addProperty(occupation);
		String electrons = "?";
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("electrons") && f.length == 2) {
				electrons = String.valueOf(Integer.parseInt(f[1]));
			} else if (f[0].equals("orbital") && f.length == 3) {
				PartRef ref = orbitals.addNewPart();
				occupation.set(ref, Double.parseDouble(f[2]));
			} else if (!f[0].isEmpty()) {
				report("Skipped: " + line, DataProcessingMonitor.MessageType.WARNING);
			}
		}
		reader.close();
		report("Read " + orbitals.size() + " orbitals for " + electrons + " electrons", DataProcessingMonitor.MessageType.INFO);
	}

	private void report(String text, DataProcessingMonitor.MessageType type) {
		if (monitor != null) {
			monitor.message(text, type);
		}
	}
}
