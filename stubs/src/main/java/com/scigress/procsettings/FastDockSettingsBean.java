// Stand-in for the host's FastDock settings file (host class): one line "key value" per setting, kept in file order.
package com.scigress.procsettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class FastDockSettingsBean {

	private final File file;
	private final Map<String, SettingsValue> values = new LinkedHashMap<String, SettingsValue>();

	public FastDockSettingsBean(File file) throws IOException {
		this.file = file;
		for (String line : Files.readAllLines(file.toPath())) {
			int space = line.indexOf(' ');
			if (!line.isBlank()) {
				values.put(space < 0 ? line : line.substring(0, space), new SettingsValue(space < 0 ? "" : line.substring(space + 1)));
			}
		}
	}

	/** Writes every setting back to the file it was read from. */
	public void write() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, SettingsValue> entry : values.entrySet()) {
			text.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
		}
		try {
			Files.writeString(file.toPath(), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The value of a key; a key missing from the file starts empty. */
	private SettingsValue value(String key) {
		return values.computeIfAbsent(key, k -> new SettingsValue(""));
	}

	private String get(String key) {
		return value(key).toString();
	}

	private void set(String key, String text) {
		value(key).replace(text);
	}

	public SettingsValue getReturnLigand() { return value("returnLigand"); }
	public SettingsValue getReturnTarget() { return value("returnTarget"); }
	public SettingsValue getReturnMap() { return value("returnMap"); }

	public String getCalctype() { return get("calctype"); }
	public void setCalctype(String value) { set("calctype", value); }
	public String getUsegrids() { return get("usegrids"); }
	public void setUsegrids(String value) { set("usegrids", value); }
	public String getGridspacing() { return get("gridspacing"); }
	public void setGridspacing(String value) { set("gridspacing", value); }
	public String getDockengine() { return get("dockengine"); }
	public void setDockengine(String value) { set("dockengine", value); }
	public String getRigidligand() { return get("rigidligand"); }
	public void setRigidligand(String value) { set("rigidligand", value); }
	public String getRigidactivesite() { return get("rigidactivesite"); }
	public void setRigidactivesite(String value) { set("rigidactivesite", value); }
	public String getPopsize() { return get("popsize"); }
	public void setPopsize(String value) { set("popsize", value); }
	public String getElitism() { return get("elitism"); }
	public void setElitism(String value) { set("elitism", value); }
	public String getMaxgen() { return get("maxgen"); }
	public void setMaxgen(String value) { set("maxgen", value); }
	public String getCrossover() { return get("crossover"); }
	public void setCrossover(String value) { set("crossover", value); }
	public String getMutation() { return get("mutation"); }
	public void setMutation(String value) { set("mutation", value); }
	public String getConvdock() { return get("convdock"); }
	public void setConvdock(String value) { set("convdock", value); }
	public String getMaxiterlocalsrch() { return get("maxiterlocalsrch"); }
	public void setMaxiterlocalsrch(String value) { set("maxiterlocalsrch", value); }
	public String getLocalsearch() { return get("localsearch"); }
	public void setLocalsearch(String value) { set("localsearch", value); }
	public String getPrecision() { return get("precision"); }
	public void setPrecision(String value) { set("precision", value); }
	public String getMaxposes() { return get("maxposes"); }
	public void setMaxposes(String value) { set("maxposes", value); }
	public String getUnitedatom() { return get("unitedatom"); }
	public void setUnitedatom(String value) { set("unitedatom", value); }
	public String getPairpotentialvwd() { return get("pairpotentialvwd"); }
	public void setPairpotentialvwd(String value) { set("pairpotentialvwd", value); }
	public String getSpecifyactivesitebox() { return get("specifyactivesitebox"); }
	public void setSpecifyactivesitebox(String value) { set("specifyactivesitebox", value); }
	public String getBoxx() { return get("boxx"); }
	public void setBoxx(String value) { set("boxx", value); }
	public String getBoxy() { return get("boxy"); }
	public void setBoxy(String value) { set("boxy", value); }
	public String getBoxz() { return get("boxz"); }
	public void setBoxz(String value) { set("boxz", value); }
	public String getUsefixedseed() { return get("usefixedseed"); }
	public void setUsefixedseed(String value) { set("usefixedseed", value); }
	public String getFixedseed() { return get("fixedseed"); }
	public void setFixedseed(String value) { set("fixedseed", value); }
	public String getDebuglogging() { return get("debuglogging"); }
	public void setDebuglogging(String value) { set("debuglogging", value); }
	public String getLogging() { return get("logging"); }
	public void setLogging(String value) { set("logging", value); }
	public String getLogfilename() { return get("logfilename"); }
	public void setLogfilename(String value) { set("logfilename", value); }
}
