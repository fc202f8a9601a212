// Stand-in for the workbench application (host class). Its main is the example start: it does the host's part for
// one plug-in, behind the plug-in's licence check.
package com.scigress;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import com.dalvefen.iplugin.IApplication;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.IMenuExtension;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.iplugin.SwingApplication;

public class CACheApplication {

	private static JFrame frame;

	/** The host's main frame, or null before one is shown. */
	public static Frame getApplication() {
		return frame;
	}

	/**
	 * Usage: CLASS settings FILE | CLASS run DIR FILE TYPE [FILE TYPE ...] | CLASS menus
	 * System properties: pluginDir (default stubs/bin), stepID, processes (default 1).
	 */
	public static void main(String[] args) throws Exception {
		IComputeEngine engine = (IComputeEngine) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (!engine.isLicensed(false)) {
			System.out.println(engine.getName() + ": no valid licence, stopped.");
			return;
		}
		if (args[1].equals("settings")) {
			System.out.println(editSettings(engine, args[2]) ? "Settings written" : "Cancelled");
		} else if (args[1].equals("run")) {
			run(engine, new File(args[2]), Arrays.copyOfRange(args, 3, args.length));
		} else if (args[1].equals("menus")) {
			menus((IMenuExtension) engine);
			return;
		}
		System.exit(0);
	}

	/** Opens the plug-in's settings dialog on a file; true when it was not cancelled. */
	public static boolean editSettings(IComputeEngine engine, String settingsFile) {
		return engine.editSettings(settingsFile, frame);
	}

	/** Shows the main frame with an Analyze menu and lets the plug-in set up and add its menus. */
	public static JFrame menus(IMenuExtension plugin) {
		frame = new JFrame("Workbench");
		frame.setJMenuBar(new JMenuBar());
		frame.getJMenuBar().add(new JMenu(ResourceManager.getResource("MENU_ANALYZE")));
		IApplication app = new SwingApplication(frame);
		System.out.println("Setup " + (plugin.setup(app) ? "done" : "failed"));
		plugin.addMenus(app);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(400, 300);
		frame.setVisible(true);
		return frame;
	}

	/** Hands the job's folder, step and inputs (pairs of file name and TransferrableFiles) in and runs it. */
	public static void run(IComputeEngine engine, File workDir, String... inputs) throws Exception {
		engine.setPluginDirectory(new File(System.getProperty("pluginDir", "stubs/bin")).getAbsoluteFile());
		engine.setWorkDirectory(workDir.getAbsoluteFile());
		engine.setStepID(System.getProperty("stepID"));
		engine.setNumberOfProcesses(Integer.getInteger("processes", 1));
		for (int i = 0; i + 1 < inputs.length; i += 2) {
			TransferrableFiles type = TransferrableFiles.valueOf(inputs[i + 1]);
			if (type == TransferrableFiles.SETTINGS) {
				engine.setSettings(inputs[i]);
			} else {
				engine.addInputFile(inputs[i], type);
			}
		}
		engine.execute(new PluginListener() {
			public void jobStarted(PluginEventInfo info) { System.out.println("Job started"); }
			public void jobProgressed(PluginEventInfo info) { System.out.println(info.get("StatusLog")); }
			public void jobFinished(PluginEventInfo info) { System.out.println("Job finished: " + info.get("Output files")); }
			public void jobFailed(PluginEventInfo info) { System.out.println("Job failed: " + info.get("Reason")); }
		});
	}
}
