/*
 * Tests LAMMPSEngine and LAMMPSBinary against executables that really run. The first three tests
 * cover how the binary is found: command lines built from system properties, identification from a
 * command's output, and a folder search for the Windows layout. The last two minimise and simulate
 * a sample through EHTEngineTest.run, check the final events and written files, and stop a long
 * run part way.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SIMMap;
import com.dalvefen.iplugin.IComputeEngine.TerminateMethod;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSPotential;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs Debian's lmp (package lammps) on four Lennard-Jones atoms. */
class LAMMPSEngineTest {

	@TempDir
	Path dir;

	/**
	 * Copies the named resources into the work folder. isLicensed(false) is called before anything
	 * else; the next test shows that this call is when the binary is chosen, even though it
	 * returns false.
	 */
	private LAMMPSEngine engine(String stepID, String... resources) throws Exception {
		for (String name : resources) {
			Files.copy(Path.of("src/test/resources/lammps", name), dir.resolve(name));
		}
		LAMMPSEngine engine = new LAMMPSEngine();
		assertFalse(engine.isLicensed(false));
		engine.setStepID(stepID);
		return engine;
	}

	private static Object end(List<PluginEventInfo> events, String key) {
		// Events sits in the last event; every other key is read from the one before it.
		return events.get(events.size() - (key.equals("Events") ? 1 : 2)).get(key);
	}

	@Test
	void detectionRemembersTheBinaryBehindTheRefusingLicence() throws Exception {
		LAMMPSEngine engine = engine(null);
		// With no properties set, the command is the bare lmp name.
		assertEquals(List.of("lmp", "-in", "a.lin"), engine.buildCommandLine("a.lin", new HashMap<String, String>()));
		try {
			// After isLicensed with LAMMPSHomePath set, two processes give an mpirun -np 2 prefix
			// and the full path of lmp in that folder.
			System.setProperty("LAMMPSHomePath", "/usr/bin");
			assertFalse(engine.isLicensed(false));
			engine.setNumberOfProcesses(2);
			assertEquals(List.of("mpirun", "-np", "2", "/usr/bin/lmp", "-in", "a.lin"), engine.buildCommandLine("a.lin", new HashMap<String, String>()));
			// LAMMPSExePath is used over LAMMPSHomePath; index 3 is the binary, after mpirun, -np
			// and 2.
			System.setProperty("LAMMPSExePath", "/opt/lammps/lmp_custom");
			assertFalse(engine.isLicensed(false));
			assertEquals("/opt/lammps/lmp_custom", engine.buildCommandLine("a.lin", new HashMap<String, String>()).get(3));
		} finally {
			System.clearProperty("LAMMPSHomePath");
			System.clearProperty("LAMMPSExePath");
		}
	}

	@Test
	void identificationFromTheHelpOutput() {
		LAMMPSBinary binary = new LAMMPSBinary(LAMMPSBinary.Type.LMP, EngineWrapper.Platform.WSL);
		// identifyLinuxBinary runs the given command. Output naming MPI stubs means a serial
		// build, other LAMMPS output means LMP, and a failing command gives null.
		assertEquals(LAMMPSBinary.Type.LMP, LAMMPSBinary.identifyLinuxBinary(binary, new String[] {"lmp", "-help"}));
		assertEquals(LAMMPSBinary.Type.LMP_SERIAL, LAMMPSBinary.identifyLinuxBinary(binary, new String[] {"echo", "MPI v1.0: LAMMPS MPI STUBS"}));
		assertEquals(LAMMPSBinary.Type.LMP, LAMMPSBinary.identifyLinuxBinary(binary, new String[] {"echo", "LAMMPS"}));
		assertNull(LAMMPSBinary.identifyLinuxBinary(binary, new String[] {"false"}));
	}

	@Test
	void windowsSearchInAFolderRunsTheFoundLmpExeAndKnowsTheSerialBuild() throws Exception {
		// A shell script under the Windows name that prints an MPICH version line; setExecutable
		// must succeed for the search to run it.
		Files.writeString(dir.resolve("lmp.exe"), "#!/bin/sh\necho 'MPICH Version: 3.4'\n");
		assertTrue(file("lmp.exe").setExecutable(true));
		LAMMPSBinary binary = LAMMPSBinary.search(EngineWrapper.Platform.WINDOWS, dir.toString());
		assertEquals(LAMMPSBinary.Type.LMP_EXE_MPICH, binary == null ? null : binary.getType());
		// Once an lmp_serial.exe is present, the search returns the serial type, which is not MPI.
		Files.writeString(dir.resolve("lmp_serial.exe"), "");
		binary = LAMMPSBinary.search(EngineWrapper.Platform.WINDOWS, dir.toString());
		assertEquals(LAMMPSBinary.Type.LMP_SERIAL_EXE, binary.getType());
		assertFalse(binary.getType().isMPI());
	}

	@Test
	void minimizeWritesTheMinimisedAtomsIntoTheCleanedSample() throws Exception {
		LAMMPSEngine engine = engine("LAMMPS_MINIMIZE", "lj.csf", "lj.min.lin");
		// A serialised LAMMPSPotential written as lj.lpo; the assertion that Cu_u3.eam exists
		// after the run relies on it.
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dir.resolve("lj.lpo")))) {
			out.writeObject(new LAMMPSPotential("Cu_u3.eam"));
		}
		List<PluginEventInfo> events = EHTEngineTest.run(engine, dir.toFile(), dir.toFile(), "lj.csf", "CSF");
		assertEquals(List.of("started", "finished"), end(events, "Events"));
		// Map equality requires exactly these four outputs and types.
		assertEquals(Map.of(file("lj.csf"), TransferrableFiles.CSF, file("lj.min.log"), TransferrableFiles.CUSTOM,
				file("lj.min.bin"), TransferrableFiles.CUSTOM, file("lj.min.restart.1"), TransferrableFiles.CUSTOM), end(events, "Output files"));
		assertTrue(Files.exists(dir.resolve("Cu_u3.eam")));
		ChemicalSample cs = MoleculeIO.createChemicalSample(file("lj.csf").getPath());
		assertNull(cs.getSamplePart("calculation_history"));
		Atoms atoms = cs.getAtomsTable();
		assertNull(atoms.getProperty("charge"));
		for (int i = 1; i < 4; i++) {
			double[] a = atoms.getXYZProperty().getXYZ(0), b = atoms.getXYZProperty().getXYZ(i);
			// Each of atoms 1 to 3 must end 2^(1/6) ≈ 1.1225 from atom 0, within 1e-4; that is the
			// separation where a 12-6 Lennard-Jones pair with unit σ has its lowest energy.
			assertEquals(Math.pow(2, 1.0 / 6), Math.hypot(a[0] - b[0], Math.hypot(a[1] - b[1], a[2] - b[2])), 1e-4);
		}
	}

	@Test
	@Timeout(120)
	void dynamicsGivesAMapUnlessStopped() throws Exception {
		LAMMPSEngine engine = engine("LAMMPS_DYNAMICS", "lj.csf", "lj.md.lin");
		List<PluginEventInfo> events = EHTEngineTest.run(engine, dir.toFile(), dir.toFile(), "lj.csf", "CSF");
		assertEquals(TransferrableFiles.MAPFILE, ((Map<?, ?>) end(events, "Output files")).get(file("lj.md.sim")));
		try (SIMMap map = new SIMMap(file("lj.md.sim"))) {
			assertEquals(5, map.getFrameCount());
			assertEquals(200.0, map.getTime(4));
			assertEquals("1", map.getElements()[3]);
			assertEquals(10.0, map.getCell(0)[2]);
		}

		// Both outputs are deleted, because the stop thread waits for lj.md.bin to reappear and
		// the final check needs lj.md.sim to be absent.
		Files.delete(dir.resolve("lj.md.sim"));
		Files.delete(dir.resolve("lj.md.bin"));
		// A run this long cannot finish before the stop request arrives.
		Files.writeString(dir.resolve("lj.md.lin"), Files.readString(dir.resolve("lj.md.lin")).replace("run 200", "run 100000000"));
		Thread stop = new Thread(() -> {
			// Spins until the run starts writing lj.md.bin; the 120-second timeout bounds the test
			// if it never appears.
			while (!Files.exists(dir.resolve("lj.md.bin"))) {
				Thread.onSpinWait();
			}
			engine.sendTerminate(TerminateMethod.STOP);
		});
		stop.start();
		// The same engine is run again, this time with no input-file arguments.
		events = EHTEngineTest.run(engine, dir.toFile(), dir.toFile());
		assertEquals(List.of("started", "failed"), end(events, "Events"));
		// A stop ends as failed with this reason and leaves no map.
		assertEquals("Stopped by user", end(events, "Reason"));
		assertFalse(Files.exists(dir.resolve("lj.md.sim")));
	}

	private File file(String name) {
		return dir.resolve(name).toFile();
	}
}
