// Stand-in for the workbench's PHASE input file (host class): reads and writes the block syntax of a PHASE input.
package com.scigress.workspace.phase.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The syntax: "name{" opens a block and "}" closes it (several may stand on one line); inside a block stand
 * "key = value" settings (several on a line, split by ","), a "#units ..." line, and for a table a "#tag COL ..."
 * line, an optional "#default ..." line and one row of blank-separated values a line. A block with a "#tag" line
 * is a table. "//" and "!" start a comment. Keys and block names are matched in any case.
 */
public class PhaseInputData {

	private final PhaseInputBlock root = new PhaseInputBlock("", null);

	public static PhaseInputData read(File file) throws IOException {
		PhaseInputData data = new PhaseInputData();
		Deque<Opened> open = new ArrayDeque<Opened>();
		open.push(new Opened(data.root));
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			line = line.replaceAll("(//|!).*", "");
			int start = 0;
			for (int i = 0; i < line.length(); i++) {
				if (line.charAt(i) == '{') {
					open.push(new Opened(new PhaseInputBlock(line.substring(start, i).trim(), null)));
					start = i + 1;
				} else if (line.charAt(i) == '}') {
					if (open.size() == 1) {
						throw new IOException(file + ": \"}\" without a block");
					}
					open.peek().content(line.substring(start, i));
					Opened closed = open.pop();
					open.peek().add(closed);
					start = i + 1;
				}
			}
			open.peek().content(line.substring(start));
		}
		if (open.size() != 1) {
			throw new IOException(file + ": block " + open.peek().block.getName() + " not closed");
		}
		return data;
	}

	/** The block at a path of block names such as "structure/unit_cell", or null. */
	public PhaseInputBlock getBlock(String path) {
		PhaseInputBlock block = root;
		for (String name : path.split("/")) {
			block = block.getBlock(name);
			if (block == null) {
				return null;
			}
		}
		return block;
	}

	public void addBlock(PhaseInputBlock block) {
		root.addBlock(block);
	}

	public void write(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		root.writeContent(text, "");
		Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
	}

	/** A block being read: its settings go into the block, its table lines are kept until it closes. */
	private static class Opened {
		final PhaseInputBlock block;
		String[] columns;
		String defaults;
		final List<String[]> rows = new ArrayList<String[]>();

		Opened(PhaseInputBlock block) {
			this.block = block;
		}

		void content(String text) {
			text = text.trim();
			String[] words = text.split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			if (words[0].equalsIgnoreCase("#tag")) {
				columns = rest.split("\\s+");
			} else if (words[0].equalsIgnoreCase("#units")) {
				block.units = rest;
			} else if (words[0].equalsIgnoreCase("#default")) {
				defaults = rest;
			} else if (text.startsWith("#")) {
				return;
			} else if (text.contains("=")) {
				for (String setting : text.split(",")) {
					String[] keyValue = setting.split("=", 2);
					if (keyValue.length == 2) {
						block.setProperty(keyValue[0].trim(), keyValue[1].trim().replaceAll("\\s+", " "));
					}
				}
			} else if (!text.isEmpty()) {
				rows.add(text.split("\\s+"));
			}
		}

		void add(Opened child) {
			if (child.columns == null) {
				block.addBlock(child.block);
				return;
			}
			PhaseInputTable table = new PhaseInputTable(child.block.getName(), child.columns, child.block.units, child.defaults);
			for (String[] row : child.rows) {
				table.addRow(row);
			}
			block.addTable(table);
		}
	}
}
