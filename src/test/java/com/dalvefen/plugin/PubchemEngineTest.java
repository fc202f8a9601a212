/*
 * Runs PubchemEngine against local HTTP servers that the engine finds through the pubchemAddress
 * system property. One server, started from PubchemServer.TABLE, serves the whole class. The
 * reply-code test swaps in a second server whose status and body it sets per run, then points the
 * property back. Each run writes a small sample, and the engine's events show the InChI it
 * encoded, the request body it posted and the value stored for its step ID in the sample's
 * calculation_history.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.pubchem.PubchemEngine;
import com.scigress.chemicalsample.SamplePart;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pubchem.PubchemServer;

class PubchemEngineTest {

	@TempDir
	Path dir;

	static String standIn;
	static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the actual port is read back from the bound
		// server.
		server = PubchemServer.start(0, new File(PubchemServer.TABLE));
		standIn = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("pubchemAddress", standIn);
	}

	@AfterAll
	static void stopServer() {
		// Clearing the property leaves no address pointing at a stopped server.
		server.stop(0);
		System.clearProperty("pubchemAddress");
	}

	/** A sample of one atom, InChI adds its hydrogens: 8 is water, 7 ammonia (not in the stand-in's table). */
	private String atom(int anum) throws Exception {
		Files.writeString(dir.resolve("a.csf"), "part\tatoms\nprop\tid\tid\t1\nprop\tanum\tint\t" + anum + "\nprop\txyz\txyz\t0 0 0\n");
		return "a.csf";
	}

	/**
	 * The step ID chooses what is asked for, and dir serves as both plugin and work folder.
	 */
	private List<PluginEventInfo> run(String stepID, String csf) throws Exception {
		PubchemEngine engine = new PubchemEngine();
		engine.setStepID(stepID);
		return EHTEngineTest.run(engine, dir.toFile(), dir.toFile(), csf, "CSF");
	}

	private static Object value(List<PluginEventInfo> events, String key) {
		// Returns the value from the first event that has the key. If no event has it, get throws
		// NoSuchElementException.
		return events.stream().filter(e -> e.get(key) != null).findFirst().get().get(key);
	}

	private static SamplePart history(File csf) {
		return MoleculeIO.createChemicalSample(csf.getPath()).getSamplePart("calculation_history");
	}

	@Test
	void iupacNameAndCidAreAddedToTheSample() throws Exception {
		Files.copy(Path.of("src/test/resources/naphthalene.csf"), dir.resolve("n.csf"));
		List<PluginEventInfo> events = run("PUBCHEM_IUPAC_NAME", "n.csf");
		// The sample file itself is the only output, sent back as CSF.
		assertEquals(Map.of(dir.resolve("n.csf").toFile(), IComputeEngine.TransferrableFiles.CSF), value(events, "Output files"));
		assertEquals("Encoded as InChI=1S/C10H8/c1-2-6-10-8-4-3-7-9(10)5-1/h1-8H", events.get(0).get("StatusLog"));
		SamplePart history = history(dir.resolve("n.csf").toFile());
		assertEquals("naphthalene", history.getProperty("PUBCHEM_IUPAC_NAME").getValue(0));
		assertEquals("Pubchem", history.getProperty("calc_source").getValue(0));

		assertEquals(List.of("started", "finished"), value(run("PUBCHEM_COMPOUND_CID", atom(8)), "Events"));
		// The CID for water is stored as an integer.
		assertEquals(962, history(dir.resolve("a.csf").toFile()).getProperty("PUBCHEM_COMPOUND_CID").getValue(0));
	}

	@Test
	void unknownCompoundOrNoInChiFailsTheJob() throws Exception {
		List<PluginEventInfo> events = run("PUBCHEM_COMPOUND_CID", atom(7));
		assertEquals(List.of("started", "failed"), value(events, "Events"));
		assertEquals("The input record was not found (e.g. invalid CID)", value(events, "Reason"));
		// A failed lookup leaves the sample without a calculation_history part.
		assertNull(history(dir.resolve("a.csf").toFile()));

		// An atoms part with no rows gives an empty structure, so InChI creation fails and logs
		// its error.
		Files.writeString(dir.resolve("empty.csf"), "part\tatoms\nprop\tid\tid\n");
		events = run("PUBCHEM_IUPAC_NAME", "empty.csf");
		assertEquals("Error 98 (no INChI; Empty structure) inp structure #1.", events.get(0).get("StatusLog"));
		assertEquals("InChi creation failed", value(events, "Reason"));
	}

	@Test
	void replyCodesGiveTheirMessagesTheCidIsOneIntegerAndAnUnknownStepPostsNothing() throws Exception {
		// Single-element arrays let the handler read values that the test changes between runs.
		int[] code = {0};
		String[] reply = {"error\n"};
		List<String> posted = new ArrayList<String>();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			// Each request body is recorded, so the number of posts and their encoding can be
			// checked.
			posted.add(new String(x.getRequestBody().readAllBytes()));
			x.sendResponseHeaders(code[0], reply[0].length());
			x.getResponseBody().write(reply[0].getBytes());
			x.close();
		});
		other.start();
		System.setProperty("pubchemAddress", "http://127.0.0.1:" + other.getAddress().getPort());
		try {
			// Each status other than 200 maps to a fixed reason. 418 stands for a code that has no
			// message of its own.
			Map<Integer, String> messages = Map.of(503, "Too many requests or server is busy, retry later",
					500, "Some problem on the server side (such as a database server down, etc.)", 418, "Unknown reply");
			for (Map.Entry<Integer, String> message : messages.entrySet()) {
				code[0] = message.getKey();
				assertEquals(message.getValue(), value(run("PUBCHEM_IUPAC_NAME", atom(8)), "Reason"));
			}
			code[0] = 200;
			// A body of two lines does not parse as one integer CID, so the job fails with the
			// NumberFormatException.
			reply[0] = "962\n963\n";
			String reason = (String) value(run("PUBCHEM_COMPOUND_CID", atom(8)), "Reason");
			assertTrue(reason.startsWith("java.lang.NumberFormatException"), reason);
			// The fourth post, after the three error runs, is the water InChI, form-encoded.
			assertEquals("inchi=InChI%3D1S%2FH2O%2Fh1H2", posted.get(3));

			// An unknown step fails without posting, so the count stays at 4.
			assertEquals("Unknown procedure: PUBCHEM_FORMULA", value(run("PUBCHEM_FORMULA", atom(8)), "Reason"));
			assertEquals(4, posted.size());
		} finally {
			other.stop(0);
			// The property points back at the shared server for the remaining tests.
			System.setProperty("pubchemAddress", standIn);
		}
	}

	@Test
	void licenceIsRefused() {
		// The licence is refused whichever flag is passed.
		assertFalse(new PubchemEngine().isLicensed(false));
		assertFalse(new PubchemEngine().isLicensed(true));
	}
}
