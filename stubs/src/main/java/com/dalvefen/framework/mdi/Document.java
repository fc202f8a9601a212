// Stand-in for the workbench framework's MDI document (host class): what a window shows, known by its name.
package com.dalvefen.framework.mdi;

public class Document {

	protected String name = "";

	public String getName() {
		return name;
	}
}
