/*
 * Keeps the ADF calculation settings of one job as typed setting fields, and stores them in a
 * plain text file of key/value lines. The constructor loads a file through read, which matches the
 * first token of each line against each field's settings key and hands the next token to that
 * field. Lines that match no key are passed over. write emits the same keys in a fixed order
 * between startSettings/start_ADF and end_ADF/endSettings markers, so its output can be fed back
 * to read. Lines between startExtraKeywords and endExtraKeywords are kept verbatim in
 * extraKeywords and written back the same way. Adding a setting takes a field, a branch in read
 * and a line in write.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.procsettings.SettingsCheck;
import com.scigress.procsettings.SettingsChoice;
import com.scigress.procsettings.SettingsDouble;
import com.scigress.procsettings.SettingsInteger;
import com.scigress.procsettings.SettingsItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Each setting is a public final field that callers change directly. The file format is defined
 * only by read and write below, which must be kept in step with the field list.
 */
public class ADFSettingsBean implements SettingsBean{

    /**
     * File that write() with no argument saves to. read(File) does not change it, so loading a
     * different file still leaves later saves pointed at this one.
     */
    private File settingsFile;

    /**
     * Field initializers run before this body, so every setting and extraKeywords already hold
     * their defaults when read starts, and read overwrites only the settings the file names. A
     * failed read propagates out of the constructor, so no object is returned.
     */
    public ADFSettingsBean(File settingsFile) throws IOException{
        this.settingsFile = settingsFile;
        read(settingsFile);
    }

    /**
     * For a settings file that could not be read: every setting keeps its default, and write()
     * saves them to that file.
     */
    ADFSettingsBean(File settingsFile, IOException readError) {
        // No read is attempted here, so extraKeywords stays empty and each field keeps its
        // initializer value until write() replaces the file.
        this.settingsFile = settingsFile;
    }

    /**
     * Parses settingsFile line by line into the fields. Settings the file does not name keep their
     * current values, so reading a second file merges into what the first left; extraKeywords is
     * the exception, because it is cleared. A key that appears twice ends with its later value.
     */
    public void read(File settingsFile) throws IOException{
        // try-with-resources closes the reader on every exit, including the early return at
        // endSettings and any exception.
        try (BufferedReader reader = new BufferedReader(new FileReader(settingsFile), 4096)) {

            String inbuf = null;
            StringTokenizer st;
            // Cleared before parsing so that repeated reads do not pile up extra lines; the block
            // found in this file, if any, replaces them.
            extraKeywords.clear();

            while ((inbuf = reader.readLine()) != null) {

                // Spaces and tabs both split tokens, and leading ones are skipped, so the
                // two-space indent that write puts before each setting does not hide the key. Only
                // the first two tokens of a line are used, and anything after the value is
                // ignored, so a stored value cannot contain spaces.
                st = new StringTokenizer(inbuf, " \t");
                // Blank or whitespace-only lines carry no token and are passed over.
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String token = st.nextToken();

                // Any first token beginning with startSettings is skipped, whatever follows it on
                // the line.
                if (token.startsWith("startSettings")) {
                    continue;
                }
                // Key matches are exact and case-sensitive. Example: the line '  BasisSet TZP'
                // yields the token BasisSet, which matches basisSets, and TZP is passed to
                // selectByCode. A key line with no value makes nextToken throw
                // NoSuchElementException, which this method does not catch.
                if (token.equals(calcTypes.getSettingsKey())) {
                    // Choice settings receive the stored code, the text that getSelectedCode gives
                    // in write.
                    calcTypes.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(pressure.getSettingsKey())) {
                    // The catch at the end turns a ParseException from these setters into an
                    // IOException. Settings read before the bad line keep their new values, and
                    // the rest of the file is not read.
                    pressure.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(temperatureFrom.getSettingsKey())) {
                    temperatureFrom.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(temperatureTo.getSettingsKey())) {
                    temperatureTo.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(temperatureSteps.getSettingsKey())) {
                    temperatureSteps.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(analyticalFrequencies.getSettingsKey())) {
                    // Check settings are parsed with fromString, while write stores them with
                    // toString, so the two must agree on the text for a setting to survive a save
                    // and reload.
                    analyticalFrequencies.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(xcPotentials.getSettingsKey())) {
                    xcPotentials.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(xcEnergies.getSettingsKey())) {
                    xcEnergies.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(basisSets.getSettingsKey())) {
                    basisSets.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(coreTypes.getSettingsKey())) {
                    coreTypes.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(spinPolarization.getSettingsKey())) {
                    spinPolarization.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(unrestricted.getSettingsKey())) {
                    unrestricted.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(simulateSolvent.getSettingsKey())) {
                    simulateSolvent.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(solventEpsilon.getSettingsKey())) {
                    solventEpsilon.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(solventRadius.getSettingsKey())) {
                    solventRadius.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(beckeGrid.getSettingsKey())) {
                    beckeGrid.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(relativities.getSettingsKey())) {
                    relativities.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(formalisms.getSettingsKey())) {
                    formalisms.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(unrestrictedOptions.getSettingsKey())) {
                    unrestrictedOptions.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(spinSpinPolarizationAxes.getSettingsKey())) {
                    spinSpinPolarizationAxes.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(maxSCFCycles.getSettingsKey())) {
                    maxSCFCycles.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(finalSCFConvergence.getSettingsKey())) {
                    finalSCFConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(minSCFConvergence.getSettingsKey())) {
                    minSCFConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(useFinalConv.getSettingsKey())) {
                    useFinalConv.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(geometryIterations.getSettingsKey())) {
                    geometryIterations.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(hessianUpdateSchemes.getSettingsKey())) {
                    hessianUpdateSchemes.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(energyConvergence.getSettingsKey())) {
                    energyConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(gradientConvergence.getSettingsKey())) {
                    gradientConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(inputOnly.getSettingsKey())) {
                    inputOnly.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(typesOfExcitation.getSettingsKey())) {
                    typesOfExcitation.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(diagonalizationMethods.getSettingsKey())) {
                    diagonalizationMethods.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(numberOfExcitations.getSettingsKey())) {
                    numberOfExcitations.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(velocityRepresentation.getSettingsKey())) {
                    velocityRepresentation.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(calcRotaryStrength.getSettingsKey())) {
                    calcRotaryStrength.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(spinFlipExcitations.getSettingsKey())) {
                    spinFlipExcitations.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(useALDA.getSettingsKey())) {
                    useALDA.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(calcOrbitals.getSettingsKey())) {
                    calcOrbitals.fromString(st.nextToken());
                    continue;
                }

                // Extra keywords are kept as whole raw lines, leading spaces included, and are not
                // matched against the settings keys even when they start with one.
                if (token.equals("startExtraKeywords")) {
                    // Reads until a line that trims to endExtraKeywords; that marker is consumed
                    // and not stored. If the file ends first, inbuf is null and the outer while
                    // stops on its next readLine, which again returns null.
                    while ((inbuf = reader.readLine()) != null
                            && !inbuf.trim().equals("endExtraKeywords")) {
                        extraKeywords.add(inbuf);
                    }
                    continue;
                }
                // Lines after endSettings are never read, so a second settings section in the same
                // file is ignored.
                if (token.startsWith("endSettings")) {
                    return;
                }
            }// while
        } catch (ParseException pe) {
            // Wrapping keeps the method's failures to IOException, which the public constructor
            // also passes on.
            throw new IOException(pe);
        }
    }

    public void customize(String custom) {
    }

    /**
     * Saves to the file given at construction.
     */
    public void write(){
        write(settingsFile);
    }

    /**
     * FileWriter truncates an existing ofile. Only a failure to open it is thrown, wrapped as
     * UncheckedIOException, because this method declares no checked exception.
     */
    public void write(File ofile){
        PrintWriter out = null;
        try{
            out = new PrintWriter(new BufferedWriter(new FileWriter(ofile)));
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
        // These markers frame the file. On reload, read skips the startSettings line, while
        // start_ADF, end_ADF and the blank lines match no key and fall through.
        out.println("startSettings ADF");
        out.println();
        out.println("start_ADF");

        // Written with a constant 1 on every save. read has no branch for these keys, so values
        // edited in the file are not kept.
        out.println("  SaveInput 1");
        out.println("  SaveLog 1");
        out.println("  SaveOutput 1");

        // Every setting line is two spaces, the key, one space and the value. With the Opt item
        // selected, this line reads '  CalcType Opt', and read passes Opt back to selectByCode.
        // The order here need not match read, which looks up keys on every line.
        out.println("  "+calcTypes.getSettingsKey()+" "+calcTypes.getSelectedCode());
        out.println("  "+pressure.getSettingsKey()+" "+pressure.getValue());
        out.println("  "+temperatureFrom.getSettingsKey()+" "+temperatureFrom.getValue());
        out.println("  "+temperatureTo.getSettingsKey()+" "+temperatureTo.getValue());
        out.println("  "+temperatureSteps.getSettingsKey()+" "+temperatureSteps.getValue());
        // Checks are written with toString, the counterpart of fromString in read.
        out.println("  "+analyticalFrequencies.getSettingsKey()+" "+analyticalFrequencies.toString());
        out.println("  "+xcPotentials.getSettingsKey()+" "+xcPotentials.getSelectedCode());
        out.println("  "+xcEnergies.getSettingsKey()+" "+xcEnergies.getSelectedCode());
        out.println("  "+basisSets.getSettingsKey()+" "+basisSets.getSelectedCode());
        out.println("  "+coreTypes.getSettingsKey()+" "+coreTypes.getSelectedCode());
        out.println("  "+spinPolarization.getSettingsKey()+" "+spinPolarization.getValue());
        out.println("  "+unrestricted.getSettingsKey()+" "+unrestricted.toString());
        out.println("  "+simulateSolvent.getSettingsKey()+" "+simulateSolvent.toString());
        out.println("  "+solventEpsilon.getSettingsKey()+" "+solventEpsilon.getValue());
        out.println("  "+solventRadius.getSettingsKey()+" "+solventRadius.getValue());
        out.println("  "+beckeGrid.getSettingsKey()+" "+beckeGrid.getSelectedCode());
        out.println("  "+relativities.getSettingsKey()+" "+relativities.getSelectedCode());
        out.println("  "+formalisms.getSettingsKey()+" "+formalisms.getSelectedCode());
        out.println("  "+unrestrictedOptions.getSettingsKey()+" "+unrestrictedOptions.getSelectedCode());
        out.println("  "+spinSpinPolarizationAxes.getSettingsKey()+" "+spinSpinPolarizationAxes.getSelectedCode());
        out.println("  "+maxSCFCycles.getSettingsKey()+" "+maxSCFCycles.getValue());
        out.println("  "+finalSCFConvergence.getSettingsKey()+" "+finalSCFConvergence.getValue());
        out.println("  "+minSCFConvergence.getSettingsKey()+" "+minSCFConvergence.getValue());
        out.println("  "+useFinalConv.getSettingsKey()+" "+useFinalConv.toString());
        out.println("  "+geometryIterations.getSettingsKey()+" "+geometryIterations.getValue());
        out.println("  "+hessianUpdateSchemes.getSettingsKey()+" "+hessianUpdateSchemes.getSelectedCode());
        out.println("  "+energyConvergence.getSettingsKey()+" "+energyConvergence.getValue());
        out.println("  "+gradientConvergence.getSettingsKey()+" "+gradientConvergence.getValue());
        out.println("  "+inputOnly.getSettingsKey()+" "+inputOnly.toString());
        out.println("  "+typesOfExcitation.getSettingsKey()+" "+typesOfExcitation.getSelectedCode());
        out.println("  "+diagonalizationMethods.getSettingsKey()+" "+diagonalizationMethods.getSelectedCode());
        out.println("  "+numberOfExcitations.getSettingsKey()+" "+numberOfExcitations.getValue());
        out.println("  "+velocityRepresentation.getSettingsKey()+" "+velocityRepresentation.toString());
        out.println("  "+calcRotaryStrength.getSettingsKey()+" "+calcRotaryStrength.toString());
        out.println("  "+spinFlipExcitations.getSettingsKey()+" "+spinFlipExcitations.toString());
        out.println("  "+useALDA.getSettingsKey()+" "+useALDA.toString());
        out.println("  "+calcOrbitals.getSettingsKey()+" "+calcOrbitals.toString());

        // The block is written only when there are extra lines. This matches read, where a file
        // without a block leaves the list empty.
        if (0 < extraKeywords.size()) {
            out.println("startExtraKeywords");
            for (int i = 0; i < extraKeywords.size(); i++) {
                // Each entry is written verbatim on its own line. An entry that trims to
                // endExtraKeywords would close the block early on reload, and an entry holding a
                // line break would come back as several entries.
                out.println(extraKeywords.get(i));
            }
            out.println("endExtraKeywords");
        }

        out.println("end_ADF");
        out.println();
        out.println("endSettings ADF");

        out.flush();
        out.close();

    }
    // Keys for keywords settings
    public final static String FREQUENCIES_CODE = "Freq";
    /**
     * Both constants are also codes of calcTypes items, so comparing calcTypes.getSelectedCode()
     * against them matches the text stored in the file.
     */
    public final static String SINGLE_POINT_CODE = "SP";

    /**
     * The first argument of each settings field is its key in the file. read and write both go
     * through getSettingsKey, so renaming a key changes the file format, and lines of older files
     * under the old key are then ignored.
     */
    public final SettingsChoice calcTypes = new SettingsChoice("CalcType", 0,
            new SettingsItem[] { new SettingsItem(SINGLE_POINT_CODE, "Single point"),
                    new SettingsItem("Opt", "Geometry optimization"),
                    new SettingsItem("TSOpt", "Transition state geometry optimization"),
                    new SettingsItem(FREQUENCIES_CODE, "Frequencies (IR spectra)") });
    public final SettingsDouble pressure = new SettingsDouble("ThermoPressure", 1.0, 3);
    /**
     * temperatureFrom and temperatureTo are stored independently; nothing here checks their order
     * against each other or against temperatureSteps.
     */
    public final SettingsDouble temperatureFrom = new SettingsDouble("ThermoTempFrom", 273.15, 3);
    public final SettingsDouble temperatureTo = new SettingsDouble("ThermoTempTo", 373.15, 3);
    public final SettingsInteger temperatureSteps = new SettingsInteger("ThermoNumSteps", 10);
    public final SettingsCheck analyticalFrequencies = new SettingsCheck("FreqAnalytical", false);

    /**
     * Every item here repeats one string in both arguments, and none contains a space, which read
     * requires because it takes a single token as the value.
     */
    public final SettingsChoice xcPotentials = new SettingsChoice("XCpotential", 0, new SettingsItem[] {
            new SettingsItem("LDA:VWN", "LDA:VWN"), new SettingsItem("GGA:BP", "GGA:BP"),
            new SettingsItem("GGA:BLYP", "GGA:BLYP"), new SettingsItem("GGA:PW91", "GGA:PW91"),
            new SettingsItem("GGA:mPW", "GGA:mPW"), new SettingsItem("GGA:PBE", "GGA:PBE"),
            new SettingsItem("GGA:RPBE", "GGA:RPBE"), new SettingsItem("GGA:revPBE", "GGA:revPBE"),
            new SettingsItem("GGA:mPBE", "GGA:mPBE"), new SettingsItem("GGA:OLYP", "GGA:OLYP"),
            new SettingsItem("GGA:OPBE", "GGA:OPBE"), new SettingsItem("Model:SAOP", "Model:SAOP"),
            new SettingsItem("Model:LB94", "Model:LB94"), new SettingsItem("Hartree-Fock", "Hartree-Fock"),
            new SettingsItem("Hybrid:B3LYP", "Hybrid:B3LYP"), new SettingsItem("Hybrid:B3LYP*", "Hybrid:B3LYP*"),
            new SettingsItem("Hybrid:B1LYP", "Hybrid:B1LYP"), new SettingsItem("Hybrid:KMLYP", "Hybrid:KMLYP"),
            new SettingsItem("Hybrid:O3LYP", "Hybrid:O3LYP"), new SettingsItem("Hybrid:X3LYP", "Hybrid:X3LYP"),
            new SettingsItem("Hybrid:BHandH", "Hybrid:BHandH"), new SettingsItem("Hybrid:BHandHLYP", "Hybrid:BHandHLYP"),
            new SettingsItem("Hybrid:B1PW91", "Hybrid:B1PW91"), new SettingsItem("Hybrid:MPW1PW", "Hybrid:MPW1PW"),
            new SettingsItem("Hybrid:MPW1K", "Hybrid:MPW1K"), new SettingsItem("Hybrid:PBE0", "Hybrid:PBE0"),
            new SettingsItem("Hybrid:OPBE0", "Hybrid:OPBE0") });

    public final SettingsChoice xcEnergies = new SettingsChoice("XCenergy", 0, new SettingsItem[] {
            new SettingsItem("Default", "Default"), new SettingsItem("LDA+GGA+METAGGA", "LDA+GGA+METAGGA"),
            new SettingsItem("LDA+GGA+METAGGA+HYBRIDS", "LDA+GGA+METAGGA+HYBRIDS") });

    public final SettingsChoice basisSets = new SettingsChoice("BasisSet", 1, new SettingsItem[] {
            new SettingsItem("SZ", "SZ"), new SettingsItem("DZ", "DZ"), new SettingsItem("DZP", "DZP"),
            new SettingsItem("TZP", "TZP"), new SettingsItem("TZ2P", "TZ2P"), new SettingsItem("QZ4P", "QZ4P") });

    public final SettingsChoice coreTypes = new SettingsChoice("CoreType", 3, new SettingsItem[] {
            new SettingsItem("None", "None"), new SettingsItem("Small", "Small"),
            new SettingsItem("Medium", "Medium"), new SettingsItem("Large", "Large")

    });

    public final SettingsInteger spinPolarization = new SettingsInteger("SpinPolarization", 1);

    public final SettingsCheck unrestricted = new SettingsCheck("Unrestricted", false);

    public final SettingsCheck simulateSolvent = new SettingsCheck("SimulateSolvent", false);

    public final SettingsDouble solventEpsilon = new SettingsDouble("SolventEpsilon", 78.4, 3);

    public final SettingsDouble solventRadius = new SettingsDouble("SolventRadius", 1.3, 3);

    /**
     * Only the first argument of the verygood item avoids a space. A stored value must be one
     * token, because read passes just one token to selectByCode.
     */
    public final SettingsChoice beckeGrid = new SettingsChoice("BeckeGrid", 2, new SettingsItem[] {
            new SettingsItem("basic", "basic"), new SettingsItem("normal", "normal"),
            new SettingsItem("good", "good"), new SettingsItem("verygood", "very good"),
            new SettingsItem("excellent", "excellent") });

    public final SettingsChoice relativities = new SettingsChoice("RelativityType", 0, new SettingsItem[] {
            new SettingsItem("None", "None"), new SettingsItem("Scalar", "Scalar"),
            new SettingsItem("Spin-Orbit", "Spin-Orbit") });

    public final SettingsChoice formalisms = new SettingsChoice("RelativityFormalism", 1, new SettingsItem[] {
            new SettingsItem("Pauli", "Pauli"), new SettingsItem("ZORA", "ZORA") });

    public final SettingsChoice unrestrictedOptions = new SettingsChoice("RelativityUnrOptions", 0, new SettingsItem[] {
            new SettingsItem("None", "None"), new SettingsItem("Collinear", "Collinear"),
            new SettingsItem("NonCollinear", "NonCollinear") });

    public final SettingsChoice spinSpinPolarizationAxes = new SettingsChoice("SpinPolarAxis", 2, new SettingsItem[] {
            new SettingsItem("X", "X"), new SettingsItem("Y", "Y"), new SettingsItem("Z", "Z") });

    public final SettingsInteger maxSCFCycles = new SettingsInteger("SCFMaxNumSCFCycl", 50);

    /**
     * finalSCFConvergence and minSCFConvergence have their own keys, and read and write never
     * compare them, so no ordering between the two thresholds is enforced here.
     */
    public final SettingsDouble finalSCFConvergence = new SettingsDouble("SCFFinalSCFConv", 0.000001, 8);

    public final SettingsDouble minSCFConvergence = new SettingsDouble("SCFMinSCFConv", 0.001, 5);

    public final SettingsCheck useFinalConv = new SettingsCheck("SCFUseFinalConvCrt", false);

    public final SettingsInteger geometryIterations = new SettingsInteger("OptNumGeoIter", 30);

    public final SettingsChoice hessianUpdateSchemes = new SettingsChoice("OptHessUpdate", 0, new SettingsItem[] {
            new SettingsItem("BFGS", "BFGS"), new SettingsItem("MS", "MS"), new SettingsItem("DFP", "DFP"),
            new SettingsItem("FS", "FS"), new SettingsItem("HOSHINO", "HOSHINO"),
            new SettingsItem("FARKAS", "FARKAS"), new SettingsItem("FARKAS-BOFILL", "FARKAS-BOFILL") });

    public final SettingsDouble energyConvergence = new SettingsDouble("OptEnergyConv", 0.001, 5);

    public final SettingsDouble gradientConvergence = new SettingsDouble("OptGradientConv", 0.01, 4);

    public final SettingsCheck inputOnly = new SettingsCheck("InputOnly", false);

    public final SettingsChoice typesOfExcitation = new SettingsChoice("ExcitType", 0, new SettingsItem[] {
            new SettingsItem("None", "None"), new SettingsItem("AllowedOnly", "AllowedOnly"),
            new SettingsItem("SingletOnly", "SingletOnly"), new SettingsItem("TripletOnly", "TripletOnly"),
            new SettingsItem("SingletAndTriplet", "SingletAndTriplet") });

    public final SettingsChoice diagonalizationMethods = new SettingsChoice("ExcitDiagMethod", 0, new SettingsItem[] {
            new SettingsItem("Davidson", "Davidson"), new SettingsItem("Exact", "Exact") });

    public final SettingsInteger numberOfExcitations = new SettingsInteger("ExcitNumberOf", 10);

    public final SettingsCheck velocityRepresentation = new SettingsCheck("ExcitVelocityRepr", false);

    public final SettingsCheck calcRotaryStrength = new SettingsCheck("ExcitCalcRotStr", false);

    /**
     * The key text ExcitSpliFlip is what files hold and read matches it exactly, so changing its
     * spelling would make earlier files lose this setting.
     */
    public final SettingsCheck spinFlipExcitations = new SettingsCheck("ExcitSpliFlip", false);

    public final SettingsCheck useALDA = new SettingsCheck("ExcitUseALDA", false);

    public final SettingsCheck calcOrbitals = new SettingsCheck("CalcOrbitals", false);

    /**
     * Raw lines from the extra keywords block, in file order. The list is public and changed in
     * place: read clears and refills it, write prints it, and the second constructor leaves it
     * empty.
     */
    public ArrayList<String> extraKeywords = new ArrayList<String>();

    public boolean matches(SettingsBean other) {
        return false;
    }

}
