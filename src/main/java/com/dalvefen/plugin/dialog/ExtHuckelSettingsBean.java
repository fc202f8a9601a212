/*
 * Loads a line-oriented settings file of keyword and value lines into mutable SettingsValue
 * fields. The dialog edits those same objects through the getters, and write saves them in a fixed
 * layout that read can parse again. The constructor reads at once, so every instance starts from
 * the file's contents layered over the field defaults. The molecular-orbital save choice is one
 * range code in the file but four flags here: parseRange expands the code after reading, and
 * setRange collapses the flags just before writing.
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

/**
 * Bean to retrieve and modify the settings file for the extended Huckel calculations
 * 
 */
public class ExtHuckelSettingsBean implements SettingsBean {
	/*fields*/
	private File settingsFile;
	
	private SettingsValue eht = new SettingsValue("5");
	/**
	 * The dialog limits edits of k to 1.0–2.4.
	 */
	private SettingsValue k = new SettingsValue("1.75");
	
	/**
	 * The dialog limits contraction length to whole numbers 3 to 6.
	 */
	private SettingsValue contractionlen = new SettingsValue("6");
	
	public static final String STANDARD_EXTHUCKEL_PARAMETERS = 
        ResourceManager.getResource("STANDARD_EXTHUCKEL_PARAMETERS");
	public static final String ALVAREZ_COLLECTED_PARAMETERS = 
        ResourceManager.getResource("ALVAREZ_COLLECTED_PARAMETERS");
	/**
	 * This order is the order of choices in the dialog's parameter-set combo box.
	 */
	public static final String[] PARAMETER_SETS = {
		STANDARD_EXTHUCKEL_PARAMETERS, ALVAREZ_COLLECTED_PARAMETERS
	};
	
	private String parametersFileName;
	
	/**
	 * The Alvarez set stays selected unless a ParametersFile line chooses otherwise.
	 */
	private SettingsValue parametersSet = new SettingsValue(ALVAREZ_COLLECTED_PARAMETERS);
	
	private SettingsValue calc_dipole = new SettingsValue("1");
	
	private SettingsValue MO_lumoplus = new SettingsValue("9999");
	private SettingsValue MO_homominus = new SettingsValue("9999");
	
	/**
	 * parseRange always leaves exactly one of these four flags true; setRange reads them with
	 * priority saveSetOf, then saveNone, then saveAll.
	 */
	private SettingsValue MO_saveNone = new SettingsValue("false");
	private SettingsValue MO_saveHOMOnLUMO = new SettingsValue("false");
	private SettingsValue MO_saveSetOf = new SettingsValue("false");
	private SettingsValue MO_saveAll = new SettingsValue("true");
	/**
	 * Range code as stored in the file; parseRange and setRange convert it to and from the four
	 * save flags.
	 */
	private SettingsValue range = new SettingsValue("2");
	
	private SettingsValue atom_number = new SettingsValue("5");
	
	
	
	/*constructor*/
	
	/**
	 * Instantiates a new extHuckel Settings Bean 
	 */
	public ExtHuckelSettingsBean(File input) throws IOException {
		this.settingsFile = input;
		// Because reading happens here, an IOException means no bean is created at all.
		read(this.settingsFile);
	}
	
	
	/**
	 * Method read.
	 * Reads a settings file line by line and takes the values
	 * of the known keywords.
	 *
	 * @param settingsFile
	 * @throws IOException 
	 */
	public void read(File settingsFile) throws IOException {		
		
	    StringTokenizer st;
	    String inbuf;
	    
		
		try (BufferedReader bufferedReader 
                                = new BufferedReader(new FileReader(settingsFile), 4096)) {
                                
		while ((inbuf = bufferedReader.readLine()) != null ) {
        	// Only the first space-separated token of each line is examined, so indented lines
        	// such as "  eht" still match; blank lines yield no token and are skipped.
        	st = new StringTokenizer(inbuf, " ");
        	if (st.hasMoreTokens()) {
	            // Prefix matching depends on order: the catch-all "end" test must stay after
	            // endhamiltonian, endbasis and endmos, or reading would stop at the first section
	            // end. Any token starting with "k" is taken as the k line.
	            String token = st.nextToken();
	            if (token.startsWith("EHDefaults")) {
	            	continue;
	            } else if (token.startsWith("ParametersFile")) {
	            	// A keyword with no following value makes nextToken throw
	            	// NoSuchElementException, which read does not catch.
	            	parametersFileName = st.nextToken();
	            	// write stores the set's display string here; if its first word begins with
	            	// "alvarez" in any case, the Alvarez set is chosen, otherwise the standard
	            	// set.
	            	if(parametersFileName.toLowerCase().startsWith("alvarez"))
	            		parametersSet = new SettingsValue(ALVAREZ_COLLECTED_PARAMETERS);
	            	else
	            		parametersSet = new SettingsValue(STANDARD_EXTHUCKEL_PARAMETERS);
	            	continue;
	            } else if (token.startsWith("starthamiltonian")) {
	            	continue;
	            } else if (token.startsWith("eht")) {
	            	// The keyword alone, with no value, sets eht to "1".
	            	eht.replace("1");
	            	continue;
	            } else if (token.startsWith("k")) {
	            	k.replace(st.nextToken());
	            	continue;
	            } else if (token.startsWith("endhamiltonian")) {
	            	continue;
	            } else if (token.startsWith("startbasis")) {
	            	continue;
	            } else if (token.startsWith("contractionlen")) {
	            	contractionlen.replace(st.nextToken());
	            	continue;
	            } else if (token.startsWith("endbasis")) {
	            	continue;
	            } else if (token.startsWith("startmos")) {
	            	continue;
	            } else if (token.startsWith("lumoplus")) {
	            	MO_lumoplus.replace(st.nextToken());
                	continue;
	            } else if (token.startsWith("homominus")) {
	            	MO_homominus.replace(st.nextToken());
                	continue;
	            } else if (token.startsWith("endmos")) {
	            	continue;
	            }else if (token.startsWith("range")) {
	            	range.replace(st.nextToken());
	            	continue;
	            } else if (token.startsWith("calc_dipole")) {
	            	calc_dipole.replace(st.nextToken());
	            	continue;
	            } else if (token.startsWith("atom_number")) {
	            	atom_number.replace(st.nextToken());
	            	continue;
	            } else if (token.startsWith("accessoryOutputFile")) {
	            	continue;
	            } else if (token.startsWith("accessoryLogFile")) {
	            	// accessoryLogFile is the last line write emits, so parsing stops there; any
	            	// other token starting with "end" also stops it.
	            	break;
	            } else if (token.startsWith("end")) {
	            	break;
	            } 
	        } 
		}
		}
		
		/*calculate proper range settings*/
		parseRange();
		
		return;
		
	}	
	
	/**
	 * Does nothing.
	 *
	 * @param xml
	 */
	public void customize(String xml) {
		return;
		
	}
	
	
	
	/**
	 * Write current settings to the file that the bean was created with
	 */
	public void write(){
		write(this.settingsFile);
	}

        
    /**
     * Write current settings to the given file
     */
    public void write(File settingsFile) {

        // Collapsing the four save flags first makes the written range line match the dialog's
        // radio choice rather than the value that was read.
        setRange();

        PrintWriter out = null;
        try {
            // FileWriter creates or truncates the file; an open failure is rethrown unchecked
            // because write declares no IOException.
            out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (out == null) {
            return;
        }

        out.println("EHDefaults");
        // Lines follow the layout read expects, each beginning with its keyword; this line carries
        // the set's display string, which read maps back by its first word.
        out.println("ParametersFile: " + parametersSet.toString());
        out.println("starthamiltonian");
        out.println("  eht");
        out.println("  k " + k);
        out.println("endhamiltonian");
        out.println("startbasis");
        out.println("  contractionlen " + contractionlen);
        out.println("endbasis");
        out.println("startmos");
        out.println("  lumoplus " + MO_lumoplus);
        out.println("  homominus " + MO_homominus);
        out.println("endmos");
        out.println("range " + range);
        out.println("calc_dipole " + calc_dipole);
        out.println("atom_number " + atom_number);
        out.println("accessoryOutputFile");
        // These two keyword lines close the file, and read stops at accessoryLogFile.
        out.println("accessoryLogFile");

        out.flush();
        out.close();

    }
    
	
	/*setters and getters*/

    /**
     * @return the MO_homominus
     */
    public SettingsValue getMO_homominus() {
        // Getters return the bean's own SettingsValue objects, not copies, so controls that change
        // them change what the next write saves.
        return (MO_homominus);
    }


    /**
     * @return the MO_lumoplus
     */
    public SettingsValue getMO_lumoplus() {
        return (MO_lumoplus);
    }


    /**
     * @return the mO_saveNone
     */
    public SettingsValue getMO_saveNone() {
        return (MO_saveNone);
    }


    /**
     * @return the mO_saveHOMOnLUMO
     */
    public SettingsValue getMO_saveHOMOnLUMO() {
        return (MO_saveHOMOnLUMO);
    }


    /**
     * @return the mO_saveSetOf
     */
    public SettingsValue getMO_saveSetOf() {
        return (MO_saveSetOf);
    }


    /**
     * @return the mO_saveAll
     */
    public SettingsValue getMO_saveAll() {
        return (MO_saveAll);
    }


    /*always returns false*/
	public boolean matches(SettingsBean settings) {
		return (false);
	}
	
	
	/**
	 * Called after each read to turn the range code into the four save flags. Code 4 selects
	 * saveSetOf and keeps the homominus and lumoplus values from the file. Codes 3 and 2 select
	 * saveNone and saveAll, any other value selects saveHOMOnLUMO, and these three cases reset
	 * homominus to 5 and lumoplus to 4. For example, "range 2" gives saveAll true and 5 and 4,
	 * whatever the file's homominus and lumoplus lines said.
	 */
	private void parseRange(){
		if(range.equals("4")){
			MO_saveNone.replace("false");
			MO_saveHOMOnLUMO.replace("false");
			MO_saveSetOf.replace("true");
			MO_saveAll.replace("false");
		} else if(range.equals("3")){
			MO_saveNone.replace("true");
			MO_saveHOMOnLUMO.replace("false");
			MO_saveSetOf.replace("false");
			MO_saveAll.replace("false");
			MO_homominus.replace("5");
			MO_lumoplus.replace("4");
		} else if(range.equals("2")){
			MO_saveNone.replace("false");
			MO_saveHOMOnLUMO.replace("false");
			MO_saveSetOf.replace("false");
			MO_saveAll.replace("true");
			MO_homominus.replace("5");
			MO_lumoplus.replace("4");
		} else{
			MO_saveNone.replace("false");
			MO_saveHOMOnLUMO.replace("true");
			MO_saveSetOf.replace("false");
			MO_saveAll.replace("false");
			MO_homominus.replace("5");
			MO_lumoplus.replace("4");
		}
	}
	
	/**
	 * Inverse of parseRange, run before each write: the first set flag in the order saveSetOf,
	 * saveNone, saveAll gives 4, 3 or 2. No set flag gives 1, which parseRange reads back as the
	 * HOMO-and-LUMO choice.
	 */
	private void setRange(){
		if(MO_saveSetOf.booleanValue())
			range.replace("4");
		else if(MO_saveNone.booleanValue())
			range.replace("3");
		else if(MO_saveAll.booleanValue())
			range.replace("2");
		else range.replace("1");
	}


    /**
     * @return the k
     */
    public SettingsValue getK() {
        return (k);
    }


    /**
     * @return the contractionlen
     */
    public SettingsValue getContractionlen() {
        return (contractionlen);
    }


    /**
     * @return the calc_dipole
     */
    public SettingsValue getCalc_dipole() {
        return (calc_dipole);
    }
	
	
    public String getParametersFileName(){
        // Derives the name from the selected set on each call, overwriting any name from the
        // ParametersFile line; only the Alvarez set yields the Alvarez file name, and any other
        // value gives the default name.
        parametersFileName = "CAChe.prm";
        if(parametersSet.equals(ALVAREZ_COLLECTED_PARAMETERS))
            parametersFileName = "Alvarez.prm";
        return (parametersFileName);
    }

    
    public SettingsValue getParameterSet(){
        return parametersSet;
    }

}
