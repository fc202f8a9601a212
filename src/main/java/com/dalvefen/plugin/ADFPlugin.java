/*
 * Adds an ADF submenu entry under Analyze that starts an external viewer on the active chemical
 * sample's output. setup stores the viewer path from preferences only when the engine is licensed,
 * and it reports whether that file exists; the Viewer action uses this path, so setup must run
 * before the menu is used. The output is looked up in a folder named after the sample with an .io
 * suffix, next to the sample, and TAPE21.t21 is preferred over the sample's .runkf file.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IApplication;
import com.dalvefen.iplugin.IMenu;
import com.dalvefen.iplugin.IMenuExtension;
import com.dalvefen.iplugin.IMenuItem;
import com.dalvefen.iplugin.IMenuItems;
import com.dalvefen.iplugin.IMenubar;
import com.dalvefen.iplugin.IMenus;
import com.dalvefen.iplugin.MenuItemUpdateListener;
import com.scigress.ResourceManager;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ADFPlugin extends ADFEngine implements IMenuExtension {

	private static final String BINARY_ADF_OUTPUT_FILENAME = "TAPE21.t21";

	private File viewerPath;

	public void addMenus(IApplication app) {
		IMenubar menuBar = app.getMenubar();
		IMenus menus = menuBar.getMenus();
		IMenu menu = null;
		// If the Analyze menu cannot be found, the lookup throws IllegalArgumentException, menu
		// stays null and no items are added.
		try {
			menu = menus.getMenu(ResourceManager.getResource("MENU_ANALYZE"));
		} catch (IllegalArgumentException e) {
			// do nothing -- menu might not exist
		}

		if (menu != null) {
			IMenuItems analyzeMenuItems = menu.getMenuItems();
			IMenuItem adfMenuItem;

			try {
				// An existing ADF popup is reused; only when it is missing are a separator and a
				// new popup added.
				adfMenuItem = analyzeMenuItems.getItem("ADF");
			} catch (IllegalArgumentException iae) {
				analyzeMenuItems.addSepartor();
				adfMenuItem = analyzeMenuItems.addItem("ADF", "ADF", -1, IMenuItem.Type.POPUP);
			}

			IMenu adfMenu = adfMenuItem.getMenu();
			IMenuItems adfMenuItems = adfMenu.getMenuItems();

			IMenuItem viewerMenuItem = adfMenuItems.addItem("Viewer", "Viewer", -1, IMenuItem.Type.TEXT);
			viewerMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ChemicalSample cs = getChemicalSample();
					if (cs == null) {
						return;
					}

					// If the binary output is missing, the .runkf file is passed instead; if
					// neither exists, the viewer starts with no file argument.
					File adfOutputFile = getADFOutputFile(cs);
					File runkfFile = getRunkfFile(cs);
					ArrayList<String> cmdItems = new ArrayList<String>();
					cmdItems.add(viewerPath.getPath());

					if (adfOutputFile.exists()) {
						cmdItems.add(adfOutputFile.getName());
					} else if (runkfFile.exists()) {
						cmdItems.add(runkfFile.getName());
					}

					ProcessBuilder pb = new ProcessBuilder(cmdItems);
					// The working directory is the .io folder, so the bare file names passed above
					// resolve there.
					pb.directory(adfOutputFile.getParentFile());

					try {
						// The viewer is started without waiting for it to finish; only a launch
						// failure is reported, in a dialog.
						pb.start();
					} catch (IOException ioe) {
						JOptionPane.showMessageDialog(null, "Cannot execute external ADF viewer:\n" +
								ioe.getLocalizedMessage(), "ADF Viewer", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			viewerMenuItem.addUpdateListener(new MenuItemUpdateListener() {
				@Override
				public void updateRequired(IMenuItem item) {
					// The item is enabled only when a sample is active and at least one of its two
					// output files exists; for example, a folder holding only the .runkf file
					// still enables it.
					ChemicalSample cs = getChemicalSample();
					if (cs == null) {
						item.setEnabled(false);
						return;
					}

					File adfOutputFile = getADFOutputFile(cs);
					File runkfFile = getRunkfFile(cs);

					if (!adfOutputFile.exists() && !runkfFile.exists()) {
						item.setEnabled(false);
					} else {
						item.setEnabled(true);
					}
				}
			});
		}
	}

	/**
	 * viewerPath stays null when the engine is unlicensed or no viewer preference is set, so setup
	 * then returns false.
	 */
	public boolean setup(IApplication app) {
		if (isLicensed(false)) {
			String viewerPathName = SCIGRESSPreferences.getADFViewerPath();

			if (viewerPathName != null) {
				viewerPath = new File(viewerPathName);
			}
		}

		return viewerPath != null && viewerPath.exists();
	}

	private ChemicalSample getChemicalSample() {
		return WorkspaceProxyContainer.getWorkspaceProxy().getActiveChemicalSample();
	}

	/**
	 * For a sample whose CSF name is N in directory D, this gives D/N.io/TAPE21.t21.
	 */
	private File getADFOutputFile(ChemicalSample cs) {
		String ioFolder = cs.getCSFName() + ".io";
		File dataFolder = new File(cs.getDirectoryPath(), ioFolder);

		return new File(dataFolder, BINARY_ADF_OUTPUT_FILENAME);
	}

	/**
	 * Uses the same D/N.io folder, with the file named N.runkf.
	 */
	private File getRunkfFile(ChemicalSample cs) {
		String ioFolder = cs.getCSFName() + ".io";
		File dataFolder = new File(cs.getDirectoryPath(), ioFolder);

		return new File(dataFolder, cs.getCSFName() + ".runkf");
	}

}
