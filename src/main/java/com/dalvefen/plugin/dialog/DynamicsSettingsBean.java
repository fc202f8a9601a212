/*
 * Holds the settings of a dynamics run as SettingsValue fields, fills them from a space-separated
 * keyword file, hands them out through getters for editing and writes them back in a fixed order.
 * Several settings exist twice: once in the form the file uses (force_field with augmented,
 * Elec_method, energy_units, PrintControl) and once in the form the getters expose (forceField,
 * bondDipoles and pCharges, energyUnits, the five detail flags). The parse methods fill the
 * exposed form after each read, and the set methods rebuild the file form at the start of each
 * write, so the file-form fields have no getters and are always rewritten from the exposed ones.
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

public class DynamicsSettingsBean implements SettingsBean {

    // Needed for rewrite method.
    private File settingsFile;

    /**
     * The defaults below stand when the file has no line for a key; value keys take the second
     * token of their line, and a later duplicate line replaces an earlier one.
     */
    private SettingsValue Parameter_file = new SettingsValue("parameters.prm");
    /**
     * Display names for the four force-field choices, looked up once when the class loads;
     * forceField holds one of them and setForce_field tells them apart with equals, so if two
     * resources resolve to the same text the first matching branch wins.
     */
    public static final String CACHE_MM2 = ResourceManager.getResource("CACHE_MM2");
    public static final String CACHE_MM2_AUGMENTED = ResourceManager.getResource("CACHE_MM2_AUGMENTED");
    public static final String CACHE_MM3 = ResourceManager.getResource("CACHE_MM3");
    public static final String CACHE_MM3_AUGMENTED = ResourceManager.getResource("CACHE_MM3_AUGMENTED");
    // Default for now:
    private SettingsValue forceField = new SettingsValue(CACHE_MM3_AUGMENTED);
    /**
     * File form of the force field; read stores the raw token, and when forceField is derived only
     * MM2 versus anything else matters.
     */
    private SettingsValue force_field = new SettingsValue("MM3");
    /**
     * Set true by a bare augmented line, which carries no value token.
     */
    private SettingsValue augmented = new SettingsValue("false");
    private SettingsValue eql_time = new SettingsValue("0.0");
    private SettingsValue finalT = new SettingsValue("300.0");
    private SettingsValue sim_time = new SettingsValue("1.0");
    private SettingsValue time_step = new SettingsValue("0.001");
    /**
     * Energy-term flags: read can only turn them on when their keyword line is present, so a file
     * lacking a term leaves the default false, and reading a second file into the same bean keeps
     * terms the first one turned on.
     */
    private SettingsValue bond_stretch = new SettingsValue("false");
    private SettingsValue bond_angle = new SettingsValue("false");
    private SettingsValue dihedral_angle = new SettingsValue("false");
    private SettingsValue improper_torsion = new SettingsValue("false");
    private SettingsValue torsion_stretch = new SettingsValue("false");
    private SettingsValue bend_bend = new SettingsValue("false");
    private SettingsValue van_der_Waals = new SettingsValue("false");
    private SettingsValue hydrogen_bond = new SettingsValue("false");
    private SettingsValue electrostatics = new SettingsValue("false");
    /**
     * Code 2 selects point charges and any other code bond dipoles; parseElec_method and
     * setElec_method keep it in step with bondDipoles and pCharges.
     */
    private SettingsValue Elec_method = new SettingsValue("1");
    private SettingsValue bondDipoles = new SettingsValue("true");
    private SettingsValue pCharges = new SettingsValue("false");
    private SettingsValue Dielectric = new SettingsValue("1.5");
    private SettingsValue vdW_cutoff = new SettingsValue("9.00");
    private SettingsValue vdW_update = new SettingsValue("50");
    private SettingsValue relaxation = new SettingsValue("1.00");
    public static final String KCAL_PER_MOLE = "kcal/mol";
    public static final String KJ_PER_MOLE = "kJ/mol";
    public static final String EV = "eV";
    /**
     * Holds one of the three unit labels above; energy_units is its numeric file form, 1, 2 or 3.
     */
    private SettingsValue energyUnits = new SettingsValue(KCAL_PER_MOLE);
    private SettingsValue energy_units = new SettingsValue("1");
    private SettingsValue embed_Hydrogens = new SettingsValue("false");
    private SettingsValue Same_initial_velocities = new SettingsValue("false");
    private SettingsValue MM_Details = new SettingsValue("1");
    private SettingsValue MM_Log = new SettingsValue("1");
    private SettingsValue sample_rate = new SettingsValue("20");
    private SettingsValue update = new SettingsValue("1");
    /**
     * These five defaults are replaced on every read by the bits of PrintControl, so with no
     * PrintControl line the default 30 (binary 11110) leaves detail01 false and the other four
     * true.
     */
    private SettingsValue detail01 = new SettingsValue("false");
    private SettingsValue detail02 = new SettingsValue("true");
    private SettingsValue detail04 = new SettingsValue("false");
    private SettingsValue detail08 = new SettingsValue("false");
    private SettingsValue detail16 = new SettingsValue("false");
    private SettingsValue PrintControl = new SettingsValue("30");
    private SettingsValue initialT = new SettingsValue("0");
    private SettingsValue convergence = new SettingsValue("0.001");
    private SettingsValue ensemb = new SettingsValue("1");
    private SettingsValue pbound = new SettingsValue("0");
    private SettingsValue constraint = new SettingsValue("0");
    private SettingsValue iterLimit = new SettingsValue("300");
    private SettingsValue generate_map = new SettingsValue("0");
    private SettingsValue RefreshLog = new SettingsValue("1");
    private SettingsValue Verlet = new SettingsValue("false");
    private SettingsValue movie = new SettingsValue("false");

    public DynamicsSettingsBean(File settingsFile) throws IOException {
	this.settingsFile = settingsFile;
	read(settingsFile);
    }

    /**
     * Lines are split on spaces only, so the indent of energy-term lines is skipped but a tab
     * stays part of the token. The first token is matched with startsWith in the order below, so a
     * longer word beginning with a key, such as movieX, counts as that key, and a line such as
     * stretch_bend that matches no key is ignored. A value key whose line has no second token
     * makes nextToken throw NoSuchElementException out of read.
     */
    public void read(File settingsFile) throws IOException {
	try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)) {
	    String inbuf;
	    while ((inbuf = bufferedReader.readLine()) != null) {
		StringTokenizer st = new StringTokenizer(inbuf, " ");
		if (!st.hasMoreTokens()) {
		    continue;
		}
		String token = st.nextToken();
		// The header line and the energy_terms and end_of_energy markers carry no data and are
		// skipped.
		if (token.startsWith("dynamics")) {
		    continue;
		} else if (token.startsWith("Parameter_file")) {
		    Parameter_file.replace(st.nextToken());
		} else if (token.startsWith("force_field")) {
		    force_field.replace(st.nextToken());
		} else if (token.startsWith("augmented")) {
		    augmented.replace("true");
		} else if (token.startsWith("eql_time")) {
		    eql_time.replace(st.nextToken());
		} else if (token.startsWith("finalT")) {
		    finalT.replace(st.nextToken());
		} else if (token.startsWith("sim_time")) {
		    sim_time.replace(st.nextToken());
		} else if (token.startsWith("time_step")) {
		    time_step.replace(st.nextToken());
		} else if (token.startsWith("energy_terms")) {
		    continue;
		} else if (token.startsWith("bond_stretch")) {
		    bond_stretch.replace("true");
		} else if (token.startsWith("bond_angle")) {
		    bond_angle.replace("true");
		} else if (token.startsWith("dihedral_angle")) {
		    dihedral_angle.replace("true");
		} else if (token.startsWith("improper_torsion")) {
		    improper_torsion.replace("true");
		} else if (token.startsWith("torsion_stretch")) {
		    torsion_stretch.replace("true");
		} else if (token.startsWith("bend_bend")) {
		    bend_bend.replace("true");
		} else if (token.startsWith("van_der_Waals")) {
		    van_der_Waals.replace("true");
		} else if (token.startsWith("hydrogen_bond")) {
		    hydrogen_bond.replace("true");
		} else if (token.startsWith("electrostatics")) {
		    electrostatics.replace("true");
		} else if (token.startsWith("end_of_energy")) {
		    continue;
		} else if (token.startsWith("Elec_method")) {
		    Elec_method.replace(st.nextToken());
		} else if (token.startsWith("Dielectric")) {
		    Dielectric.replace(st.nextToken());
		} else if (token.startsWith("vdW_cutoff")) {
		    vdW_cutoff.replace(st.nextToken());
		} else if (token.startsWith("vdW_update")) {
		    vdW_update.replace(st.nextToken());
		} else if (token.startsWith("relaxation")) {
		    relaxation.replace(st.nextToken());
		} else if (token.startsWith("energy_units")) {
		    energy_units.replace(st.nextToken());
		} else if (token.startsWith("embed_Hydrogens")) {
		    embed_Hydrogens.replace("true");
		} else if (token.startsWith("Same_initial_velocities")) {
		    Same_initial_velocities.replace("true");
		} else if (token.startsWith("MM_Details")) {
		    MM_Details.replace(st.nextToken());
		} else if (token.startsWith("MM_Log")) {
		    MM_Log.replace(st.nextToken());
		} else if (token.startsWith("sample_rate")) {
		    sample_rate.replace(st.nextToken());
		} else if (token.startsWith("update")) {
		    update.replace(st.nextToken());
		} else if (token.startsWith("PrintControl")) {
		    PrintControl.replace(st.nextToken());
		} else if (token.startsWith("initialT")) {
		    initialT.replace(st.nextToken());
		} else if (token.startsWith("convergence")) {
		    convergence.replace(st.nextToken());
		} else if (token.startsWith("ensemb")) {
		    ensemb.replace(st.nextToken());
		} else if (token.startsWith("pbound")) {
		    pbound.replace(st.nextToken());
		} else if (token.startsWith("constraint")) {
		    constraint.replace(st.nextToken());
		} else if (token.startsWith("iterLimit")) {
		    iterLimit.replace(st.nextToken());
		} else if (token.startsWith("generate_map")) {
		    generate_map.replace(st.nextToken());
		} else if (token.startsWith("RefreshLog")) {
		    RefreshLog.replace(st.nextToken());
		} else if (token.startsWith("Verlet")) {
		    Verlet.replace("true");
		} else if (token.startsWith("movie")) {
		    movie.replace("true");
		}
	    }
	    // The derived fields are filled only after the whole file is read, since the augmented
	    // line follows force_field and keys may appear in any order.
	    parseForce_field();
	    parseEnergy_units();
	    parseElec_method();
	    parsePrintControl();
	}

    }

    @Override
    public void customize(String customization) {

    }

    @Override
    public void write() {
	// Overwrites the file given to the constructor, even if read was later called with another
	// file.
	write(settingsFile);
    }

    /**
     * FileWriter replaces any existing content; because the set methods run first, writing also
     * changes this bean's file-form fields.
     */
    public void write(File settingsOutFile) {
	// If the file cannot be opened, nothing is written and the caller gets the error.
	PrintWriter out = null;
	try {
	    out = new PrintWriter(new BufferedWriter(new FileWriter(settingsOutFile)));

	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}

	// Must run before the printing below, which reads force_field, augmented, Elec_method,
	// energy_units and PrintControl.
	setForce_field();
	setElec_method();
	setEnergy_units();
	setPrintControl();

	out.println("dynamics");
	out.println("Parameter_file " + Parameter_file);
	out.println("force_field " + force_field);
	if (augmented.booleanValue()) {
	    out.println("augmented");
	}
	out.println("eql_time " + eql_time);
	out.println("finalT " + finalT);
	out.println("sim_time " + sim_time);
	out.println("time_step " + time_step);
	out.println("energy_terms");
	if (bond_stretch.booleanValue()) {
	    out.println("    bond_stretch");
	}
	if (bond_angle.booleanValue()) {
	    out.println("    bond_angle");
	}
	if (dihedral_angle.booleanValue()) {
	    out.println("    dihedral_angle");
	}
	if (improper_torsion.booleanValue()) {
	    out.println("    improper_torsion");
	}
	if (torsion_stretch.booleanValue()) {
	    out.println("    torsion_stretch");
	}
	if (bend_bend.booleanValue()) {
	    out.println("    bend_bend");
	}
	if (van_der_Waals.booleanValue()) {
	    out.println("    van_der_Waals");
	}
	if (hydrogen_bond.booleanValue()) {
	    out.println("    hydrogen_bond");
	}
	if (electrostatics.booleanValue()) {
	    out.println("    electrostatics");
	}
	// stretch_bend has no field: it is written whenever bond_stretch and bond_angle are both on,
	// and read skips it, so on every round trip it follows those two flags.
	if (bond_stretch.booleanValue() && bond_angle.booleanValue()) {
	    out.println("    stretch_bend");
	}
	out.println("end_of_energy");
	out.println("Elec_method " + Elec_method);
	out.println("Dielectric " + Dielectric);
	out.println("vdW_cutoff " + vdW_cutoff);
	out.println("vdW_update " + vdW_update);
	out.println("relaxation " + relaxation);
	out.println("energy_units " + energy_units);
	// Written with the flag's value after the key; read looks only at the key, so the line alone
	// turns the flag on.
	if (embed_Hydrogens.booleanValue()) {
	    out.println("embed_Hydrogens " + embed_Hydrogens);
	}
	if (Same_initial_velocities.booleanValue()) {
	    out.println("Same_initial_velocities " + Same_initial_velocities);
	}
	out.println("MM_Details " + MM_Details);
	out.println("MM_Log " + MM_Log);
	out.println("sample_rate " + sample_rate);
	out.println("update " + update);
	out.println("PrintControl " + PrintControl);
	out.println("initialT " + initialT);
	out.println("convergence " + convergence);
	out.println("ensemb " + ensemb);
	out.println("pbound " + pbound);
	out.println("constraint " + constraint);
	out.println("iterLimit " + iterLimit);
	out.println("generate_map " + generate_map);
	out.println("RefreshLog " + RefreshLog);
	// Like augmented, Verlet and movie are flags that are on when their line is there.
	if (Verlet.booleanValue()) {
	    out.println("Verlet");
	}
	if (movie.booleanValue()) {
	    out.println("movie");
	}
	out.flush();
	out.close();
    }

    /**
     * Getters hand out the field objects themselves, so a change made through a returned
     * SettingsValue is what write later saves.
     */
    public SettingsValue getParameter_file() {
	return Parameter_file;
    }

    /**
     * Holds one of the four resource display names; write maps it back to force_field and
     * augmented, and any text other than the first three counts as augmented MM3.
     */
    public SettingsValue getForceField() {
	return forceField;
    }

    /**
     * force_field MM2 yields an MM2 choice and anything else an MM3 one, each augmented when the
     * augmented line was read; for example AMBER without augmented becomes CACHE_MM3, so a later
     * write stores force_field MM3.
     */
    private void parseForce_field() {
	if (force_field.equalsIgnoreCase("MM2")) {
	    forceField.replace(augmented.booleanValue() ? CACHE_MM2_AUGMENTED : CACHE_MM2);
	} else {
	    forceField.replace(augmented.booleanValue() ? CACHE_MM3_AUGMENTED : CACHE_MM3);
	}
    }

    /**
     * Inverse of parseForce_field; it always sets augmented too, so the written augmented line
     * follows forceField rather than what was read.
     */
    private void setForce_field() {
	if (forceField.equals(CACHE_MM2)) {
	    force_field.replace("MM2");
	    augmented.replace("false");
	} else if (forceField.equals(CACHE_MM2_AUGMENTED)) {
	    force_field.replace("MM2");
	    augmented.replace("true");
	} else if (forceField.equals(CACHE_MM3)) {
	    force_field.replace("MM3");
	    augmented.replace("false");
	} else {
	    force_field.replace("MM3");
	    augmented.replace("true");
	}
    }

    public SettingsValue getEql_time() {
	return eql_time;
    }

    public SettingsValue getFinalT() {
	return finalT;
    }

    public SettingsValue getSim_time() {
	return sim_time;
    }

    public SettingsValue getTime_step() {
	return time_step;
    }

    public SettingsValue getBond_stretch() {
	return bond_stretch;
    }

    public SettingsValue getBond_angle() {
	return bond_angle;
    }

    public SettingsValue getDihedral_angle() {
	return dihedral_angle;
    }

    public SettingsValue getImproper_torsion() {
	return improper_torsion;
    }

    public SettingsValue getTorsion_stretch() {
	return torsion_stretch;
    }

    public SettingsValue getBend_bend() {
	return bend_bend;
    }

    public SettingsValue getVan_der_Waals() {
	return van_der_Waals;
    }

    public SettingsValue getHydrogen_bond() {
	return hydrogen_bond;
    }

    public SettingsValue getElectrostatics() {
	return electrostatics;
    }

    /**
     * bondDipoles and pCharges are filled as opposites from Elec_method, but only bondDipoles
     * decides the code written back.
     */
    public SettingsValue getBondDipoles() {
	return bondDipoles;
    }

    public SettingsValue getPCharges() {
	return pCharges;
    }

    /**
     * Code 2 turns on point charges; any other value, such as 3, falls to bond dipoles and is
     * written back as 1.
     */
    private void parseElec_method() {
	switch (Elec_method.intValue()) {
	case 2:
	    bondDipoles.replace("false");
	    pCharges.replace("true");
	    break;

	default:
	    bondDipoles.replace("true");
	    pCharges.replace("false");
	    break;
	}
    }

    private void setElec_method() {
	Elec_method.replace(bondDipoles.booleanValue() ? "1" : "2");
    }

    public SettingsValue getDielectric() {
	return Dielectric;
    }

    public SettingsValue getVdW_cutoff() {
	return vdW_cutoff;
    }

    public SettingsValue getVdW_update() {
	return vdW_update;
    }

    public SettingsValue getRelaxation() {
	return relaxation;
    }

    public SettingsValue getEnergyUnits() {
	return energyUnits;
    }

    /**
     * Maps 1, 2 and 3 to kcal/mol, kJ/mol and eV; any other code, such as 5, shows as kcal/mol and
     * setEnergy_units writes it back as 1.
     */
    private void parseEnergy_units() {
	switch (energy_units.intValue()) {
	case 1:
	    energyUnits.replace(KCAL_PER_MOLE);
	    break;
	case 2:
	    energyUnits.replace(KJ_PER_MOLE);
	    break;
	case 3:
	    energyUnits.replace(EV);
	    break;
	default:
	    energyUnits.replace(KCAL_PER_MOLE);
	    break;
	}
    }

    /**
     * Compares the label with equals, so any label besides eV and kJ/mol, including an unknown
     * one, is saved as code 1.
     */
    private void setEnergy_units() {
	if (energyUnits.equals(EV)) {
	    energy_units.replace("3");
	} else if (energyUnits.equals(KJ_PER_MOLE)) {
	    energy_units.replace("2");
	} else {
	    // Default
	    energy_units.replace("1");
	}
    }

    public SettingsValue getEmbed_Hydrogens() {
	return embed_Hydrogens;
    }

    public SettingsValue getSame_initial_velocities() {
	return Same_initial_velocities;
    }

    public SettingsValue getMM_Details() {
	return MM_Details;
    }

    public SettingsValue getMM_Log() {
	return MM_Log;
    }

    public SettingsValue getSample_rate() {
	return sample_rate;
    }

    public SettingsValue getUpdate() {
	return update;
    }

    public SettingsValue getDetail01() {
	return detail01;
    }

    public SettingsValue getDetail02() {
	return detail02;
    }

    public SettingsValue getDetail04() {
	return detail04;
    }

    public SettingsValue getDetail08() {
	return detail08;
    }

    public SettingsValue getDetail16() {
	return detail16;
    }

    /**
     * Splits the mask into five flags, bit 1 to detail01 up to bit 16 to detail16; higher bits are
     * dropped, so 45 (32+8+4+1) sets detail01, detail04 and detail08 and is written back as 13.
     */
    private void parsePrintControl() {

	int i = PrintControl.intValue();
	detail01.replace(String.valueOf((i & 1) != 0));
	detail02.replace(String.valueOf((i & 2) != 0));
	detail04.replace(String.valueOf((i & 4) != 0));
	detail08.replace(String.valueOf((i & 8) != 0));
	detail16.replace(String.valueOf((i & 16) != 0));
    }

    /**
     * Rebuilds the mask from the flags; for example detail02 and detail08 on give 2 + 8 = 10.
     */
    private void setPrintControl() {
	int i = 0;
	i += detail01.booleanValue() ? 1 : 0;
	i += detail02.booleanValue() ? 2 : 0;
	i += detail04.booleanValue() ? 4 : 0;
	i += detail08.booleanValue() ? 8 : 0;
	i += detail16.booleanValue() ? 16 : 0;
	PrintControl.replace(String.valueOf(i));
    }

    public SettingsValue getInitialT() {
	return initialT;
    }

    public SettingsValue getConvergence() {
	return convergence;
    }

    public SettingsValue getEnsemb() {
	return ensemb;
    }

    public SettingsValue getPbound() {
	return pbound;
    }

    public SettingsValue getConstraint() {
	return constraint;
    }

    public SettingsValue getIterLimit() {
	return iterLimit;
    }

    public SettingsValue getGenerate_map() {
	return generate_map;
    }

    public SettingsValue getRefreshLog() {
	return RefreshLog;
    }

    /**
     * Verlet and movie, like the energy terms, are set true only by their keyword lines and never
     * cleared by read.
     */
    public SettingsValue getVerlet() {
	return Verlet;
    }

    public SettingsValue getMovie() {
	return movie;
    }

    /**
     * No other bean is reported as matching, not even one read from the same file.
     */
    @Override
    public boolean matches(SettingsBean other) {
	return false;
    }
}
