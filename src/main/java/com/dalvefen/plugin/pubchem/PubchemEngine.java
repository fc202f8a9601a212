package com.dalvefen.plugin.pubchem;

import com.dalvefen.dataio.InChiWorker;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.SimpleEngine;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.Util;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interface to Pubchem<br>
 * Built by pushing molecular structure information as InChI to the given URL and
 * parsing the reply. Calls to Pubchem are throttled to at most one every half second.<br>
 * 
 */
public class PubchemEngine extends SimpleEngine {
	
	/** Used for logging */
	private static final Logger m_log = LogManager.getLogger(PubchemEngine.class);
	
	/**
	 * Description of a REST API reply
	 */
	private enum PugRest {
		SUCCESS(200, "Success"),
		ACCEPTED(202, "Accepted (asynchronous operation pending)"),
		BAD_REQUEST(400, "Request is improperly formed (syntax error in the URL, POST body, etc.)"),
		NOT_FOUND(404, "The input record was not found (e.g. invalid CID)"),
		NOT_ALLOWED(405, "Request not allowed (such as invalid MIME type in the HTTP Accept header)"),
		TIMEOUT(504, "The request timed out, from server overload or too broad a request"),
		SERVER_BUSY(503, "Too many requests or server is busy, retry later"),
		UNIMPLEMENTED(501, "The requested operation has not (yet) been implemented by the server"),
		SERVER_ERROR(500, "Some problem on the server side (such as a database server down, etc.)"),
		UNKNOWN(500, "Unknown error"),
		;

		private int statusCode;
		private String message;

		PugRest(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}
		
		/**
		 * Return the first status matching the given HTTP reply code
		 * @param statusCode - HTTP reply code
		 * @return - tag identifying the result, or null if none matches
		 */
		public static PugRest forStatusCode(int statusCode) {
			// Both SERVER_ERROR and UNKNOWN use 500, and since values() keeps declaration order,
			// 500 always maps to SERVER_ERROR.
			for (PugRest candidate : values()) {
				if (candidate.statusCode == statusCode) return candidate;
			}
			return null;
		}
		
		/**
		 * Obtain human-readable description of the status 
		 * @return human-readable description of the status
		 */
		public String getMessage() {
			return message;
			
		}
		
	}
	
	/**
	 * Known procedure with their identifying tags and URLs
	 */
	private enum QueryType {
		PUBCHEM_IUPAC_NAME("https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/inchi/property/IUPACName/TXT"), 
		PUBCHEM_COMPOUND_CID("https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/inchi/cids/TXT"),
		;

		private String url;

		QueryType(String url) {
			this.url = url;
		}
		
		/**
		 * Return URL that evokes the procedure; the system property pubchemAddress replaces its address
		 * @return URL of the procedure
		 */
		public String getURL() {
			return url.replace("https://pubchem.ncbi.nlm.nih.gov", System.getProperty("pubchemAddress", "https://pubchem.ncbi.nlm.nih.gov"));
		}
		
		/**
		 * Obtain procedure from its tag 
		 * @param name - procedure tag
		 * @return procedure identifier Enum corresponding to the given string or null
		 */
		public static QueryType forName(String name) {
			// Matches the exact, case-sensitive constant name, so the step ID must read
			// PUBCHEM_IUPAC_NAME or PUBCHEM_COMPOUND_CID.
			for (QueryType type : values()) {
				if (type.name().equals(name)) return type;
			}
			return null;
		}
	}

	@Override
	public String getName() {
		return "Pubchem";
	}
	
	@Override
	public String getDescription() {
		return "Interface to Pubchem";
	}
	

	/** Time of the last call to Pubchem, used for throttling */
	private static long lastTokenTime = 0L ;
	
	@Override
	public SettingsBean getSettingsBean() {
		// Returns a bean for the first input tagged as settings; the order is whatever the key set
		// of inputSet yields, and null means no settings file was supplied.
		for (File input : inputSet.keySet()) {
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) return new PubchemSettingsBean(input);
		}
		return null;
	}
	
	@Override
	protected boolean execute() throws Exception {
		
		ChemicalSample cs = MoleculeIO.createChemicalSample(getInputFile().getAbsolutePath());
		InChiWorker worker = new InChiWorker();
		worker.makeINCHIinput(cs, workDir);
		InChiWorker.Result inchiResult = worker.runINCHI(workDir);
		String inChi = inchiResult.getInChi();
		// Both branches fail the run; the only difference is whether the InChI tool's own message
		// or a generic one goes to the details channel.
		if (inChi == null) {
			if (inchiResult.getErrorMessage() != null) {
				message(IComputeEngine.MessageChannel.DETAILS, inchiResult.getErrorMessage());
				failed("InChi creation failed");
			}
			else {
				message(IComputeEngine.MessageChannel.DETAILS, "Could not create InChi for the sample");
				failed("InChi creation failed");
			}
			return false;
		}
		message(IComputeEngine.MessageChannel.DETAILS, "Encoded as " + inChi);

		QueryType queryType = QueryType.forName(stepID);
		if (queryType==null) {
			failed("Unknown procedure: "+stepID);
			return false;
		}
		
		String queryURL = queryType.getURL();
		
		// Throttling happens only after the InChI is built and the procedure is known, so runs
		// that fail earlier never use up a request slot.
		takeNarrowPath();
		
		String httpCharset = "UTF-8";
		HttpURLConnection connection = (HttpURLConnection) new URL(queryURL).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Accept-Charset", httpCharset);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+httpCharset);
		connection.setReadTimeout(60_000);
		connection.setConnectTimeout(60_000);
		
		// The InChI is URL-encoded because it is sent as the value of a form field, and characters
		// such as '=' or '/' in it would otherwise break the body.
		String encodedInChi = URLEncoder.encode(inChi, httpCharset);
		try (DataOutputStream output = new DataOutputStream(connection.getOutputStream());) {
		    String queryString = "inchi="+ encodedInChi;
		    output.write(queryString.getBytes(httpCharset));
		}
		
		m_log.info("Posted a query");
		
		// Reading the response code sends the request and blocks until a reply arrives or one of
		// the 60 second timeouts set above runs out.
		int statusCode = connection.getResponseCode();
		
		if (statusCode==HttpURLConnection.HTTP_OK) {
			StringBuffer input = new StringBuffer();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String line = null;
				// Reply lines are joined with '\n' and without a trailing newline, so a one-line
				// reply is passed on exactly as received.
				while ((line=in.readLine())!=null) {
					if (input.length()>0) input.append('\n');
					input.append(line);
				}
			}
			// Only the field matching the procedure is filled in; the other stays null, so
			// updateChemicalSample adds a single property to the new history entry.
			if (queryType == QueryType.PUBCHEM_IUPAC_NAME) updateChemicalSample(cs, input.toString(), null);
			else if (queryType == QueryType.PUBCHEM_COMPOUND_CID) updateChemicalSample(cs, null, input.toString());
			MoleculeIO.save(cs);
			
			message(IComputeEngine.MessageChannel.DETAILS, "Received a valid reply: "+input.toString());

			// Return values
			HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, IComputeEngine.TransferrableFiles>();
			outputFiles.put(getInputFile(), IComputeEngine.TransferrableFiles.CSF);
			finished(outputFiles, 0);
		}
		else {
			// Any status other than 200, including 202, counts as a failure; codes missing from
			// PugRest are reported as an unknown reply.
			PugRest status = PugRest.forStatusCode(statusCode); 
			if (status!=null) {
				failed(status.getMessage());
			}
			else {
				failed("Unknown reply");
			}
			// The connection is dropped with any error body it holds, so its socket is not left open.
			connection.disconnect();
		}
		
		// A pending termination request changes only the status text shown, not the value
		// returned.
		if (terminateRequest == null) message(IComputeEngine.MessageChannel.TASK_STATUS, "Finished");
		else message(IComputeEngine.MessageChannel.TASK_STATUS, "Stopped by user");
		
		// True only for a 200 reply; every failure path above has already reported its reason
		// through failed().
		return statusCode == HttpURLConnection.HTTP_OK;
	}


	/**
	 * Update the Chemical Sample with the information obtained from Pubchem
	 * @param cs - sample to update
	 * @param iupacName - something to add under PUBCHEM_IUPAC_NAME tag, possibly null
	 * @param compoundID - something to add under PUBCHEM_COMPOUND_CID tag, possibly null
	 * @throws IOException - if the sample cannot be updated
	 */
	private void updateChemicalSample(ChemicalSample cs, String iupacName, String compoundID) throws IOException {
		// Each call adds a new history entry, so repeated runs leave one entry per query and never
		// overwrite earlier results.
		CalculationHistory history = (CalculationHistory) cs.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
		PartRef entryRef = history.addNewPart();
		if (iupacName!=null) {
			StringProperty iupacNameProp = (StringProperty)history.getOrMakeProperty("PUBCHEM_IUPAC_NAME");
			iupacNameProp.set(entryRef, iupacName);
		}
		if (compoundID!=null){	
			IntProperty cidProperty = (IntProperty)history.getOrMakeProperty("PUBCHEM_COMPOUND_CID");
			// The reply is parsed as a single integer; a reply holding several CIDs on separate
			// lines, or any text, makes parseInt throw.
			cidProperty.set(entryRef, Integer.parseInt(compoundID));
		}
		// The entry is marked as coming from Pubchem even when both values are null.
		history.setCalcSource(entryRef, DataDictionary.getInstance().getOrMakeNameID("Pubchem"));
	}
	
	/**
	 * Entry point for testing on a fixed local sample file
	 * @param argv - not used
	 * @throws Exception - if anything goes wrong
	 */
	public static void main(String[] argv) throws Exception {
		PubchemEngine engine = new PubchemEngine();
		
		File inputFile = new File("C:\\Users\\sampleuser\\Documents\\SCIGRESS Projects\\Testy\\naphtalene.csf");
		File tmpFolder = Util.createUniqueFile(inputFile, "tmp");
		tmpFolder.mkdir();
		FileUtils.copyFileToDirectory(inputFile, tmpFolder);

		engine.setWorkDirectory(tmpFolder);
		engine.addInputFile(inputFile.getName(), IComputeEngine.TransferrableFiles.CSF);
		engine.execute(new PluginListener() {

			@Override
			public void jobStarted(PluginEventInfo info) {
				m_log.info("job started");
			}

			@Override
			public void jobProgressed(PluginEventInfo info) {
				String message = (String)info.get("StatusLog");
				m_log.info(message);
			}

			@Override
			public void jobFinished(PluginEventInfo info) {
				HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = (HashMap<File, IComputeEngine.TransferrableFiles>)info.get("Output files");
				int fileCount = (outputFiles!=null)? outputFiles.size():0;
				m_log.info("job finished with "+fileCount+" output file(s)");
			}

			@Override
			public void jobFailed(PluginEventInfo info) {
				m_log.info("job failed");
			}
		});
	}

	/** 
	 * Given the context, decide if this plugin can run
	 * @param server - true if running under server, false on client side
	 * @return true if the plugin can run on the given side 
	 */
	@Override
	public boolean isLicensed(boolean server) {
		try {
			// A missing engine licence blocks only the server side; on the client the method goes
			// on to check the interface licence.
			if (engineLicense == null) engineLicense = PluginLicense.getInstance(License.Feature.PUBCHEM_ENG, false);
		}
		catch (RuntimeException e) {
			if (server) return false;
		}
		
		try {
			if (interfaceLicense == null) interfaceLicense = PluginLicense.getInstance(License.Feature.PUBCHEM_IF, false);
		}
		catch (RuntimeException e) {
			// Without an interface licence the plugin cannot run on either side.
			return false;
		}
		
		// The instance is cached, but the feature is checked again on every call.
		return interfaceLicense.isFeatureLicensed(License.Feature.PUBCHEM_IF);
	}

	/**
	 * Sleep for just enough time to ensure our code does not request service more often than half second.
	 * Blocks execution to ensure service is requested at a safe rate, while "narrow path" is almost a lock,
	 * we tolerate given level of unfairness. 
	 */
	private static synchronized void takeNarrowPath() {
		long throttleTime = 500L; 
		long currentTime = System.currentTimeMillis();
		// Milliseconds still to wait so that consecutive calls are at least 500 ms apart; with the
		// last call 200 ms ago this gives 500 - 200 = 300 ms of sleep, and a zero or negative
		// value means no wait.
		long waitTime = throttleTime - (currentTime - lastTokenTime);
		if (waitTime>0) {
			try {
				Thread.sleep(waitTime);
			}
			catch (InterruptedException e) {
				// just wake up early 
			}
			// The time is read again after sleeping so the next caller measures its 500 ms from
			// when this call actually proceeds, including an early wake-up after an interrupt.
			lastTokenTime = System.currentTimeMillis();
		}
		else {
			lastTokenTime = currentTime;
		}
	}

}
