/*
 * Adds a phase submenu under the host's analyze menu, with five items that show results and three
 * import items, each wired to a PhaseMenuItemAction that gets the frame, this plugin and a command
 * string. Each result item has an update listener that looks up the active chemical sample,
 * derives the sibling .io directory from its file path with getIODir, and enables the item only
 * when the result files it reads are present there. The remaining plugin methods hold no state and
 * return fixed answers.
 */
package com.dalvefen.plugin.phase;

import com.dalvefen.iplugin.IApplication;
import com.dalvefen.iplugin.IMenu;
import com.dalvefen.iplugin.IMenuExtension;
import com.dalvefen.iplugin.IMenuItem;
import com.dalvefen.iplugin.IMenuItems;
import com.dalvefen.iplugin.IMenubar;
import com.dalvefen.iplugin.IMenus;
import com.dalvefen.iplugin.IPlugin;
import com.dalvefen.iplugin.MenuItemUpdateListener;
import com.dalvefen.plugin.phase.workspace.PhaseUtil;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

public class PhasePlugin extends PhaseEngine implements IMenuExtension {

    // -----------------------------------------------------------------------------
    // ------------------------- Plugin-Methods ------------------------------------
    // -----------------------------------------------------------------------------

    public boolean setup(IApplication app) {
        // Nothing is prepared here; the menus are built later in addMenus, which receives the
        // application again.
        return true;
    }

    public void release() {
    }

    // -----------------------------------------------------------------------------
    // ------------------------- menu extension methods ----------------------------
    // -----------------------------------------------------------------------------

    public void addMenus(IApplication app) {
        IMenubar mb = app.getMenubar();
        IMenus ms = mb.getMenus();
        IMenu mAnalyze = null;
        // A failed lookup is swallowed and leaves mAnalyze null, so a host without the analyze
        // menu gets no phase menu instead of an error.
        try {
            mAnalyze = ms.getMenu(ResourceManager.getResource("MENU_ANALYZE"));
        } catch (Exception e) {
        }
        IMenu mPhase = null;
        if (mAnalyze != null) {
            IMenuItems mis = mAnalyze.getMenuItems();
            // The separator sets the phase entry apart from the analyze menu's existing items; the
            // POPUP type makes the entry a submenu, whose menu is then fetched with getMenu.
            mis.addSepartor();
            IMenuItem mp = mis.addItem(ResourceManager.getResource("PROCEDURE_PHASE_MENU"),
                    ResourceManager.getResource("PROCEDURE_PHASE_MENU"), -1, IMenuItem.Type.POPUP);
            mPhase = mp.getMenu();
        }
        // Without a submenu there is nowhere to add items, so nothing else is registered.
        if (mPhase == null) {
            return;
        }
        IMenuItems mis = mPhase.getMenuItems();
        IMenuItem mi;
        mi = mis.addItem("Show Energy/Volume Curve", "Run Energy/Volume", -1, IMenuItem.Type.TEXT);
        // The command string is the only thing that differs between the items' actions; the same
        // frame and plugin are passed to all of them.
        mi.addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Energy/Volume"));
        mi.addUpdateListener(new MenuItemUpdateListener() {
            @Override
            public void updateRequired(IMenuItem item) {
                // Every listener repeats the same checks: no active sample, no .io directory, or
                // no phase data directory each disable the item before any result file is looked
                // at.
                ChemicalSample cs = getChemicalSample();
                if (cs == null) {
                    item.setEnabled(false);
                    return;
                }

                File iodir = getIODir(cs);
                // The phase data directory is looked up only when the .io directory exists, so
                // PhaseUtil is not called for a sample with no results.
                File phaseDataDirectory = iodir == null ? null : PhaseUtil.getPhaseDataDirectory(cs);
                if (iodir == null || phaseDataDirectory == null) {
                    item.setEnabled(false);
                    return;
                }

                File nfefnFile = new File(iodir, "ev_plots.dat");
                File nfefnFilePres = new File(iodir, "ev_plots_pres.dat");
                // Either file is enough; the item is disabled only when both ev_plots.dat and
                // ev_plots_pres.dat are missing.
                if (!nfefnFile.exists() && !nfefnFilePres.exists()) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }
        });
        mi = mis.addItem("Show SCF Convergence", "SCF", -1, IMenuItem.Type.TEXT);
        mi.addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "SCF"));
        mi.addUpdateListener(new MenuItemUpdateListener() {
            @Override
            public void updateRequired(IMenuItem item) {
                ChemicalSample cs = getChemicalSample();
                if (cs == null) {
                    item.setEnabled(false);
                    return;
                }

                File iodir = getIODir(cs);
                File phaseDataDirectory = iodir == null ? null : PhaseUtil.getPhaseDataDirectory(cs);
                if (iodir == null || phaseDataDirectory == null) {
                    item.setEnabled(false);
                    return;
                }

                File outputfile = new File(iodir, "output000_scf");
                File efnfile = new File(iodir, "nfefn_scf.dat");
                // Either output000_scf or nfefn_scf.dat enables the item; it is disabled only when
                // both are absent.
                if (!outputfile.exists() && !efnfile.exists()) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }
        });
        mi = mis.addItem("Show Density of States", "DOS", -1, IMenuItem.Type.TEXT);
        mi.addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "DOS"));
        mi.addUpdateListener(new MenuItemUpdateListener() {
            @Override
            public void updateRequired(IMenuItem item) {
                ChemicalSample cs = getChemicalSample();
                if (cs == null) {
                    item.setEnabled(false);
                    return;
                }

                File iodir = getIODir(cs);
                File phaseDataDirectory = iodir == null ? null : PhaseUtil.getPhaseDataDirectory(cs);
                if (iodir == null || phaseDataDirectory == null) {
                    item.setEnabled(false);
                    return;
                }

                File datfile = new File(iodir, "dos.dat");
                // Density of states depends on the single file dos.dat in the .io directory.
                if (datfile.exists()) {
                    item.setEnabled(true);
                } else {
                    item.setEnabled(false);
                }
            }
        });
        mi = mis.addItem("Show Band Structure", "Band", -1, IMenuItem.Type.TEXT);
        mi.addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Band"));
        mi.addUpdateListener(new MenuItemUpdateListener() {
            @Override
            public void updateRequired(IMenuItem item) {
                ChemicalSample cs = getChemicalSample();
                if (cs == null) {
                    item.setEnabled(false);
                    return;
                }

                File iodir = getIODir(cs);
                File phaseDataDirectory = iodir == null ? null : PhaseUtil.getPhaseDataDirectory(cs);
                if (iodir == null || phaseDataDirectory == null) {
                    item.setEnabled(false);
                    return;
                }
                // Band is the only item that also needs a file from the phase data directory: the
                // k-point template there and nfenergy_band.dat in the .io directory must both
                // exist.
                File kpointTemplate = new File(phaseDataDirectory, "kpoint_template_band.dat");
                File datfile = new File(iodir, "nfenergy_band.dat");
                if (kpointTemplate.exists() && datfile.exists()) {
                    item.setEnabled(true);
                } else {
                    item.setEnabled(false);
                }

            }
        });
        mi = mis.addItem("Show Charge Density", "Charge", -1, IMenuItem.Type.TEXT);
        mi.addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Charge"));
        mi.addUpdateListener(new MenuItemUpdateListener() {
            @Override
            public void updateRequired(IMenuItem item) {
                ChemicalSample cs = getChemicalSample();
                if (cs == null) {
                    item.setEnabled(false);
                    return;
                }

                File iodir = getIODir(cs);
                File phaseDataDirectory = iodir == null ? null : PhaseUtil.getPhaseDataDirectory(cs);
                if (iodir == null || phaseDataDirectory == null) {
                    item.setEnabled(false);
                    return;
                }

                File datfile0 = new File(iodir, "nfchr.cub");
                File datfile1 = new File(iodir, "nfchr.dat");
                // Charge density accepts either nfchr.cub or nfchr.dat.
                if (!datfile0.exists() && !datfile1.exists()) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }
        });
        // The import items get no update listener, so this plugin never changes their enabled
        // state, unlike the five result items.
        mis.addItem("Import bdl", "Import bdl", -1, IMenuItem.Type.TEXT).addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Import bdl"));
        mis.addItem("Import cif", "Import cif", -1, IMenuItem.Type.TEXT).addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Import cif"));
        mis.addItem("Import Phase input", "Import Phase input", -1, IMenuItem.Type.TEXT).addActionListener(new PhaseMenuItemAction(app.getFrame(), this, "Import Phase input"));

    }

    public boolean supportsInterface(IPlugin.Interface i) {
        // Every interface query is answered with false, whatever the argument.
        return false;
    }

    public JPanel getAboutPanel() {
        // No about panel is supplied; callers receive null.
        return null;
    }

    @Override
    public boolean editSettings(String settingFileName, Component parentComponent) {
        // Settings editing is not offered: false is returned without opening anything, for any
        // file name or parent.
        return false;
    }

    private ChemicalSample getChemicalSample() {
        // The sample is read from the shared workspace proxy on each call, so every update
        // listener sees the sample that is active when it runs.
        return WorkspaceProxyContainer.getWorkspaceProxy().getActiveChemicalSample();
    }

    private File getIODir(ChemicalSample cs) {
        // A null sample, or one whose path is null or empty, has no .io directory and yields null.
        if (cs == null || (cs != null && (cs.getPath() == null || cs.getPath().equals("")))) {
            return null;
        }
        File csffile = new File(cs.getPath());
        if (!csffile.exists()) {
            return null;
        }
        String bodyName = csffile.getName();
        // The extension is stripped only when the last dot is past the first character. Example:
        // /work/Si.v2.csf gives Si.v2 and the directory /work/Si.v2.io, while a name like .csf
        // keeps its dot and gives .csf.io.
        int pos = bodyName.lastIndexOf(".");
        if (0 < pos) {
            bodyName = bodyName.substring(0, pos);
        }
        File iodir = new File(csffile.getParentFile(), bodyName + ".io");
        // Returning null when the directory is missing lets each caller disable its item with one
        // null check.
        if (!iodir.exists()) {
            return null;
        }
        return iodir;
    }

}
