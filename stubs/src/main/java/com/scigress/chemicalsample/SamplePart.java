// Stand-in for the workbench's sample part (host class): one table of the sample, rows with named, typed properties.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class SamplePart {

	/** Name of the property that holds each row's ID. */
	public static final String ID = "id";

	private final String name;
	private final LinkedHashMap<String, SampleProperty> properties = new LinkedHashMap<String, SampleProperty>();
	private final IDSampleProperty ids = new IDSampleProperty(ID);

	public SamplePart(String name) {
		this.name = name;
		addProperty(ids);
	}

	public String getName() {
		return name;
	}

	/** Number of rows. */
	public int size() {
		return ids.size();
	}

	/** Adds a row with a new ID and returns its reference. */
	public PartRef addNewPart() {
		int id = 1;
		for (int i = 0; i < ids.size(); i++) {
			id = Math.max(id, ids.get(i) + 1);
		}
		ids.put(ids.size(), id);
		return new PartRef(name, id);
	}

	public PartRef getPartRef(int index) {
		return new PartRef(name, ids.get(index));
	}

	public IDSampleProperty getIDProperty() {
		return ids;
	}

	public SampleProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/** The property of that name, made with the type the data dictionary gives the name if absent. */
	public SampleProperty getOrMakeProperty(String propertyName) {
		SampleProperty property = properties.get(propertyName);
		if (property == null) {
			property = DataDictionary.getInstance().makeProperty(propertyName);
			addProperty(property);
		}
		return property;
	}

	public void addProperty(SampleProperty property) {
		property.setPart(this);
		properties.put(property.getName(), property);
	}

	public void removeProperty(String propertyName) {
		if (!ID.equals(propertyName)) {
			properties.remove(propertyName);
		}
	}

	public Collection<SampleProperty> getProperties() {
		return new ArrayList<SampleProperty>(properties.values());
	}
}
