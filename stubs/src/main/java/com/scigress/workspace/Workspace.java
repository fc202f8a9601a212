// Stand-in for the workbench's workspace (host class): its main frame, the active view and opening samples in windows.
package com.scigress.workspace;

import com.dalvefen.framework.mdi.Document;
import com.dalvefen.framework.mdi.View;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Workspace {

	private static final Workspace instance = new Workspace();

	private WorkspaceMainFrame mainFrame;

	public static Workspace getInstance() {
		return instance;
	}

	/** The template of the sample windows, which makes their documents. */
	public static WindowTemplate getWorkspaceWindowTemplate() {
		return new WindowTemplate();
	}

	public static class WindowTemplate {
		public Document createDocument() {
			return new ChemicalSampleDocument();
		}
	}

	/** The main frame, shown when first asked for. */
	public synchronized WorkspaceMainFrame getMainFrame() {
		if (mainFrame == null) {
			mainFrame = new WorkspaceMainFrame();
			mainFrame.setSize(900, 650);
			mainFrame.setVisible(true);
		}
		return mainFrame;
	}

	public JFrame getFrame() {
		return getMainFrame();
	}

	/** The view of the selected window, null when none is. */
	public View getActiveView() {
		JInternalFrame window = getMainFrame().getWindowManager().getSelectedWindow();
		return window instanceof WorkspaceChildWindow ? ((WorkspaceChildWindow) window).getView() : null;
	}

	/**
	 * Reads the sample on another thread, then opens a selected window listing each part's rows (the sample's view);
	 * the sample becomes the active one.
	 */
	public void openChemicalSampleInThread(String path) {
		new Thread(() -> {
			ChemicalSampleDocument document = new ChemicalSampleDocument();
			try {
				document.open(getFrame(), path, null, null);
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getFrame(), e.toString()));
				return;
			}
			StringBuilder text = new StringBuilder();
			ChemicalSample cs = document.getChemicalSample();
			for (SamplePart part : cs.getSampleParts()) {
				for (int i = 0; i < part.size(); i++) {
					text.append(part.getName()).append(i + 1);
					for (SampleProperty property : part.getProperties()) {
						Object value = property.getValue(i);
						text.append("  ").append(property.getName()).append('=').append(value == null ? "" : property.format(value));
					}
					text.append('\n');
				}
			}
			SwingUtilities.invokeLater(() -> {
				WorkspaceChildWindow window = new WorkspaceChildWindow(new View(document), getMainFrame());
				window.setTitle(new File(path).getName());
				window.getContentPane().add(new JScrollPane(new JTextArea(text.toString())));
				window.setSize(500, 300);
				getMainFrame().addChildWindow(window, true);
				WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(cs);
			});
		}).start();
	}
}
