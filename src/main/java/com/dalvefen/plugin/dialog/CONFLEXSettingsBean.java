/*
 * Holds the CONFLEX search settings as SettingsValue fields and loads them from a
 * whitespace-separated keyword file. It writes them back in the same keyword layout. condense and
 * outputFormat are stored in the file as single strings, but the getters expose them as sets of
 * flags. read ends by calling the parse methods, which normalize values and derive the flags from
 * those strings. write first calls setCondense and setOutputFormat to fold the flags back into the
 * strings. Getters return the field objects themselves, so edits made through them appear in the
 * next write.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.StringTokenizer;

public class CONFLEXSettingsBean implements SettingsBean {

	/**
	 * Set by the constructor; write() with no argument saves to this file.
	 */
	private File settingsFile;

	// Optimize methods
	public static final String MECHANICS = "Mechanics";
	/**
	 * Mechanics is the only method; parseOptimizeMethod sets it after every read.
	 */
	public static final String[] OPTIMIZATION_METHODS = new String[] {MECHANICS};
	private SettingsValue optimizeMethod = new SettingsValue(MECHANICS);
	
	private SettingsValue preCheck = new SettingsValue("1"); // default yes
	
	// Condensing structures
	private SettingsValue condenseNone = new SettingsValue("false");
	private SettingsValue condenseNew = new SettingsValue("false");
	private SettingsValue condenseRecompare = new SettingsValue("false");
	private SettingsValue condenseAll = new SettingsValue("true"); // default all
	
	/**
	 * These labels come from ResourceManager, so matching against file values depends on the
	 * loaded resources; CONDENSE_ALL uses the same key as ALL below.
	 */
	public static final String CONDENSE_NONE = ResourceManager.getResource("NONE");
	public static final String CONDENSE_NEW = ResourceManager.getResource("NEW");
	public static final String CONDENSE_RECOMPARE = ResourceManager.getResource("RECOMPARE");
	public static final String CONDENSE_ALL = ResourceManager.getResource("ALL");
	
	public static final String[] CONDENSE_MODES = new String[] {CONDENSE_NONE, CONDENSE_NEW, CONDENSE_RECOMPARE, CONDENSE_ALL};
	
	/**
	 * The string saved to the file; parseCondense derives the four flags above from it, and
	 * setCondense turns them back into this string.
	 */
	private SettingsValue condense = new SettingsValue(CONDENSE_ALL);
	
	private SettingsValue characterize = new SettingsValue("1"); // default yes
	
	// Methods for creating new structures
	private SettingsValue flip = new SettingsValue("0"); // default no
	private SettingsValue flap = new SettingsValue("0"); // default no
	private SettingsValue rotation = new SettingsValue("0"); // default no
	
	// Symmetry
	private SettingsValue permute = new SettingsValue("0"); // default no
	private SettingsValue reverse = new SettingsValue("0"); // default no
	private SettingsValue reflect = new SettingsValue("0"); // default no
	
	// Limitation controls for searching for low energy structures
	private SettingsValue maxNoConformers = new SettingsValue("5000"); // default 5000
	
	
	private SettingsValue highestStericEnergy = new SettingsValue("25"); // default 25
	
	private SettingsValue compareStericEnergy = new SettingsValue("1.5"); // default 1.5
	
	private SettingsValue compareDihedralAngle = new SettingsValue("10"); // default 10
	
	/**
	 * Paired with searchLimitUnits, which is normalized to PERCENT or KCAL_PER_MOLE.
	 */
	private SettingsValue searchLimit = new SettingsValue("0.01"); // default 0.01
	public static final String PERCENT = "%";
	public static final String KCAL_PER_MOLE = "kcal/mol";
	public static final String[] SEARCH_LIMIT_UNITS = new String[] {PERCENT, KCAL_PER_MOLE};
	private SettingsValue searchLimitUnits = new SettingsValue(PERCENT); // default %
	
	private SettingsValue timeLimit = new SettingsValue("10"); // default 10
	public static final String SECONDS = ResourceManager.getResource("SECONDS");
	public static final String MINUTES = ResourceManager.getResource("MINUTES");
	public static final String HOURS = ResourceManager.getResource("HOURS");
	public static final String DAYS = ResourceManager.getResource("DAYS");
	public static final String[] TIME_UNITS = new String[] {SECONDS, MINUTES, HOURS, DAYS};
	private SettingsValue timeLimitUnits = new SettingsValue(DAYS); // default days
	
	// Output formats and print control
	public static final String BEST = ResourceManager.getResource("BEST");
	public static final String SEQUENCE = ResourceManager.getResource("SEQUENCE");
	public static final String ALL = ResourceManager.getResource("ALL");

	public static final String[] OUTPUT_FORMATS = new String[] {BEST, SEQUENCE, ALL};
	
	private SettingsValue history = new SettingsValue("0"); // default no
	/**
	 * Print-control flags like history, written as bare keywords when on.
	 */
	private SettingsValue LS1 = new SettingsValue("0"); // default no
	private SettingsValue LS2 = new SettingsValue("0"); // default no
	private SettingsValue LS3 = new SettingsValue("0"); // default no
	
	// own settings
	private SettingsValue returnCSF = new SettingsValue("0");
	private SettingsValue returnMap = new SettingsValue("0");
	private SettingsValue returnBoth = new SettingsValue("1");
	private SettingsValue outputFormat = new SettingsValue(ALL);

	/**
	 * Reads at once, so an IOException for a missing or unreadable file reaches the caller;
	 * defaults remain only for keys the file lacks.
	 */
	public CONFLEXSettingsBean(File settingsFile) throws IOException {
		this.settingsFile = settingsFile;
		read(settingsFile);
	}

	@Override
	public void read(File settingsFile) throws IOException {
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)) {
			String inbuf;
			while ((inbuf = bufferedReader.readLine()) != null) {
				// The first token is the keyword and the next token its value; blank lines are
				// skipped and unknown keywords are ignored. A value keyword with nothing after it
				// makes nextToken throw NoSuchElementException.
				StringTokenizer st = new StringTokenizer(inbuf, " \t");
				if (!st.hasMoreTokens()) {
					continue;
				}
				String token = st.nextToken();
				
				// Section markers carry no data, so flags are matched by keyword alone, whatever
				// section they sit in.
				if (token.startsWith("startSettings")) {
					continue;
				}
				// These early keys match by prefix, so "preCheckX 1" also sets preCheck; later
				// keys need an exact match.
				if (token.startsWith("preCheck")) {
					preCheck.replace(st.nextToken());					
					continue;
				}
				if (token.startsWith("condense")) {
					condense.replace(st.nextToken());
					continue;
				}
				if (token.startsWith("characterize")) {
					characterize.replace(st.nextToken());					
					continue;
				}
				if (token.startsWith("startMethods")) {
					continue;
				}
				// Flag keywords match regardless of case and can only turn a flag on; an absent
				// keyword leaves the current value, "0" after construction.
				if (token.equalsIgnoreCase("flip")) {
					flip.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("flap")) {
					flap.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("rotation")) {
					rotation.replace("1");
					continue;
				}
				if (token.startsWith("endMethods")) {
					continue;
				}
				if (token.startsWith("startSymmetry")) {
					continue;
				}
				// "permut" is the spelling write prints, so the two must stay the same.
				if (token.equalsIgnoreCase("permut")) {
					permute.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("reverse")) {
					reverse.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("reflect")) {
					reflect.replace("1");
					continue;
				}
				if (token.startsWith("endSymmetry")) {
					continue;
				}
				if (token.startsWith("startPrintControl")) {
					continue;
				}
				if (token.equalsIgnoreCase("history")) {
					history.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("LS1")) {
					LS1.replace("1");
					continue;
				}
				if (token.equalsIgnoreCase("LS2")) {
					LS2.replace("1");					
					continue;
				}
				if (token.equalsIgnoreCase("LS3")) {
					LS3.replace("1");
					continue;
				}
				if (token.startsWith("endPrintControl")) {
					continue;
				}
				if (token.startsWith("maxNoConformers")) {
					maxNoConformers.replace(st.nextToken());					
					continue;
				}
				if (token.startsWith("highestStericEnergy")) {
					highestStericEnergy.replace(st.nextToken());					
					continue;
				}
				if (token.startsWith("compareStericEnergy")) {
					compareStericEnergy.replace(st.nextToken());					
					continue;
				}
				if (token.equals("compareDihedralAngle")) {
					compareDihedralAngle.replace(st.nextToken());					
					continue;
				}
				if (token.equals("searchLimit")) {
					searchLimit.replace(st.nextToken());	
					continue;
				}
				if (token.equals("searchLimitUnits")) {
					searchLimitUnits.replace(st.nextToken());					
					continue;
				}
				if (token.equals("timeLimit")) {
					timeLimit.replace(st.nextToken());;
					continue;
				}
				if (token.equals("timeLimitUnits")) {
					timeLimitUnits.replace(st.nextToken());					
					continue;
				}
				
				if (token.equals("optimizeMethod")) {
					optimizeMethod.replace(st.nextToken());					
					continue;
				}
				if (token.equals("outputFormat")) {
					outputFormat.replace(st.nextToken());					
					continue;
				}				
				// Reading stops here and any later lines are ignored; write's trailer "endSettings
				// CONFLEX" has this first token.
				if (token.equals("endSettings")) {
					break;
				}
				
			}
		}
		
		// These must run after the loop, because each one works from the raw string just read. For
		// example, a condense value matching CONDENSE_NEW becomes condenseNew "true" with the
		// other three "false".
		parseOptimizeMethod();
		parseCondense();
		parseSearchLimitUnits();
		parseTimeLimitUnits();
		parseOutputFormat();
	}

	@Override
	public void customize(String customization) {
		
		
	}


	@Override
	public void write() {
		write(settingsFile);
	}

	@Override
	public void write(File settingsFile) {
		// The flags are folded back first so that changes made through the condense and return
		// getters reach the file.
		setCondense();
		setOutputFormat();

		PrintWriter out = null;
		try {
			// If the file cannot be opened, nothing is written and the caller gets the error.
			out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		// Each value is printed as its string, one keyword per line in the layout read parses; the
		// indentation disappears when read splits on whitespace.
		out.println("startSettings CONFLEX3.6");
		out.println("  optimizeMethod " + optimizeMethod);
		out.println("  startMethods");
		// Flags are printed only when on, and read restores them from their presence alone.
		if (flip.booleanValue()) {
			out.println("    flip");
		}
		if (flap.booleanValue()) {
			out.println("    flap");
		}
		if (rotation.booleanValue()) {
			out.println("    rotation");
		}
		out.println("  endMethods");
		out.println("  searchLimit " + searchLimit);
		out.println("  searchLimitUnits " + searchLimitUnits);
		out.println("  maxNoConformers " + maxNoConformers);
		out.println("  highestStericEnergy " + highestStericEnergy);
		out.println("  condense " + condense);
		out.println("  characterize " + characterize);
		out.println("  startPrintControl");
		if (history.booleanValue()) {
			out.println("    history");
		}
		if (LS1.booleanValue()) {
			out.println("    LS1");
		}
		if (LS2.booleanValue()) {
			out.println("    LS2");
		}
		if (LS3.booleanValue()) {
			out.println("    LS3");
		}
		out.println("  endPrintControl");
		out.println("  compareStericEnergy " + compareStericEnergy);
		out.println("  compareDihedralAngle " + compareDihedralAngle);
		out.println("  startSymmetry");
		if (permute.booleanValue()) {
			out.println("    permut");
		}
		if (reverse.booleanValue()) {
			out.println("    reverse");
		}
		if (reflect.booleanValue()) {
			out.println("    reflect");
		}
		out.println("  endSymmetry");
		out.println("  outputFormat " + outputFormat);
		out.println("  preCheck " + preCheck);
		out.println("  timeLimit " + timeLimit);
		out.println("  timeLimitUnits " + timeLimitUnits);
		out.println("endSettings CONFLEX");
		
		out.flush();
		out.close();
		
	}
	
	public SettingsValue getOptimizeMethod() {
		return optimizeMethod;
	}

	/**
	 * Whatever the file held, the method becomes MECHANICS.
	 */
	private void parseOptimizeMethod() {
		optimizeMethod.replace(MECHANICS);
	}

	public SettingsValue getPreCheck() {
		return preCheck;
	}

	public SettingsValue getCondenseNone() {
		return condenseNone;
	}

	public SettingsValue getCondenseNew() {
		return condenseNew;
	}

	public SettingsValue getCondenseRecompare() {
		return condenseRecompare;
	}

	public SettingsValue getCondenseAll() {
		return condenseAll;
	}

	private void parseCondense() {
		// Matching ignores case; any other value, including CONDENSE_ALL or a misspelling, selects
		// condenseAll.
		if (condense.equalsIgnoreCase(CONDENSE_NONE)) {
			condenseNone.replace("true");
			condenseNew.replace("false");
			condenseRecompare.replace("false");
			condenseAll.replace("false");
		} else if (condense.equalsIgnoreCase(CONDENSE_NEW)) {
			condenseNone.replace("false");
			condenseNew.replace("true");
			condenseRecompare.replace("false");
			condenseAll.replace("false");
		} else if (condense.equalsIgnoreCase(CONDENSE_RECOMPARE)) {
			condenseNone.replace("false");
			condenseNew.replace("false");
			condenseRecompare.replace("true");
			condenseAll.replace("false");
		} else {
			condenseNone.replace("false");
			condenseNew.replace("false");
			condenseRecompare.replace("false");
			condenseAll.replace("true");
		}
	}
	
	private void setCondense() {
		// Flags are checked in a fixed order, so if both condenseNew and condenseAll are true,
		// CONDENSE_NEW is written; with no flag set the result is CONDENSE_ALL.
		if (condenseNone.booleanValue()) {
			condense.replace(CONDENSE_NONE);
		} else if (condenseNew.booleanValue()) {
			condense.replace(CONDENSE_NEW);
		} else if (condenseRecompare.booleanValue()) {
			condense.replace(CONDENSE_RECOMPARE);
		} else {
			condense.replace(CONDENSE_ALL);
		}
	}

	public SettingsValue getCharacterize() {
		return characterize;
	}

	public SettingsValue getFlip() {
		return flip;
	}

	public SettingsValue getFlap() {
		return flap;
	}

	public SettingsValue getRotation() {
		return rotation;
	}

	public SettingsValue getPermute() {
		return permute;
	}

	public SettingsValue getReverse() {
		return reverse;
	}

	public SettingsValue getReflect() {
		return reflect;
	}

	public SettingsValue getMaxNoConformers() {
		return maxNoConformers;
	}

	public SettingsValue getHighestStericEnergy() {
		return highestStericEnergy;
	}

	public SettingsValue getCompareStericEnergy() {
		return compareStericEnergy;
	}

	public SettingsValue getCompareDihedralAngle() {
		return compareDihedralAngle;
	}

	public SettingsValue getSearchLimit() {
		return searchLimit;
	}

	public SettingsValue getSearchLimitUnits() {
		return searchLimitUnits;
	}
	
	private void parseSearchLimitUnits() {
		// Any value not equal to PERCENT becomes KCAL_PER_MOLE; for example, "kcal" is rewritten
		// as "kcal/mol".
		if (!searchLimitUnits.equals(PERCENT)) {
			searchLimitUnits.replace(KCAL_PER_MOLE);
		}
	}

	public SettingsValue getTimeLimit() {
		return timeLimit;
	}

	public SettingsValue getTimeLimitUnits() {
		return timeLimitUnits;
	}
	
	private void parseTimeLimitUnits() {
		// A unit that matches ignoring case is replaced by the resource spelling; an unknown unit
		// becomes DAYS, the default.
		if (timeLimitUnits.equalsIgnoreCase(SECONDS)) {
			timeLimitUnits.replace(SECONDS);
		} else if (timeLimitUnits.equalsIgnoreCase(MINUTES)) {
			timeLimitUnits.replace(MINUTES);
		} else if (timeLimitUnits.equalsIgnoreCase(HOURS)) {
			timeLimitUnits.replace(HOURS);
		} else { //DAYS
			timeLimitUnits.replace(DAYS);
		}
	}

	public SettingsValue getHistory() {
		return history;
	}

	public SettingsValue getLS1() {
		return LS1;
	}

	public SettingsValue getLS2() {
		return LS2;
	}

	public SettingsValue getLS3() {
		return LS3;
	}

	public SettingsValue getReturnCSF() {
		return returnCSF;
	}

	public SettingsValue getReturnMap() {
		return returnMap;
	}
	
	public SettingsValue getReturnBoth() {
		return returnBoth;
	}

	private void parseOutputFormat() {
		// Each flag is "1" only for its own format, so an unknown outputFormat leaves all three at
		// "0", and setOutputFormat turns that back into ALL. CONFLEXEngine.cleanChemicalSample
		// checks returnCSF and returnBoth.
		returnCSF.replace(outputFormat.equalsIgnoreCase(BEST) ? "1" : "0");
		returnMap.replace(outputFormat.equalsIgnoreCase(SEQUENCE) ? "1" : "0");
		returnBoth.replace(outputFormat.equalsIgnoreCase(ALL) ? "1" : "0");
	}
	
	private void setOutputFormat() {
		// returnCSF wins over returnMap; returnBoth is never checked because ALL is also the
		// fallback.
		if (returnCSF.booleanValue()) {
			outputFormat.replace(BEST);
		} else if (returnMap.booleanValue()) {
			outputFormat.replace(SEQUENCE);
		} else {
			outputFormat.replace(ALL);
		}
	}

	public File getSettingsFile() {
		return settingsFile;
	}

	@Override
	public boolean matches(SettingsBean settingsBean) {
		// Returns false for every bean, whatever it contains.
		return false;
	}
}
