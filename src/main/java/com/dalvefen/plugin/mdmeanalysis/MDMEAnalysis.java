/*
 * Runs one molecular-dynamics trajectory analysis as a plugin engine and returns its result files.
 * The analysis kind comes from the name of the settings input file. execute finds the settings and
 * a trajectory map among the inputs or in workDir, parses the settings, builds the analyzer
 * through getAnalyzer, and runs it with this engine as its progress listener. It then writes
 * results unless termination was requested. The inherited inputSet, workDir and terminateRequest
 * are shared across methods, and physPropSettings is filled in execute before getAnalyzer reads
 * it.
 */
package com.dalvefen.plugin.mdmeanalysis;

import com.dalvefen.dataio.SCIGRESSMap;
import com.dalvefen.dataio.SIMMap;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.SimpleEngine;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.mdme.MDMEAnalysisSettingsBean;
import com.esotericsoftware.yamlbeans.YamlWriter;
import com.scigress.CACheFileType;
import com.scigress.ProgressListener;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.IMap;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.jfreeproxy.AnalysisXYResult;
import com.scigress.workspace.md.analysis.AnalysisSettings;
import com.scigress.workspace.md.analysis.AnalysisXYResultReader;
import com.scigress.workspace.md.analysis.DensityDistributionFunc;
import com.scigress.workspace.md.analysis.DensityDistributionSettings;
import com.scigress.workspace.md.analysis.DiffFunc;
import com.scigress.workspace.md.analysis.DiffFuncSettings;
import com.scigress.workspace.md.analysis.IAnalyzer;
import com.scigress.workspace.md.analysis.IAnalyzerXY;
import com.scigress.workspace.md.analysis.InterferenceFunction;
import com.scigress.workspace.md.analysis.InterferenceFunctionSettings;
import com.scigress.workspace.md.analysis.Method;
import com.scigress.workspace.md.analysis.PairFunc;
import com.scigress.workspace.md.analysis.PairFuncSettings;
import com.scigress.workspace.md.analysis.PhysicalPropertiesAnalyzer;
import com.scigress.workspace.md.analysis.RacfFunc;
import com.scigress.workspace.md.analysis.RacfFuncSettings;
import com.scigress.workspace.md.analysis.SffFunc;
import com.scigress.workspace.md.analysis.SffFuncSettings;
import com.scigress.workspace.md.analysis.VacfFunc;
import com.scigress.workspace.md.analysis.VacfFuncSettings;
import com.scigress.workspace.md.analysis.ViscFunc;
import com.scigress.workspace.md.analysis.ViscFuncSettings;
import com.scigress.workspace.md.analysis.VoroFunc;
import com.scigress.workspace.md.analysis.VoroFuncSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MDMEAnalysis extends SimpleEngine implements ProgressListener {
	
	/**
	 * Fetched lazily by isLicensed and kept for later calls and the getters.
	 */
	private License interfaceLicense;
	private License engineLicense;
	/**
	 * Fixed name inside workDir, so a second physical-properties run in the same directory
	 * overwrites the earlier result.
	 */
	private static final String RESULT_FILE_NAME = "result.yaml";
        /**
         * Set only when the settings file is customizable.set. getAnalyzer uses it instead of its
         * settings argument for PHYS_PROP.
         */
        private MDMEAnalysisSettingsBean physPropSettings;

	public String getName() { return "MD-ME Analysis"; }
	
	public String getDescription() { return "Performs analyses on MD-ME trajectories."; }

	protected boolean execute() throws Exception {
		
		AnalysisSettings settings = null;
		Method analysisMethod = null;
		
		File analysisSettingsFile = null;
		// If several inputs are tagged SETTINGS, the one visited last by the iteration is kept.
		for (File input : inputSet.keySet())
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS)
				analysisSettingsFile = input;
		
		if (analysisSettingsFile == null) {
			failed("Analysis settings file not specified"); return false; }
                else
                if (analysisSettingsFile.getName().equals("customizable.set"))
                {
                    // A settings bean file named customizable.set selects the physical properties analysis.
                    physPropSettings = new MDMEAnalysisSettingsBean(analysisSettingsFile);
                    analysisMethod = Method.PHYS_PROP;
                }
                else
                {
        		// The method name is the file name up to its first dot, for example PAR_RIN.set
        		// gives PAR_RIN, which must match a Method constant exactly, case included.
        		String analysisMethodName = analysisSettingsFile.getName().substring(0, analysisSettingsFile.getName().indexOf('.'));
        		// valueOf throws for unknown names, and that is swallowed so the null check below
        		// can report the bad name.
        		try { analysisMethod = Method.valueOf(analysisMethodName); } catch (IllegalArgumentException e) { }
        		if (analysisMethod == null)
        			{ failed("Analysis settings file name does not indicate a valid analysis method: " + analysisMethodName); return false; }
        		settings = parseSettings(analysisMethod, analysisSettingsFile);
                }

		message(IComputeEngine.MessageChannel.TASK_NAME, analysisMethod + " analysis");

		File mapFile = null;
		for (File input : inputSet.keySet())
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.EXTERNAL_MD_MAP)
				mapFile = input;
		// An explicitly given map that is missing fails outright rather than falling back to the
		// directory scan.
		if (mapFile != null && !mapFile.exists()) 
			{ failed("Specified map file does not exist: " + mapFile.getAbsolutePath()); return false; }
		
		// Fallback scan of the working directory. If several files have a map-compatible suffix,
		// the last one listed wins.
		if (mapFile == null)
			for (File file : workDir.listFiles())
				if (file.isFile() && CACheFileType.endsWithIMAPCompatibleSuffix(file.getName()))
					mapFile = file;
		if (mapFile == null)
			{ failed("Input map file not specified and cannot be located"); return false; }
		
		message(IComputeEngine.MessageChannel.TASK_STATUS, "Loading " + mapFile.getName());
		// Files with the SIM suffix load as SIMMap, and every other compatible file loads as
		// SCIGRESSMap.
		IMap map = mapFile.getName().endsWith(CACheFileType.SIMsuffix)? new SIMMap(mapFile) : new SCIGRESSMap(mapFile);
		
		message(IComputeEngine.MessageChannel.TASK_STATUS, "Calculating MD analysis");
		IAnalyzer analyzer = getAnalyzer(analysisMethod, map, settings);
		// Passing this routes progress to calcProgressed, whose return value lets the analyzer
		// stop early.
		analyzer.calc(this);
		
		message(IComputeEngine.MessageChannel.TASK_STATUS, "MD analysis finished");
		
		HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, IComputeEngine.TransferrableFiles>();
		// A terminated run still reports finished, but with an empty output map.
		if (terminateRequest == null) {
			// Checked in this order, so an analyzer matching more than one type takes the earliest
			// branch. VoroFunc supplies its own result file.
			if (analyzer instanceof VoroFunc) {
				outputFiles.put(((VoroFunc)analyzer).getResultFile(), IComputeEngine.TransferrableFiles.MD_ANALYSIS);
			} else if (analyzer instanceof PhysicalPropertiesAnalyzer) {
				File resultFile = new File(workDir, RESULT_FILE_NAME);
                                // The writer is closed by try-with-resources even if the YAML
                                // write throws.
                                try (FileWriter writer = new FileWriter(resultFile)) {
                                    YamlWriter yamlWriter = new YamlWriter(writer);
                                    yamlWriter.write(((PhysicalPropertiesAnalyzer) analyzer).getPhysicalProperties());
                                    yamlWriter.close();
				} 
				
				outputFiles.put(resultFile, IComputeEngine.TransferrableFiles.MD_ANALYSIS);
			} else if (analyzer instanceof IAnalyzerXY) {			
				IAnalyzerXY analyzerXY = (IAnalyzerXY)analyzer;
				AnalysisXYResultReader writer = new AnalysisXYResultReader();
				for (AnalysisXYResult result : analyzerXY.getResults()) {
					// Each XY result is saved beside the map's source file, named by the result
					// title plus the source extension. createUniqueFile then applies the result's
					// own extension and avoids clobbering existing files.
					File renamedFile =  new File(map.getSourceFile().getParentFile(), result.getTitle() + map.getSourceFileExtension());					
					File resultFile = Util.createUniqueFile(renamedFile, result.getResultFileExtension());
					writer.write(analyzerXY, result, resultFile);
					outputFiles.put(resultFile, IComputeEngine.TransferrableFiles.MD_ANALYSIS);
				}
			}
		}
		
		message(IComputeEngine.MessageChannel.TASK_NAME, analysisMethod + " analysis finished");
		
		// Reports completion with the collected outputs and status code 0.
		finished(outputFiles, 0);
		
		return true;
	}

	/**
	 * The note argument is ignored, and only step and total are shown. Returning false once a
	 * termination request exists tells the analyzer to stop.
	 */
	public boolean calcProgressed(int step, int total, String note) {
		
		message(IComputeEngine.MessageChannel.DETAILS, String.format("Calculated %d out of %d", step, total));
		
		return (terminateRequest == null);
	}
	
	/**
	 * Each license is requested only while its field is still null. An engine-license failure is
	 * ignored and leaves that field null. An interface-license failure makes the check return
	 * false. The result depends only on the interface feature.
	 */
	public boolean isLicensed(boolean server) {
		try {
			if (engineLicense == null) engineLicense = PluginLicense.getInstance(License.Feature.MD_ENG, false);
        } catch (RuntimeException exc) {  }
        
        try {        	
        	if (interfaceLicense == null) interfaceLicense = PluginLicense.getInstance(License.Feature.MD_IF, false);
        } catch (RuntimeException exc) { return false; }
        
        return interfaceLicense.isFeatureLicensed(License.Feature.MD_IF);        
	}
	
	public License getInterfaceLicense() { return interfaceLicense; }
	
	public License getEngineLicense() { return engineLicense; }

	/**
	 * Wraps the first SETTINGS input found, whatever its name, or returns null when there is none.
	 */
	public SettingsBean getSettingsBean() throws IOException {		
		for (File input : inputSet.keySet())
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS)
				return new MDMEAnalysisSettingsBean(input);
		return null;
	}
	
	/**
	 * Returns null for any method without a branch here. PHYS_PROP never reaches this method.
	 */
	private AnalysisSettings parseSettings(Method method, File analysisSettingsFile) throws IOException, SAXException, ParserConfigurationException { 
		
		AnalysisSettings parsed = null;
		
		// Voronoi settings are XML parsed into a DOM. Every other method reads a text reader.
		if (method == Method.VOR) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			// Relative DTD references in the settings file are resolved against the install path,
			// joined with the system's separator.
			String dtdBasePath = SCIGRESSPreferences.getCAChePath() + File.separator;
			try (FileInputStream input = new FileInputStream(analysisSettingsFile)) {
				Document document = parser.parse(input, dtdBasePath);
				parsed = VoroFunc.extractSettings(document);
			}
		} else {
			// Declared outside the try so the finally block can close it even when a parser
			// throws.
			BufferedReader br = null;
			try { 
				br = new BufferedReader(new FileReader(analysisSettingsFile));
				if (method == Method.PAR_RIN)
					parsed = PairFunc.parseSettings(br);
				else if (method == Method.VSC)
					parsed = ViscFunc.parseSettings(br);
				else if (method == Method.MSD)
					parsed = DiffFunc.parseSettings(br);
				else if (method == Method.DD)
					parsed = DensityDistributionFunc.parseSettings(br);
				else if (method == Method.XIN || method == Method.NIN)
					parsed = InterferenceFunction.parseSettings(br);
				else if (method == Method.RCF_RSD)
					parsed = RacfFunc.parseSettings(br);
				else if (method == Method.SFF)
					parsed = SffFunc.parseSettings(br);
				else if (method == Method.VCF_VSD)
					parsed = VacfFunc.parseSettings(br);
			}
			finally {
				if (br != null) br.close();
			}
		}
		
		return parsed;
	}
	
	/**
	 * Each cast matches the settings type that parseSettings produced for the same method, so the
	 * method passed here must be the one used for parsing. Any method without a branch yields
	 * null.
	 */
	private IAnalyzer getAnalyzer(Method method, IMap map, AnalysisSettings settings) {
		
		IAnalyzer analyzer = null;
		
		if (method == Method.PAR_RIN)
			analyzer = new PairFunc(map, (PairFuncSettings)settings);
		else if (method == Method.VSC)
			analyzer = new ViscFunc(map, (ViscFuncSettings)settings);
		else if (method == Method.MSD)
			analyzer = new DiffFunc(map, (DiffFuncSettings)settings);
		else if (method == Method.DD)
			analyzer = new DensityDistributionFunc(map, (DensityDistributionSettings)settings);
		else if (method == Method.XIN || method == Method.NIN)
			analyzer = new InterferenceFunction(map, (InterferenceFunctionSettings)settings);
		else if (method == Method.RCF_RSD)
			analyzer = new RacfFunc(map, (RacfFuncSettings)settings);
		else if (method == Method.SFF)
			analyzer = new SffFunc(map, (SffFuncSettings)settings);
		else if (method == Method.VCF_VSD)
			analyzer = new VacfFunc(map, (VacfFuncSettings)settings);
		else if (method == Method.VOR)
			analyzer = new VoroFunc(map, (VoroFuncSettings)settings);                
		else if (method == Method.PHYS_PROP)
			analyzer = new PhysicalPropertiesAnalyzer(map, physPropSettings);
		
		return analyzer;
	}

}
