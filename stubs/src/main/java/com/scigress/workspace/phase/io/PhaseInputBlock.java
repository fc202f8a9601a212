// Stand-in for the workbench's PHASE input block (host class): "name{ ... }" with settings, blocks and tables.
package com.scigress.workspace.phase.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhaseInputBlock {

	private final String name;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	/** The blocks and tables inside, in order. */
	private final List<Object> children = new ArrayList<Object>();
	/** The text of the block's "#units" line, or null. */
	String units;

	/** A block, added to parent unless that is null. */
	public PhaseInputBlock(String name, PhaseInputBlock parent) {
		this.name = name;
		if (parent != null) {
			parent.addBlock(this);
		}
	}

	public String getName() {
		return name;
	}

	public String getProperty(String key) {
		return properties.get(key(key));
	}

	public void setProperty(String key, String value) {
		properties.put(key(key), value);
	}

	/** The key as the block has it already, else as given. */
	private String key(String key) {
		for (String known : properties.keySet()) {
			if (known.equalsIgnoreCase(key)) {
				return known;
			}
		}
		return key;
	}

	public void addBlock(PhaseInputBlock block) {
		children.add(block);
	}

	public void addTable(PhaseInputTable table) {
		children.add(table);
	}

	public PhaseInputBlock getBlock(String blockName) {
		for (Object child : children) {
			if (child instanceof PhaseInputBlock && ((PhaseInputBlock) child).name.equalsIgnoreCase(blockName)) {
				return (PhaseInputBlock) child;
			}
		}
		return null;
	}

	public PhaseInputTable getTable(String tableName) {
		for (Object child : children) {
			if (child instanceof PhaseInputTable && ((PhaseInputTable) child).getName().equalsIgnoreCase(tableName)) {
				return (PhaseInputTable) child;
			}
		}
		return null;
	}

	void write(StringBuilder text, String indent) {
		text.append(indent).append(name).append("{\n");
		writeContent(text, indent + "    ");
		text.append(indent).append("}\n");
	}

	void writeContent(StringBuilder text, String indent) {
		if (units != null) {
			text.append(indent).append("#units ").append(units).append('\n');
		}
		for (Map.Entry<String, String> property : properties.entrySet()) {
			text.append(indent).append(property.getKey()).append(" = ").append(property.getValue()).append('\n');
		}
		for (Object child : children) {
			if (child instanceof PhaseInputBlock) {
				((PhaseInputBlock) child).write(text, indent);
			} else {
				((PhaseInputTable) child).write(text, indent);
			}
		}
	}
}
