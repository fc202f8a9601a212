// Stand-in for the workbench's Quantum ESPRESSO input maker (host class): only its reading of a job's settings file.
package com.dalvefen.dataio.qeif;

import com.scigress.KnownProcedures;
import com.scigress.chemicalsample.QEMultiSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class CreateQEInputUtil {

	private static final ObjectInputFilter SETTINGS_FILTER = ObjectInputFilter.Config.createFilter(
			"com.scigress.**;java.lang.*;java.util.*;!*");

	/** Reads the serialized QEMultiSettings of a job's settings file, which must hold settings for the type. */
	public static QEMultiSettings loadSettings(File file, KnownProcedures.QECalcType calcType) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			in.setObjectInputFilter(SETTINGS_FILTER);
			QEMultiSettings settings = (QEMultiSettings) in.readObject();
			if (settings.getSettings(calcType) == null) {
				throw new IOException(file.getName() + " holds no settings for " + calcType);
			}
			return settings;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
