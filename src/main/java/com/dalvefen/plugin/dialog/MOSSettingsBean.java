/*
 * Loads one job's settings from a plain-text keyword file and saves them back to it; the file's
 * keys sit between startMOSF and endMOSF lines. Most options are kept twice: as a numeric code,
 * which is the only form stored on disk, and as a display string, which the getters expose. read
 * fills the codes, then the parse methods turn each code into its display string, and
 * decrementLevel lowers the orbital counts by one. write runs the reverse path: the set methods
 * rebuild the codes from the display strings, text values are flattened or escaped, the counts are
 * raised by one, and every key is printed. Getters hand out the live field objects, so changes
 * made through them are saved by the next write.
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
 * Each bean is tied to one settings file, which it reads as soon as it is built. In every
 * code/display pair, only the code is read or written; the display value is always derived from
 * it.
 */
public class MOSSettingsBean implements SettingsBean {
   
   /**
    * The file given to the constructor. write() with no argument saves here. Calling read(File) or
    * write(File) with another file leaves this field unchanged.
    */
   private File settingsFile;
   
    // SETTINGS-TITLE
    private SettingsValue title = new SettingsValue("Configuration_Interaction");
    
    // SETTINGS-SETTINGSCROLLER
    private SettingsValue spectraCutoff = new SettingsValue("110");
    
    // SETTINGS-SAVE
    private SettingsValue saveInput = new SettingsValue("1");
    private SettingsValue saveOutput = new SettingsValue("1");
    private SettingsValue saveLog = new SettingsValue("1");
    
    // SETTINGS-JOBTYPE mosf 'calculate' parameter
    public static final String CALCTYPE_CI = ResourceManager.getResource("MOS_CALCTYPE_CI");
    /**
     * These display strings are looked up through ResourceManager once, when the class is
     * initialized. parseCalculate and setCalculate pair them with the codes 1, 2, 4, 5, 6 and 7.
     */
    public static final String CALCTYPE_RPA = ResourceManager.getResource("MOS_CALCTYPE_RPA");
    public static final String CALCTYPE_SP = ResourceManager.getResource("MOS_CALCTYPE_SP");
    public static final String CALCTYPE_OPT = ResourceManager.getResource("MOS_CALCTYPE_OPT");
    public static final String CALCTYPE_OPTCI = ResourceManager.getResource("MOS_CALCTYPE_OPTCI");
    public static final String CALCTYPE_OPTRPA = ResourceManager.getResource("MOS_CALCTYPE_OPTRPA");
    /**
     * jobType is the display form of calculate. It is never written to the file; it is rebuilt
     * from calculate on every read. Its initial CI value agrees with the initial code "1".
     */
    private SettingsValue jobType = new SettingsValue(CALCTYPE_CI);
    /**
     * No code 3 is defined. A file holding calculate 3, or any other unlisted number, reads as CI,
     * and the next write stores it as 1.
     */
    private SettingsValue calculate = new SettingsValue("1"); // CI = 1, RPA = 2, Point calculation = 4,
                                                           // OPT = 5, OPT/CI = 6, OPT/RPA = 7
    
    // SETTINGS-CIRPA mosf CIlevel parameter 
    public static final String CILEVEL_10 = ResourceManager.getResource("MOS_CILEVEL_10");
    public static final String CILEVEL_ANY = ResourceManager.getResource("MOS_CILEVEL_ANY");
    public static final String CILEVEL_ALL = ResourceManager.getResource("MOS_CILEVEL_ALL");
    public static final String CILEVEL_READ = ResourceManager.getResource("MOS_CILEVEL_READ");
    /**
     * This is rebuilt from CIlevelindex on read: code 2 gives CILEVEL_ANY, 3 gives CILEVEL_ALL, 4
     * gives CILEVEL_READ, and anything else gives CILEVEL_10.
     */
    private SettingsValue cisRpaLevel = new SettingsValue(CILEVEL_10);  // 10, any, all/allcis, read
    /**
     * This code is stored under the key "CIlevelIndex". Read matches keys case-sensitively, so the
     * key spelling must match exactly.
     */
    private SettingsValue CIlevelindex = new SettingsValue("1"); // for file mosf
    
    // SETTINGS-CIRPA
    private SettingsValue occupied = new SettingsValue("10"); // 0 - N
    /**
     * Both counts are held one lower in memory than in the file. For example, a file line
     * "Occupied 10" leaves 9 here after read, and write adds 1 to print 10 again. A key missing
     * from the file keeps the in-memory value instead, so the initial "10" becomes 9 after read.
     */
    private SettingsValue unoccupied = new SettingsValue("10"); // 0 - NVMO
    
    // SETTINGS-METHOD
    public static final String PARAMTYPE_INDOS = ResourceManager.getResource("MOS_PARAMTYPE_INDOS");
    public static final String PARAMTYPE_AM1 = ResourceManager.getResource("MOS_PARAMTYPE_AM1");
    public static final String PARAMTYPE_PM3 = ResourceManager.getResource("MOS_PARAMTYPE_PM3");
    public static final String PARAMTYPE_PM5 = ResourceManager.getResource("MOS_PARAMTYPE_PM5");
    public static final String PARAMTYPE_CNDOS = ResourceManager.getResource("MOS_PARAMTYPE_CNDOS");
    public static final String PARAMTYPE_CNDOS2 = ResourceManager.getResource("MOS_PARAMTYPE_CNDOS2");
    public static final String PARAMTYPE_CNDOS3 = ResourceManager.getResource("MOS_PARAMTYPE_CNDOS3");
    public static final String PARAMTYPE_CNDO2 = ResourceManager.getResource("MOS_PARAMTYPE_CNDO2");
    public static final String PARAMTYPE_PDDGMNDO = ResourceManager.getResource("MOS_PARAMTYPE_PDDGMNDO");
    public static final String PARAMTYPE_PDDGPM3 = ResourceManager.getResource("MOS_PARAMTYPE_PDDGPM3");
    public static final String PARAMTYPE_RM1 = ResourceManager.getResource("MOS_PARAMTYPE_RM1");
    public static final String PARAMTYPE_MNDO = ResourceManager.getResource("MOS_PARAMTYPE_MNDO");
    /**
     * A method's position in this array plus one equals the parameters code that setParameters
     * writes. For example, PARAMTYPE_PM3 is at index 2 and is written as 3.
     */
    public final static String[] PARAMETER_SETS = new String[] { PARAMTYPE_INDOS, PARAMTYPE_AM1, PARAMTYPE_PM3, PARAMTYPE_PM5, PARAMTYPE_CNDOS,
            PARAMTYPE_CNDOS2, PARAMTYPE_CNDOS3, PARAMTYPE_CNDO2, PARAMTYPE_PDDGMNDO, PARAMTYPE_PDDGPM3, PARAMTYPE_RM1, PARAMTYPE_MNDO };
    
    /**
     * The initial AM1 matches the initial parameters code "2". It also matches what
     * parseParameters picks for an unlisted code.
     */
    private SettingsValue method = new SettingsValue(PARAMTYPE_AM1);
    /**
     * On read, any code outside 1 to 12 becomes AM1. On write, a method string that matches none
     * of the first eleven constants is written as 12.
     */
    private SettingsValue parameters = new SettingsValue("2"); // 1 - 12, species depending on
                                                             // calculation method
    
    // SETTINGS-MULTIPLICITY
    public static final String DEFAULT = ResourceManager.getResource("DEFAULT");
    public static final String SINGLET = ResourceManager.getResource("SINGLET");
    public static final String DOUBLET = ResourceManager.getResource("DOUBLET");
    public static final String TRIPLET = ResourceManager.getResource("TRIPLET");
    /**
     * A state's position plus one equals the code used for both multiplicity and excited. For
     * example, DOUBLET is at index 2 and is stored as 3.
     */
    public final static String[] SPIN_STATES = new String[] { DEFAULT, SINGLET, DOUBLET, TRIPLET };
    /**
     * Rebuilt from multiplicity on read. setMultiplicity writes both DEFAULT and any unmatched
     * string as 1.
     */
    private SettingsValue groundSpinState = new SettingsValue(DEFAULT); // default, singlet, doublet, triplet
    private SettingsValue multiplicity = new SettingsValue("1"); // DEFAULT = 1, Singlet = 2, Doublet = 3,
                                                               // Triplet = 4
    private SettingsValue excitedSpinState = new SettingsValue(DEFAULT); // default, singlet, doublet, triplet
    /**
     * The excited-state code is converted separately from the ground state, by its own switch and
     * if-chain, with the same code numbers.
     */
    private SettingsValue excited = new SettingsValue("1"); // DEFAULT (ground state) = 1, Singlet = 2,
                                                          // Doublet = 3, Triplet = 4
    
    // SETTINGS-SCFMETHOD
    public static final String SCF_TYPE_DEFAULT = "Default";
    /**
     * Unlike most option strings here, the SCF type names are literals, so they do not depend on
     * ResourceManager.
     */
    public static final String SCF_TYPE_RHF = "RHF";
    public static final String SCF_TYPE_ROHF = "ROHF";
    /**
     * A type's position plus one equals the scfType code. For example, ROHF is at index 2 and is
     * stored as 3.
     */
    public final static String[] SCF_TYPES = new String[] { SCF_TYPE_DEFAULT, SCF_TYPE_RHF, SCF_TYPE_ROHF };
    private SettingsValue scfMethod = new SettingsValue(SCF_TYPE_DEFAULT);
    private SettingsValue scfType = new SettingsValue("1"); // 1 = default, 2 = RHF, 3 = ROHF
    /**
     * detailsSCRxnF has no display counterpart. It is read and written as the raw token, with no
     * conversion.
     */
    private SettingsValue detailsSCRxnF = new SettingsValue("0"); // =0 No detail, =1 print detail
    
    // SETTINGS-SOLVATION
    private SettingsValue cavityRadius = new SettingsValue("5.0");
    /**
     * The solvation values are kept as text, exactly as read. Read takes only the first
     * space-separated token after each key, and nothing here checks that the token is numeric.
     */
    private SettingsValue dielectric = new SettingsValue("78.50");
    private SettingsValue refractiveIndex = new SettingsValue("1.33287");

    // SETTINGS-INPUTFILE
    public static final String INP_TYPE_INTERNAL = ResourceManager.getResource("MOS_INTERNAL_COORD");
    public static final String INP_TYPE_CARTESIAN = ResourceManager.getResource("MOS_CARTESIAN_COORD");

    /**
     * Rebuilt from inputFileGeomValue. Only code 1 gives internal coordinates; every other code
     * reads as Cartesian.
     */
    private SettingsValue inputFileGeometry = new SettingsValue(INP_TYPE_CARTESIAN);
    private SettingsValue inputFileGeomValue = new SettingsValue("2"); // 1 = internal coordinates
                                                                     // 2 = Cartesian coordinates (default)
    
    public final static String[] INPUT_TYPES = new String[] { INP_TYPE_INTERNAL, INP_TYPE_CARTESIAN };

    
    // SETTINGS-SCF
    public static final String SCF_CONVERGENCE_DEFAULT = ResourceManager.getResource("DEFAULT");
    /**
     * SCF_CONVERGENCE_DEFAULT is looked up with the same DEFAULT key as the spin-state DEFAULT
     * constant.
     */
    public static final String SCF_CONVERGENCE_DIIS = ResourceManager.getResource("MOS_CONVERGENCE_DIIS");
    public static final String SCF_CONVERGENCE_NODIIS = ResourceManager.getResource("MOS_CONVERGENCE_NODIIS");
        
    /**
     * A method's position plus one equals scfConvergenceValue. For example, SCF_CONVERGENCE_NODIIS
     * is at index 2 and is stored as 3.
     */
    public final static String[] SCF_CONVERGENCE_METHODS = new String[] { SCF_CONVERGENCE_DEFAULT, SCF_CONVERGENCE_DIIS, SCF_CONVERGENCE_NODIIS };

    private SettingsValue scfConvergenceMethod = new SettingsValue(SCF_CONVERGENCE_DEFAULT);
    /**
     * This code is stored under the key "scfConvergenceMethod". Codes other than 2 and 3 read back
     * as the default method.
     */
    private SettingsValue scfConvergenceValue = new SettingsValue("1"); // 1 = default
                                                                      // 2 = DIIS
                                                                      // 3 = noDIIS
    
    public static final String SCF_CONVERGENCE_LEVEL02 = "1.0E-02";
    public static final String SCF_CONVERGENCE_LEVEL03 = "1.0E-03";
    public static final String SCF_CONVERGENCE_LEVEL04 = "1.0E-04";
    public static final String SCF_CONVERGENCE_LEVEL05 = "1.0E-05";
    public static final String SCF_CONVERGENCE_LEVEL06 = "1.0E-06";
    public static final String SCF_CONVERGENCE_LEVEL07 = "1.0E-07";
    public static final String SCF_CONVERGENCE_LEVEL08 = "1.0E-08";
    public static final String SCF_CONVERGENCE_LEVEL09 = "1.0E-09";
    /**
     * A threshold's position plus one equals the scfConvergence code. For example, "1.0E-05" is at
     * index 3 and is stored as 4.
     */
    public final static String[] SCF_CONVERGENCE_THRESHOLDS = new String[] { SCF_CONVERGENCE_LEVEL02, SCF_CONVERGENCE_LEVEL03,
            SCF_CONVERGENCE_LEVEL04, SCF_CONVERGENCE_LEVEL05, SCF_CONVERGENCE_LEVEL06,
            SCF_CONVERGENCE_LEVEL07, SCF_CONVERGENCE_LEVEL08, SCF_CONVERGENCE_LEVEL09 };

    /**
     * The display threshold, rebuilt from scfConvergence by parseScfConvergenceTreshold. Codes
     * outside 1 to 8 also land on "1.0E-05".
     */
    private SettingsValue scfConvergenceThreshold = new SettingsValue(SCF_CONVERGENCE_LEVEL05);
    /**
     * This code is stored under the key "scfConvergenceIndex". setScfConvergenceTreshold writes 3
     * when the threshold text matches none of the eight constants.
     */
    private SettingsValue scfConvergence = new SettingsValue("3"); // 1 = 1.0E-02
                                                                 // 2 = 1.0E-03 3 = 1.0E-04 (default)
                                                                 // 4 = 1.0E-05 5 = 1.0E-06
                                                                 // 6 = 1.0E-07 7 = 1.0E-08
                                                                 // 8 = 1.0E-09
    private SettingsValue maxScfIterations = new SettingsValue("200"); // 200 maximum number of
                                                                     // iterations allowed in MO converging
    
    // SETTINGS-OPTIMIZATION
    public static final String COORD_SYSTEM_DEFAULT = ResourceManager.getResource("DEFAULT");
    /**
     * COORD_SYSTEM_DEFAULT is looked up with the same DEFAULT key as the other default options.
     */
    public static final String COORD_SYSTEM_Z = ResourceManager.getResource("MOS_COORD_SYSTEM_Z");
    public static final String COORD_SYSTEM_CARTESIAN = ResourceManager.getResource("MOS_COORD_SYSTEM_CARTESIAN");
    public static final String COORD_SYSTEM_DELOCALIZED = ResourceManager.getResource("MOS_COORD_SYSTEM_DELOCAL");
    /**
     * A system's position plus one equals optCoordinateSystemValue. For example, the delocalized
     * system is at index 3 and is stored as 4.
     */
    public final static String[] COORDINATE_SYSTEMS = new String[] { COORD_SYSTEM_DEFAULT, COORD_SYSTEM_Z, COORD_SYSTEM_CARTESIAN, COORD_SYSTEM_DELOCALIZED };

    private SettingsValue optCoordinateSystem = new SettingsValue(COORD_SYSTEM_DEFAULT);
    /**
     * Code 1 and any unlisted code read back as COORD_SYSTEM_DEFAULT.
     */
    private SettingsValue optCoordinateSystemValue = new SettingsValue("1"); // default=1, =2 z-matrix, =3
                                                                           // Cartesian, =4 delocalized internal
                                                                           // coordinates
    
    // Select Minimize Energy.
    public static final String MINIMIZE_ENERGY_RFO = ResourceManager.getResource("MOS_MINIMIZE_ENERGY_RFO");
    public static final String MINIMIZE_ENERGY_GDIIS = ResourceManager.getResource("MOS_MINIMIZE_ENERGY_GDIIS");
    public static final String MINIMIZE_ENERGY_GDIISQN = ResourceManager.getResource("MOS_MINIMIZE_ENERGY_GDIISQN");
    public static final String MINIMIZE_ENERGY_EGDIISQN = ResourceManager.getResource("MOS_MINIMIZE_ENERGY_EGDIISQN");
    /**
     * Here too the position plus one equals the stored code: RFO is at index 0 and is stored as 1,
     * and EGDIISQN is at index 3 and is stored as 4.
     */
    public final static String[] MINIMIZE_ENERGY_METHODS = new String[] { MINIMIZE_ENERGY_RFO, MINIMIZE_ENERGY_GDIIS, MINIMIZE_ENERGY_GDIISQN,
            MINIMIZE_ENERGY_EGDIISQN };

    /**
     * GDIIS is code 2. It is both the initial choice and the fallback, on read and on write.
     */
    private SettingsValue optMinimizeEnergyMethod = new SettingsValue(MINIMIZE_ENERGY_GDIIS);
    private SettingsValue optMinimizeEnergyValue = new SettingsValue("2"); // default=2, =1 RFO,
                                                                         // =3 GDIISQN, =4 EGDIISQN
    
    public static final String OPT_CRITERIA_DEFAULT = ResourceManager.getResource("DEFAULT");
    public static final String OPT_CRITERIA_LOOSE = ResourceManager.getResource("MOS_OPT_CRITERIA_LOOSE");
    public static final String OPT_CRITERIA_NORMAL = ResourceManager.getResource("MOS_OPT_CRITERIA_NORMAL");
    public static final String OPT_CRITERIA_TIGHT = ResourceManager.getResource("MOS_OPT_CRITERIA_TIGHT");
    public static final String OPT_CRITERIA_VERY_TIGHT = ResourceManager.getResource("MOS_OPT_CRITERIA_VERY_TIGHT");
    /**
     * A criterion's position plus one equals optCriteriaValue. For example, very tight is at index
     * 4 and is stored as 5.
     */
    public final static String[] OPT_CRITERIA = new String[] { OPT_CRITERIA_DEFAULT, OPT_CRITERIA_LOOSE, OPT_CRITERIA_NORMAL, OPT_CRITERIA_TIGHT, OPT_CRITERIA_VERY_TIGHT };

    /**
     * Rebuilt from optCriteriaValue. Code 1 and unlisted codes give OPT_CRITERIA_DEFAULT.
     */
    private SettingsValue optCriteria = new SettingsValue(OPT_CRITERIA_DEFAULT);
    private SettingsValue optCriteriaValue = new SettingsValue("1"); // 1 = DEFAULT
                                                                   // 2 = LooseOpt
                                                                   // 3 = NormalOpt
                                                                   // 4 = TightOpt
                                                                   // 5 = VeryTightOpt

    private SettingsValue useMechanicsCorrection = new SettingsValue("0"); // 1= set the system derives only the
                                                                         // motions that conserve the structure
                                                                         // and the connectivity, 0= the system
                                                                         // derives the totally relaxed geometry.
    
    // SETTINGS-EXTRAKEYWORDS
    private SettingsValue extraKeyWords = new SettingsValue("");
  
    // SETTINGS-ADDITIONALDATA
    private SettingsValue additionalData = new SettingsValue("");
  
    /**
     * Reading starts at construction, so a file that is missing or unreadable makes the
     * constructor throw IOException. Any key the file lacks keeps the value from its field
     * initializer.
     */
    public MOSSettingsBean(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        read(settingsFile);
    }

    /**
     * Reads one key per line. A line's first token selects a field, and the next token on that
     * line becomes its value. A few keys instead take the whole following line as their value.
     * Unknown keys are ignored, and keys may appear in any order. Once the loop ends, the derived
     * display fields are rebuilt.
     */
    public void read(File settingsFile) throws IOException {
        String inbuf;
        String token;
        StringTokenizer st;
        // try-with-resources closes the reader when the loop ends, and also when a line fails to
        // parse.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)){
            while ((inbuf = bufferedReader.readLine()) != null){
                // Only the space character separates tokens, so the indentation written by write
                // is skipped. A tab before a key would become part of it, and that line would then
                // match no key. A key with nothing after it makes nextToken throw
                // NoSuchElementException, which ends read.
                st = new StringTokenizer(inbuf," ");
                // Empty lines and lines of only spaces have no first token, so they are skipped.
                if (!(st.hasMoreTokens())) continue;
                token = st.nextToken();
                // The start marker is accepted but not required. Lines before it are handled like
                // any other line.
                if (token.equals("startMOSF")){ }
                else if (token.equals("calculate")) calculate.replace(st.nextToken());
                else if (token.equals("parameters")) parameters.replace(st.nextToken());
                else if (token.equals("multiplicity")) multiplicity.replace(st.nextToken());
                else if (token.equals("excited")) excited.replace(st.nextToken());
                else if (token.equals("detailsSCRxnF")) detailsSCRxnF.replace(st.nextToken());
                else if (token.equals("cavityRadius")) cavityRadius.replace(st.nextToken());
                else if (token.equals("dielectric")) dielectric.replace(st.nextToken());
                else if (token.equals("refractiveIndex")) refractiveIndex.replace(st.nextToken());
                else if (token.equals("Occupied")) {occupied.replace(st.nextToken());} 
                else if (token.equals("Unoccupied")) {unoccupied.replace(st.nextToken());} 
                else if (token.equals("CIlevelIndex")) CIlevelindex.replace(st.nextToken());
                else if (token.equals("scfConvergenceIndex")) scfConvergence.replace(st.nextToken());
                else if (token.equals("maxScfIterations")) maxScfIterations.replace(st.nextToken());
                else if (token.equals("scfType")) scfType.replace(st.nextToken());
                else if (token.equals("inputFilegeometry")) inputFileGeomValue.replace(st.nextToken());
                else if (token.equals("scfConvergenceMethod")) scfConvergenceValue.replace(st.nextToken());
                else if (token.equals("optCoordinateSystem")) optCoordinateSystemValue.replace(st.nextToken());
                else if (token.equals("optMinimizeEnergyMethod")) optMinimizeEnergyValue.replace(st.nextToken());
                else if (token.equals("optCriteria")) optCriteriaValue.replace(st.nextToken());
                else if (token.equals("optUsemmcorr")) useMechanicsCorrection.replace(st.nextToken());
                else if (token.equals("extraKeyWords")) {
                  // extraKeyWords, additionaldata and title take the whole next line, read raw.
                  // Their values can therefore contain spaces, and a value that looks like a key,
                  // even endMOSF, is not treated as one.
                  inbuf = bufferedReader.readLine();
                  extraKeyWords.replace(inbuf);
                }
                else if (token.equals("additionaldata")) {                  
                  inbuf = bufferedReader.readLine();
                  additionalData.replace(inbuf);
                }
                else if (token.equals("saveInput")) saveInput.replace(st.nextToken());
                else if (token.equals("saveOutput")) saveOutput.replace(st.nextToken());
                else if (token.equals("saveLog")) saveLog.replace(st.nextToken());
                else if (token.equals("title")) {
                    // The title line is taken as it is; only additionalData is unescaped after the
                    // loop.
                    inbuf = bufferedReader.readLine();
                    title.replace(inbuf);
                }
                else if (token.equals("spectraCutoff")) spectraCutoff.replace(st.nextToken());
                else if (token.equals("endMOSF")) break;
            }//while
         }
        // The conversions must run after the loop, so that each one sees the final code whatever
        // order the keys came in.
        parseCalculate();
        parseParameters();
        parseMultiplicity();
        parseScfType();
        parseInputFileGeometry();
        parseScfConvergenceMethod();
        parseOptCoordinateSystem();
        parseOptMinimizeEnergyMethod();
        parseOptCriteria();
        parseCIndexlevel();
        parseScfConvergenceTreshold();
        // This turns the two-character sequence backslash-n, as written by setAdditionalData, back
        // into real line breaks.
        parseAdditionalData();
        // This runs once per read and undoes the +1 added by write. The fields are changed in
        // place, so calling read again on a file with no Occupied line lowers the current value
        // once more, for example from 9 to 8.
        decrementLevel();
}
    
    public void customize(String customization) {

    }  

    /**
     * Saves to the file the bean was constructed with.
     */
    public void write(){
        write(settingsFile);
    }
    
    /**
     * Opens the file first, then converts display strings back to codes, then prints every key in
     * a fixed layout that read can parse back.
     */
    public void write(File settingsFile) {
        
        PrintWriter out = null;
        try {
            // FileWriter creates or truncates the file before any settings are converted. If
            // opening fails, nothing else runs.
            out = new PrintWriter(
                new BufferedWriter(new FileWriter(settingsFile)));
        } catch (IOException e) {
            // The IOException is rethrown as an unchecked exception because this method declares
            // none.
            throw new UncheckedIOException(e);
        }
    
        // The set methods must run before printing. Otherwise, display values changed through the
        // getters would be saved with stale codes.
        setCalculate();
        setParameters();
        setMultiplicity();
        setScfType();
        setInputFileGeometry();
        setScfConvergenceMethod();
        setOptCoordinateSystem();
        setOptMinimizeEnergyMethod();
        setOptCriteria();
        setCIndexlevel();
        setScfConvergenceTreshold();
        // setExtraKeyWords and setAdditionalData change the stored text itself, not a copy. After
        // a write, the getters return the flattened or escaped form.
        setExtraKeyWords();
        setAdditionalData();

        // This raises both counts in place. Until the next read, the bean holds the file's values,
        // and a second write with no read between them prints values one higher, for example 11
        // instead of 10.
        incrementLevel();
    
        // Each key and its value share a line, with the indentation before the key. Read skips
        // that indentation as leading delimiters.
        out.println("startMOSF");
        out.println("   calculate "             + this.calculate           );
        out.println("   parameters "            + this.parameters            );
        out.println("   multiplicity "          + this.multiplicity    );
        out.println("   excited "               + this.excited           );
        out.println("   detailsSCRxnF "         + this.detailsSCRxnF        );
        out.println("   cavityRadius "          + this.cavityRadius);
        out.println("   dielectric "            + this.dielectric    );
        out.println("   refractiveIndex "       + this.refractiveIndex   );
        out.println("   Occupied "              + this.occupied            );
        out.println("   Unoccupied "            + this.unoccupied           );
        out.println("   CIlevelIndex "          + this.CIlevelindex           );
        out.println("   scfConvergenceIndex "   + this.scfConvergence);
        out.println("   maxScfIterations "      + this.maxScfIterations);
        out.println("   scfType "               + this.scfType             );
        out.println("   inputFilegeometry "     + this.inputFileGeomValue       );
        out.println("   scfConvergenceMethod "  + this.scfConvergenceValue    );
        out.println("   optCoordinateSystem "   + this.optCoordinateSystemValue );
        out.println("   optMinimizeEnergyMethod " + this.optMinimizeEnergyValue);
        out.println("   optCriteria "           + this.optCriteriaValue);
        out.println("   optUsemmcorr "          + this.useMechanicsCorrection);
        // The key goes alone on its line and the value on the next line. This matches the raw
        // readLine in read, and a value containing a line break would break that pairing.
        out.println("   extraKeyWords"          );
        out.println(                              this.extraKeyWords        );
        out.println("   additionaldata"     );
        out.println(                                    this.additionalData      );
        out.println("   saveInput "             + this.saveInput          );
        out.println("   saveOutput "            + this.saveOutput            );
        out.println("   saveLog "               + this.saveLog     );
        out.println("   title"                  );
        out.println(                              this.title );
        out.println("   spectraCutoff "              + this.spectraCutoff               );
        out.println("endMOSF");

        // Closing releases the file. PrintWriter does not throw IOException from println, flush or
        // close.
        out.flush();
        out.close();
    }

    /**
     * Like the other getters, this returns the field object itself. Changing it through replace
     * affects what the next write saves.
     */
    public SettingsValue getJobType(){
        return this.jobType;
    }
     
        /**
         * Maps the stored calculate code to a job-type display string. Code 3, and any code
         * outside the listed cases, falls back to CI.
         */
        private void parseCalculate() {
        switch (this.calculate.intValue()) {
        case 1:
            this.jobType.replace(CALCTYPE_CI);
            break;
        case 2:
            this.jobType.replace(CALCTYPE_RPA);
            break;
        case 4:
            this.jobType.replace(CALCTYPE_SP);
            break;
        case 5:
            this.jobType.replace(CALCTYPE_OPT);
            break;
        case 6:
            this.jobType.replace(CALCTYPE_OPTCI);
            break;
        case 7:
            this.jobType.replace(CALCTYPE_OPTRPA);
            break;
        default: // to allow generic values to be read
            this.jobType.replace(CALCTYPE_CI);
        }
    }
      
    /**
     * Compares jobType with each job-type constant in turn. A value that matches none of them is
     * written as code 1, the same as CI.
     */
    private void setCalculate() {
        
        if (this.jobType.equals(CALCTYPE_CI)) {
            this.calculate.replace("1");
        } else if (this.jobType.equals(CALCTYPE_RPA)) {
            this.calculate.replace("2");
        } else if (this.jobType.equals(CALCTYPE_SP)) {
            this.calculate.replace("4");
        } else if (this.jobType.equals(CALCTYPE_OPT)) {
            this.calculate.replace("5");
        } else if (this.jobType.equals(CALCTYPE_OPTCI)) {
            this.calculate.replace("6");
        } else if (this.jobType.equals(CALCTYPE_OPTRPA)) {
            this.calculate.replace("7");
        }else {      
            this.calculate.replace("1");  
        }
    }
    
    public SettingsValue getMethod() {
        return this.method;
    }
    
    /**
     * Maps codes 1 to 12 to the constants in PARAMETER_SETS order. For example, code 9 gives
     * PARAMTYPE_PDDGMNDO.
     */
    private void parseParameters() {
        switch (this.parameters.intValue()) {
        case 1:
            this.method.replace(PARAMTYPE_INDOS);
            break;
        case 2:
            this.method.replace(PARAMTYPE_AM1);
            break;
        case 3:
            this.method.replace(PARAMTYPE_PM3);
            break;
        case 4:
            this.method.replace(PARAMTYPE_PM5);
            break;
        case 5:
            this.method.replace(PARAMTYPE_CNDOS);
            break;
        case 6:
            this.method.replace(PARAMTYPE_CNDOS2);
            break;
        case 7:
            this.method.replace(PARAMTYPE_CNDOS3);
            break;
        case 8:
            this.method.replace(PARAMTYPE_CNDO2);
            break;
        case 9:
            this.method.replace(PARAMTYPE_PDDGMNDO);
            break;
        case 10:
            this.method.replace(PARAMTYPE_PDDGPM3);
            break;
        case 11:
            this.method.replace(PARAMTYPE_RM1);
            break;
        case 12:
            this.method.replace(PARAMTYPE_MNDO);
            break;
        default: // to allow generic values to be read
            this.method.replace(PARAMTYPE_AM1);
        }
    }

  /**
   * Checks eleven constants explicitly. Anything that matches none of them, including
   * PARAMTYPE_MNDO, gets code 12.
   */
  private void setParameters() {
        if (this.method.equals( PARAMTYPE_INDOS )) {
            this.parameters.replace("1");
        } else if (this.method.equals( PARAMTYPE_AM1 )) {
            this.parameters.replace("2");
        } else if (this.method.equals( PARAMTYPE_PM3 )) {
            this.parameters.replace("3");
        } else if (this.method.equals( PARAMTYPE_PM5 )) {
            this.parameters.replace("4");
        } else if (this.method.equals( PARAMTYPE_CNDOS )) {
            this.parameters.replace("5");
        } else if (this.method.equals( PARAMTYPE_CNDOS2 )) {
            this.parameters.replace("6");
        } else if (this.method.equals( PARAMTYPE_CNDOS3 )) {
            this.parameters.replace("7");
        } else if (this.method.equals( PARAMTYPE_CNDO2 )) {
            this.parameters.replace("8");
        } else if (this.method.equals( PARAMTYPE_PDDGMNDO )) {
            this.parameters.replace("9");
        } else if (this.method.equals(  PARAMTYPE_PDDGPM3 )) {
            this.parameters.replace("10");
        } else if (this.method.equals(  PARAMTYPE_RM1 )) {
            this.parameters.replace("11");
        } else{
            this.parameters.replace("12");
        }
    }
    
    public SettingsValue getGroundState() {
        return this.groundSpinState;
    }
    
    public SettingsValue getExcitedState() {
        return this.excitedSpinState;
    }
    
    /**
     * The ground and excited states are converted separately, from multiplicity and excited
     * respectively. Each maps 1 to 4 onto DEFAULT, SINGLET, DOUBLET and TRIPLET, and falls back to
     * DEFAULT.
     */
    private void parseMultiplicity() {
        switch (this.multiplicity.intValue()) {
        case 1:
            this.groundSpinState.replace( DEFAULT );
            break;
        case 2:
            this.groundSpinState.replace( SINGLET );
            break;
        case 3:
            this.groundSpinState.replace( DOUBLET );
            break;
        case 4:
            this.groundSpinState.replace( TRIPLET );
            break;
        default: // to allow generic values to be read
            this.groundSpinState.replace( DEFAULT); 
        }
        switch (this.excited.intValue()) {
        case 1:
            this.excitedSpinState.replace(DEFAULT);
            break;
        case 2:
            this.excitedSpinState.replace(SINGLET);
            break;
        case 3:
            this.excitedSpinState.replace(DOUBLET);
            break;
        case 4:
            this.excitedSpinState.replace(TRIPLET);
            break;
        default: // to allow generic values to be read
            this.excitedSpinState.replace( DEFAULT);
        }
    }
    
    /**
     * DEFAULT has no branch of its own; it reaches the final else and becomes 1, as does any
     * unmatched value. The excited state follows the same pattern.
     */
    private void setMultiplicity() {
        if (this.groundSpinState.equals( SINGLET )) {
            this.multiplicity.replace("2");
        } else if (this.groundSpinState.equals( DOUBLET )) {
            this.multiplicity.replace("3");
        } else if (this.groundSpinState.equals( TRIPLET )){
            this.multiplicity.replace("4");
        } else{ 
            this.multiplicity.replace("1");
        }
        if (this.excitedSpinState.equals(SINGLET)) {
            this.excited.replace("2");
        } else if (this.excitedSpinState.equals( DOUBLET )) {
            this.excited.replace("3");
        } else if (this.excitedSpinState.equals( TRIPLET )){
            this.excited.replace("4");
        } else
            this.excited.replace("1");
    }

   public SettingsValue getScfMethod() {
        return this.scfMethod;
    }
    
    /**
     * Only codes 2 and 3 are named. Code 1 and every other value give SCF_TYPE_DEFAULT.
     */
    private void parseScfType() {
       switch (this.scfType.intValue()) {
       case 2:
           this.scfMethod.replace( SCF_TYPE_RHF );
           break;
       case 3:
           this.scfMethod.replace( SCF_TYPE_ROHF );
           break;
       default: // to allow generic values to be read
           this.scfMethod.replace( SCF_TYPE_DEFAULT );
       }
    }
    
    /**
     * ROHF is written as 3 and RHF as 2. Any other string, Default included, is written as 1.
     */
    private void setScfType() {
       if (this.scfMethod.equals( SCF_TYPE_ROHF )) {
           this.scfType.replace("3");
       } else if (this.scfMethod.equals( SCF_TYPE_RHF )){
           this.scfType.replace("2");
       } else{ 
           this.scfType.replace("1");
       }
    }

   public SettingsValue getInputFileGeometry() {
        return this.inputFileGeometry;
    }

       /**
        * Only code 1 gives internal coordinates. For example, a stored 0 or 5 reads as Cartesian.
        */
       private void parseInputFileGeometry() {
        switch (this.inputFileGeomValue.intValue()) {
        case 1:
            this.inputFileGeometry.replace( INP_TYPE_INTERNAL );
            break;
        default:
            this.inputFileGeometry.replace( INP_TYPE_CARTESIAN );

        }
    }
    
    /**
     * Writes 1 only for the internal-coordinates string. Everything else is written as 2.
     */
    private void setInputFileGeometry() {
        if (this.inputFileGeometry.equals( INP_TYPE_INTERNAL )) {
            this.inputFileGeomValue.replace("1");
        } else { 
            this.inputFileGeomValue.replace("2");
        }
    }
   
    public SettingsValue getScfConvergenceMethod() {
        return this.scfConvergenceMethod;
    }
    
    /**
     * Codes 2 and 3 choose DIIS and no-DIIS. All other codes give the default method.
     */
    private void parseScfConvergenceMethod() {
        switch (this.scfConvergenceValue.intValue()) {
            case 2:
                this.scfConvergenceMethod.replace(SCF_CONVERGENCE_DIIS);
                break;
            case 3:
                this.scfConvergenceMethod.replace(SCF_CONVERGENCE_NODIIS);
                break;
            default:
                this.scfConvergenceMethod.replace(SCF_CONVERGENCE_DEFAULT);
        }
    }
    
    /**
     * No-DIIS is written as 3 and DIIS as 2. Anything else is written as 1.
     */
    private void setScfConvergenceMethod() {
        if (this.scfConvergenceMethod.equals(SCF_CONVERGENCE_NODIIS)){
            this.scfConvergenceValue.replace("3");
        }else if (this.scfConvergenceMethod.equals(SCF_CONVERGENCE_DIIS)){
            this.scfConvergenceValue.replace("2");
        }else{
            this.scfConvergenceValue.replace("1");
        }
    }

        public SettingsValue getOptCoordinateSystem() {
        return this.optCoordinateSystem;
    }
    
    /**
     * Codes 2 to 4 pick z-matrix, Cartesian or delocalized coordinates. Everything else gives the
     * default system.
     */
    private void parseOptCoordinateSystem() {
        switch (this.optCoordinateSystemValue.intValue()) {
        case 2:
            this.optCoordinateSystem.replace( COORD_SYSTEM_Z );
            break;
        case 3:
            this.optCoordinateSystem.replace(  COORD_SYSTEM_CARTESIAN );
            break;
        case 4:
            this.optCoordinateSystem.replace(  COORD_SYSTEM_DELOCALIZED );
            break;
        default: // to allow generic values to be read
            this.optCoordinateSystem.replace(  COORD_SYSTEM_DEFAULT);
        }
    }
    
    /**
     * Checks the constants from the highest code down. An unmatched string is written as 1.
     */
    private void setOptCoordinateSystem() {
        if (this.optCoordinateSystem.equals(  COORD_SYSTEM_DELOCALIZED )){
            this.optCoordinateSystemValue.replace("4");
        }else if (this.optCoordinateSystem.equals(  COORD_SYSTEM_CARTESIAN )){
            this.optCoordinateSystemValue.replace("3");
        }else if (this.optCoordinateSystem.equals(  COORD_SYSTEM_Z )){
            this.optCoordinateSystemValue.replace("2");
        }else{
            this.optCoordinateSystemValue.replace("1");
        }
    }

        public SettingsValue getOptMinimizeEnergyMethod() {
        return this.optMinimizeEnergyMethod;
    }
    
    /**
     * Code 2 has no case of its own; it reaches the default branch and gives GDIIS, as unlisted
     * codes do.
     */
    private void parseOptMinimizeEnergyMethod() {
        switch (this.optMinimizeEnergyValue.intValue()) {
        case 1:
            this.optMinimizeEnergyMethod.replace( MINIMIZE_ENERGY_RFO );
            break;
        case 3:
            this.optMinimizeEnergyMethod.replace(  MINIMIZE_ENERGY_GDIISQN );
            break;
        case 4:
            this.optMinimizeEnergyMethod.replace(  MINIMIZE_ENERGY_EGDIISQN );
            break;
        default: // to allow generic values to be read
            this.optMinimizeEnergyMethod.replace( MINIMIZE_ENERGY_GDIIS );
        }
    }
    
    /**
     * Writes 4, 3 or 1 for EGDIISQN, GDIISQN or RFO. Anything else, GDIIS included, is written as
     * 2.
     */
    private void setOptMinimizeEnergyMethod() {
        if (this.optMinimizeEnergyMethod.equals(MINIMIZE_ENERGY_EGDIISQN)) {
            this.optMinimizeEnergyValue.replace("4");
        }else if (this.optMinimizeEnergyMethod.equals( MINIMIZE_ENERGY_GDIISQN )) {
            this.optMinimizeEnergyValue.replace("3");
        }else if (this.optMinimizeEnergyMethod.equals( MINIMIZE_ENERGY_RFO )) {
                this.optMinimizeEnergyValue.replace("1");
        }else{
            this.optMinimizeEnergyValue.replace("2");
        }
    }

        public SettingsValue getOptCriteria() {
        return this.optCriteria;
    }

    /**
     * Codes 2 to 5 pick loose, normal, tight or very tight criteria. Everything else gives the
     * default criteria.
     */
    private void parseOptCriteria() {
        switch (this.optCriteriaValue.intValue()) {
        case 2:
            this.optCriteria.replace(  OPT_CRITERIA_LOOSE );
            break;
        case 3:
            this.optCriteria.replace( OPT_CRITERIA_NORMAL );
            break;
        case 4:
            this.optCriteria.replace( OPT_CRITERIA_TIGHT );
            break;
        case 5:
            this.optCriteria.replace(OPT_CRITERIA_VERY_TIGHT );
            break;
        default: // to allow generic values to be read
            this.optCriteria.replace( OPT_CRITERIA_DEFAULT );
        }
    }
    /**
     * Checks from very tight (5) down to loose (2). Any other string is written as 1.
     */
    private void setOptCriteria() {
        if(this.optCriteria.equals( OPT_CRITERIA_VERY_TIGHT )){
            this.optCriteriaValue.replace("5");
        }else if (this.optCriteria.equals(  OPT_CRITERIA_TIGHT )){
            this.optCriteriaValue.replace("4");
        }else if (this.optCriteria.equals(  OPT_CRITERIA_NORMAL )){
            this.optCriteriaValue.replace("3");
        }else if (this.optCriteria.equals( OPT_CRITERIA_LOOSE )){
            this.optCriteriaValue.replace("2");
        }else{
            this.optCriteriaValue.replace("1");
        }
    }

    /**
     * useMechanicsCorrection is stored and returned as the raw token under the key optUsemmcorr,
     * with no conversion.
     */
    public SettingsValue getUseMechanicsCorrection() {
    return this.useMechanicsCorrection;
}

    public SettingsValue getCISRPALevel(){
        return this.cisRpaLevel;
    }
    
    /**
     * Maps CIlevelindex to the display level. Code 1 and unlisted codes give CILEVEL_10.
     */
    private void parseCIndexlevel() {
        switch (this.CIlevelindex.intValue()) {
        case 2:
            this.cisRpaLevel.replace( CILEVEL_ANY );
            break;
        case 3:
            this.cisRpaLevel.replace( CILEVEL_ALL );
            break;
        case 4:
            this.cisRpaLevel.replace( CILEVEL_READ );
            break;
        default: // to allow generic values to be read
            this.cisRpaLevel.replace( CILEVEL_10 );
        }
    }

    /**
     * The first and last branches both write 1, so an unmatched level is saved the same way as
     * CILEVEL_10.
     */
    private void setCIndexlevel() {
        if (this.cisRpaLevel.equals( CILEVEL_10 )) {
            this.CIlevelindex.replace("1");
        } else if (this.cisRpaLevel.equals( CILEVEL_ANY )) {
            this.CIlevelindex.replace("2");
        } else if (this.cisRpaLevel.equals( CILEVEL_ALL )) {
            this.CIlevelindex.replace("3");
        } else if (this.cisRpaLevel.equals( CILEVEL_READ )) {
            this.CIlevelindex.replace("4");
        } else {
            this.CIlevelindex.replace("1");
        }
    }
    
    /**
     * Adds 1 and rounds to the nearest integer. For example, "9" becomes 10.0 and is written as
     * "10". A fractional "9.6" becomes 10.6 and is written as "11".
     */
    private void incrementLevel() {
        occupied.replace( String.valueOf( (int) Math.round( (
                occupied.doubleValue()+1.0) ) ) ) ;
        unoccupied.replace( String.valueOf( (int) Math.round( (
                unoccupied.doubleValue()+1.0) ) ) ) ;
    }
        
    /**
     * The inverse of incrementLevel. For example, "10" becomes "9". There is no lower bound, so
     * "0" becomes "-1".
     */
    private void decrementLevel() {
        occupied.replace( String.valueOf( (int) Math.round( (
                occupied.doubleValue()-1.0) ) ) );
        unoccupied.replace( String.valueOf( (int) Math.round( (
                unoccupied.doubleValue()-1.0) ) ) ) ;
    }

    public SettingsValue getOccupied(){
        return this.occupied;
    }

    public SettingsValue getUnoccupied(){
        return this.unoccupied;
    }

    public SettingsValue getDetailsSCRxnF(){
        return this.detailsSCRxnF;
    }

    public SettingsValue getCavityRadius(){
        return this.cavityRadius;
    }

    public SettingsValue getDielectric(){
        return this.dielectric;
    }

    public SettingsValue getRefractiveIndex(){
        return this.refractiveIndex;
    }

    public SettingsValue getScfConvergenceThreshold(){
        return this.scfConvergenceThreshold;
    }
    
    /**
     * Codes 1 to 8 map to thresholds 1.0E-02 through 1.0E-09. For example, code 6 gives "1.0E-07".
     * Any other code gives "1.0E-05".
     */
    private void parseScfConvergenceTreshold() {
        switch (this.scfConvergence.intValue()) {
        case 1:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL02 );
            break;
        case 2:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL03 );
            break;
        case 3:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL04 );
            break;
        case 4:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL05 );
            break;
        case 5:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL06 );
            break;
        case 6:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL07 );
            break;
        case 7:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL08 );
            break;
        case 8:
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL09 );
            break;
        default: // to allow generic values to be read
            this.scfConvergenceThreshold.replace( SCF_CONVERGENCE_LEVEL05 );
        }
    }
    
    /**
     * Matches the threshold text against each constant, from 1.0E-09 down to 1.0E-02. Text that
     * matches none of them is written as code 3.
     */
    private void setScfConvergenceTreshold() {
        if(this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL09 )){
            this.scfConvergence.replace("8");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL08 )){
            this.scfConvergence.replace("7");
        }else if (this.scfConvergenceThreshold.equals(  SCF_CONVERGENCE_LEVEL07 )){
            this.scfConvergence.replace("6");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL06 )){
            this.scfConvergence.replace("5");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL05 )){
            this.scfConvergence.replace("4");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL04 )){
            this.scfConvergence.replace("3");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL03 )){
            this.scfConvergence.replace("2");
        }else if (this.scfConvergenceThreshold.equals( SCF_CONVERGENCE_LEVEL02 )){
            this.scfConvergence.replace("1");
        }else{
        this.scfConvergence.replace("3");
        }
    }
     
    public SettingsValue getMaxScfIterations(){
        return this.maxScfIterations;
    }
       
    public SettingsValue getExtraKeyWords(){
        return this.extraKeyWords;
    }
    
    /**
     * Replaces every line break with a space, so the whole text fits on the one value line that
     * read takes after extraKeyWords.
     */
    private void setExtraKeyWords(){
     int i=0;
     // The search restarts at the same index after each replacement. This cannot loop forever,
     // because the space put there is not a line break.
     while( ( i = extraKeyWords.indexOf( "\n", i ) )>-1 ){
         extraKeyWords.replace( i, i+1, " " );
     }
    }

    public SettingsValue getAdditionalData(){
        return this.additionalData;
    }

   /**
    * Converts the two characters backslash and n into one line break. For example, the stored line
    * a\nb becomes a, a line break, then b. Text that already held a backslash followed by n is
    * also read back as a line break.
    */
   private void parseAdditionalData() {
        int i=0;
        while( ( i = additionalData.indexOf( "\\n", i ) )>-1 ){
            additionalData.replace(i, i+2, "\n");
        }
    }
    
    /**
     * Escapes every line break as backslash-n, so the text stays on one line in the file and
     * parseAdditionalData can restore it on the next read. The inserted backslash is not a line
     * break, so searching again from the same index moves past it.
     */
    private void setAdditionalData() {
        int i=0;
        while( ( i = additionalData.indexOf( "\n", i ) )>-1 ){
            additionalData.replace(i, i+1, "\\n");
        }
    }
    
    public SettingsValue getSaveInput() {
        return this.saveInput;
    }

    public SettingsValue getSaveLog() {
        return this.saveLog;
    }
    
    public SettingsValue getSaveOutput() {
        return this.saveOutput;
    }

        /**
         * spectraCutoff is kept as the raw token that follows its key.
         */
        public SettingsValue getSpectraCutoff(){
        return this.spectraCutoff;
    }

    /**
     * Always returns false, so this bean never reports a match with any other bean, including
     * itself.
     */
    public boolean matches(SettingsBean other) {
        return false;
    }
    
}
