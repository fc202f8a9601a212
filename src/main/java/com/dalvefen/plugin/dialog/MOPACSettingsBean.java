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
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Holds the MOPAC job settings read from and written to a keyword file bounded by startMOPAC and
 * endMOPAC: the job type (a display value from the resource strings, stored in the file as the
 * numeric code calculate) and the extra keywords.
 */
public class MOPACSettingsBean implements SettingsBean {

    /**
     * The file given to the constructor; write() with no argument saves back to this same file.
     */
    private File settingsFile;

    // SETTINGS-JOBTYPE mopac 'calculate' parameter: the position in JOB_TYPES, counted from 1
    public static final String OPTIMIZED_GEOMETRY = ResourceManager.getResource("MOPAC_JOBTYPE_OPTIMIZED_GEOMETRY");
    public static final String VIBRATIONAL_SPECTRUM = ResourceManager.getResource("MOPAC_JOBTYPE_VIBRATIONAL_SPECTRUM");
    public static final String SCF_ENERGY = ResourceManager.getResource("MOPAC_JOBTYPE_SCF_ENERGY");
    public static final String RIGID_SEARCH = ResourceManager.getResource("MOPAC_JOBTYPE_RIGID_SEARCH");
    public static final String OPTIMIZED_SEARCH = ResourceManager.getResource("MOPAC_JOBTYPE_OPTIMIZED_SEARCH");
    public static final String INTRINSIC_REACTION_COORDINATE = ResourceManager.getResource("MOPAC_JOBTYPE_IRC");
    public static final String DYNAMIC_REACTION_COORDINATE = ResourceManager.getResource("MOPAC_JOBTYPE_DRC");
    /**
     * The array order defines the file codes. Reordering or inserting entries changes what the
     * codes in existing files mean.
     */
    public final static String[] JOB_TYPES = new String[] { OPTIMIZED_GEOMETRY, VIBRATIONAL_SPECTRUM, SCF_ENERGY, RIGID_SEARCH,
            OPTIMIZED_SEARCH, INTRINSIC_REACTION_COORDINATE, DYNAMIC_REACTION_COORDINATE };
    private SettingsValue jobType = new SettingsValue(OPTIMIZED_GEOMETRY);
    /**
     * The code stored in the file. It starts at "1" to agree with the OPTIMIZED_GEOMETRY default
     * above.
     */
    private SettingsValue calculate = new SettingsValue("1");

    // SETTINGS-EXTRAKEYWORDS
    private SettingsValue extraKeyWords = new SettingsValue("");

    /**
     * Reads the file at construction, so a missing or unreadable file fails here with IOException.
     */
    public MOPACSettingsBean(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        read(settingsFile);
    }

    /**
     * Parses one key per line, with the value as the next space-separated token; the extra
     * keywords are the whole line after their key. Unknown keys are ignored.
     */
    public void read(File settingsFile) throws IOException {
        String inbuf;
        String token;
        StringTokenizer st;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)){
            while ((inbuf = bufferedReader.readLine()) != null){
                st = new StringTokenizer(inbuf," ");
                if (!(st.hasMoreTokens())) continue;
                token = st.nextToken();
                // A calculate line with no value makes nextToken() throw NoSuchElementException,
                // which escapes read().
                if (token.equals("calculate")) calculate.replace(st.nextToken());
                else if (token.equals("extraKeyWords")) {
                  // The value line is consumed here, so it is never parsed as a key.
                  inbuf = bufferedReader.readLine();
                  extraKeyWords.replace(inbuf);
                }
                else if (token.equals("endMOPAC")) break;
            }//while
        }
        // Runs after the loop, so jobType reflects the code that was read, or the initial "1" when
        // the file has no calculate line.
        parseCalculate();
    }

    /**
     * Has no effect.
     */
    public void customize(String customization) {

    }

    public void write(){
        // Saves to the file given to the constructor.
        write(settingsFile);
    }

    /**
     * Overwrites the file completely with the code of the job type and the keywords on one line.
     */
    public void write(File settingsFile) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(
                new BufferedWriter(new FileWriter(settingsFile)));
        } catch (IOException e) {
            // write() declares no checked exception, so a failure to open the file is rethrown
            // unchecked and nothing is printed.
            throw new UncheckedIOException(e);
        }

        // Must run before the println calls, which print calculate and extraKeyWords rather than
        // jobType.
        setCalculate();
        setExtraKeyWords();

        out.println("startMOPAC");
        out.println("   calculate "             + this.calculate           );
        // The key stands alone on its line because read() takes the whole following line as the
        // value.
        out.println("   extraKeyWords"          );
        out.println(                              this.extraKeyWords        );
        out.println("endMOPAC");

        out.flush();
        out.close();
    }

    /**
     * Returns the field itself, so replace() on it changes what the next write() saves.
     */
    public SettingsValue getJobType(){
        return this.jobType;
    }

    /**
     * Maps the file code to a job type; a code outside JOB_TYPES falls back to the optimized geometry.
     */
    private void parseCalculate() {
        int code = this.calculate.intValue();
        // Codes count from 1, hence code - 1. For example, code 3 selects JOB_TYPES[2],
        // SCF_ENERGY, while 0 or 8 selects OPTIMIZED_GEOMETRY.
        this.jobType.replace(code >= 1 && code <= JOB_TYPES.length ? JOB_TYPES[code - 1] : OPTIMIZED_GEOMETRY);
    }

    /**
     * Inverse of parseCalculate. An unrecognised job type is written as 1 (optimized geometry).
     */
    private void setCalculate() {
        // indexOf returns -1 for a job type not in JOB_TYPES. That becomes 0 after the +1, and
        // Math.max raises it to 1. For example, SCF_ENERGY at index 2 is written as "3".
        this.calculate.replace(String.valueOf(Math.max(1, Arrays.asList(JOB_TYPES).indexOf(this.jobType.toString()) + 1)));
    }

    public SettingsValue getExtraKeyWords(){
        return this.extraKeyWords;
    }

    /**
     * Turns each newline into a space, so the keywords fit on the single line that read() expects.
     */
    private void setExtraKeyWords(){
        int i=0;
        // The search resumes at the replaced index, which now holds a space, so the loop moves
        // past it and ends.
        while( ( i = extraKeyWords.indexOf( "\n", i ) )>-1 ){
            extraKeyWords.replace( i, i+1, " " );
        }
    }

    /**
     * Always returns false, so no other bean counts as matching this one.
     */
    public boolean matches(SettingsBean other) {
        return false;
    }

}
