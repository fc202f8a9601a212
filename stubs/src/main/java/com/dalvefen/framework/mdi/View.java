// Stand-in for the workbench framework's MDI view (host class): one window's view of a document.
package com.dalvefen.framework.mdi;

public class View {

	private final Document document;

	public View(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
