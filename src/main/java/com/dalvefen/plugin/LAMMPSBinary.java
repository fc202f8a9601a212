/*
 * Finds a LAMMPS executable for a target platform, either under a given folder or on PATH, and
 * works out which build it is. The public search picks an ordered list of candidate types for each
 * platform, and the private search returns the first candidate that exists. Existence is checked
 * in Java on Windows, with "wsl -e test -f" on WSL, and with a plain "test -f" otherwise; on Linux
 * that test may be wrapped in a script. For Windows lmp.exe, and for lmp on Docker or WSL, the
 * found binary is then run with -help. Its output either resets the binary's type field or causes
 * the binary to be discarded.
 */
package com.dalvefen.plugin;

import com.dalvefen.plugin.EngineWrapper.Platform;
import com.scigress.DockerContainer;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.util.CommandUtil;
import com.scigress.util.CommandUtil.State;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LAMMPSBinary {

    private final static Logger log = LogManager.getLogger(LAMMPSBinary.class);

    /**
     * Each constant holds the file name to look for and whether that build uses MPI. The three
     * lmp.exe constants share one file name, so a file check alone cannot tell them apart.
     */
    public enum Type {

        LMP("lmp", true, Platform.WSL, Platform.DOCKER, Platform.LINUX, Platform.MAC),
        LMP_SERIAL("lmp_serial", false, Platform.WSL, Platform.LINUX, Platform.MAC),
        LMP_GPP("lmp_g++", true, Platform.LINUX),
        LMP_MPI_EXE("lmp_mpi.exe", true, Platform.WINDOWS),
        LMP_SERIAL_EXE("lmp_serial.exe", false, Platform.WINDOWS),
        LMP_EXE_MSMPI("lmp.exe", true, Platform.WINDOWS),
        LMP_EXE_MPICH("lmp.exe", true, Platform.WINDOWS),
        LMP_EXE_OPENMP("lmp.exe", false, Platform.WINDOWS);

        private String name;
        private boolean mpiVersion;

        Type(String name, boolean mpiVersion, Platform... platforms) {
            this.name = name;
            this.mpiVersion = mpiVersion;
        }

        public boolean isMPI() {
            return this.mpiVersion;
        }
    }

    /**
     * Stays null when the binary was found on PATH rather than in a folder.
     */
    private String path;
    private Type type;
    private Platform platform;

    public LAMMPSBinary(Type type, Platform platform) {
        this.type = type;
        this.platform = platform;
    }

    public LAMMPSBinary(String path, Type type, Platform platform) {
        this.path = path;
        this.type = type;
        this.platform = platform;
    }

    /**
     * A folder "/opt/lammps/bin" with LMP gives "/opt/lammps/bin/lmp". A binary found on PATH
     * gives just "lmp", which is then resolved by whatever runs it.
     */
    public String getPath() {
        return (this.path != null) ? this.path : this.type.name;
    }

    public Type getType() {
        return this.type;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    /**
     * Searches without a Docker container by passing null for it.
     */
    public static LAMMPSBinary search(Platform platform, String folder) {
        return search(platform, null, folder);
    }

    /**
     * Candidate order matters, because the first type found wins. For example, on Linux "lmp" is
     * preferred over "lmp_g++", which is preferred over "lmp_serial".
     */
    public static LAMMPSBinary search(Platform platform, DockerContainer dockerContainer, String folder) {
        LAMMPSBinary binary = null;
        // Handling each platform separately
        if (platform == Platform.WINDOWS) {
            // LMP_EXE_MSMPI stands in for every lmp.exe build; its real type is decided below from
            // the -help output.
            binary = search(platform, dockerContainer, folder, Type.LMP_MPI_EXE, Type.LMP_SERIAL_EXE, Type.LMP_EXE_MSMPI);
            if (binary != null && binary.getType() == Type.LMP_EXE_MSMPI) {
                // could be MSMPI version, could be MPICH version, or OpenMP
                // run lmp.exe -help
                CommandUtil util = getWinLMPBasicOutput(binary.getPath());
                // If "Microsoft MPI" appears anywhere in the output, that wins even when "MPICH"
                // also appears. If neither appears, the binary is taken to be OpenMP. A binary
                // that fails to run or exits non-zero is dropped, so the method returns null.
                if (util.getState() == State.FINISHED && util.getExitValue() == 0) {
                    // search for MPICH2
                    boolean mpichVersion = false;
                    boolean msmpiVersion = false;
                    for (String line : util.getStdout()) {
                        mpichVersion |= line.contains("MPICH");
                        msmpiVersion |= line.contains("Microsoft MPI");
                    }
                    if (msmpiVersion) {
                        log.info("lmp.exe identified as MS-MPI based");
                    } else if (mpichVersion) {
                        log.info("lmp.exe identified as MPICH2-based");
                        binary.type = Type.LMP_EXE_MPICH;
                    } else {
                        log.info("lmp.exe identified as OpenMP-based");
                        binary.type = Type.LMP_EXE_OPENMP;
                    }
                } else {
                    log.info("lmp.exe is present but it failed to execute a simple 'lmp.exe -help'");
                    binary = null;
                }
            }
        } else if (platform == Platform.DOCKER || platform == Platform.WSL) {
            binary = search(platform, dockerContainer, folder, Type.LMP, Type.LMP_SERIAL);
            // Only the MPI candidate is probed; a found lmp_serial is returned as is. Docker
            // builds its query command from the container, and WSL builds it from the binary.
            if (binary != null && binary.getType() == Type.LMP) {
                // MPI build
                String[] cmd = (platform == Platform.DOCKER) ? dockerContainer.getQueryLAMMPSCommand(binary.getPath()) : getQueryWSLLAMMPSCommand(binary);
                Type identifiedType = identifyLinuxBinary(binary, cmd);
                if (identifiedType != null) {
                    binary.type = identifiedType;
                } else {
                    binary = null;
                }
            }
        } else if (Util.isLinuxPlatform()) {
            binary = search(platform, dockerContainer, folder, Type.LMP, Type.LMP_GPP, Type.LMP_SERIAL);
        } else if (Util.isMacOSXPlatform()) {
            binary = search(platform, dockerContainer, folder, Type.LMP, Type.LMP_SERIAL);
        }
        return binary;
    }

    /**
     * Returns null when the command fails. Otherwise only the first line starting with "MPI v" is
     * read. For example, "MPI v3.1" reads the digit 3, which is above 1, so the result is LMP.
     * "MPI v1.0" gives LMP_SERIAL.
     */
    public static Type identifyLinuxBinary(LAMMPSBinary binary, String[] cmd) {
        Type identifiedType = null;
        String binaryName = new File(binary.getPath()).getName();
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute();

        if (util.getState() != State.FINISHED || util.getExitValue() != 0) {
            log.info(String.format("%s failed to execute a simple '%s -help'", binary.getPath(), binaryName));
            identifiedType = null;
        } else {
            Integer mpiVersion = null;
            for (String line : util.getStdout()) {
                if (line.startsWith("MPI v")) {
                    try {
                        // Reads only the single character after "MPI v", so only one-digit major
                        // versions are parsed.
                        mpiVersion = Integer.parseInt(line.substring(5, 6));
                        if (mpiVersion > 1) {
                            log.info(String.format("%s identified as MPI-based", binaryName));
                            identifiedType = Type.LMP;
                        } else {
                            log.info(String.format("%s identified as serial", binaryName));
                            identifiedType = Type.LMP_SERIAL;
                        }
                    } catch (NumberFormatException nfe) {
                        log.warn(String.format("Failed to identify MPI version in: %s", line));
                    }
                    // Stops after the first "MPI v" line, even when its digit could not be parsed.
                    break;
                }
            }
            // Reached both when no "MPI v" line exists and when parsing failed; in both cases the
            // binary is assumed to be the MPI build.
            if (mpiVersion == null) {
                log.info(String.format("%s cannot be identified, assuming it is MPI-based", binaryName));
                identifiedType = Type.LMP;
            }
        }
        return identifiedType;
    }

    /**
     * A null folder switches the lookup from a file check under that folder to a PATH lookup
     * through EngineWrapper. The loop keeps the caller's order and stops at the first hit; if none
     * is found, the result is null.
     */
    private static LAMMPSBinary search(Platform platform, DockerContainer dockerContainer, String folder, Type... types) {
        LAMMPSBinary binary = null;
        for (Type type : types) {
            if (folder != null) {
                // Always joined with '/', since these paths are checked inside Linux, WSL or
                // Docker; Java's file check on Windows takes '/' as well.
                String path = String.format("%s/%s", folder, type.name);
                boolean exists;
                if (platform == Platform.WINDOWS) {
                    // Windows has no 'test' command, so there the file is checked in Java.
                    exists = new File(path).isFile();
                } else {
                    CommandUtil util = (platform == Platform.WSL) ? getWSLFileExists(path) : getFileExists(platform, path);
                    exists = util.getState() == State.FINISHED && util.getExitValue() == 0;
                }
                if (exists) {
                    binary = new LAMMPSBinary(path, type, platform);
                    break;
                }
            } else if (EngineWrapper.isExecutablePresentOnPATH(platform, dockerContainer, type.name)) {
                binary = new LAMMPSBinary(type, platform);
                break;
            }
        }
        return binary;
    }

    /**
     * The test runs inside WSL, so the exit value is 0 only when the path is a regular file there.
     */
    private static CommandUtil getWSLFileExists(String fullPath) {
        String[] cmd = new String[]{"wsl", "-e", "test", "-f", fullPath};
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute();
        return util;
    }

    /**
     * True only when the process finished and "test -d" exited with 0, meaning the directory
     * exists inside WSL.
     */
    public static boolean getWSLDirectoryExists(String fullDirPath) {
        String[] cmd = new String[]{"wsl", "-e", "test", "-d", fullDirPath};
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute();
        return (util.getState() == State.FINISHED && util.getExitValue() == 0);
    }

    /**
     * A folder path is executed directly. A bare name is run through a login bash shell, so that
     * the PATH set by the shell profile is used to find it.
     */
    private static String[] getQueryWSLLAMMPSCommand(LAMMPSBinary binary) {
        if (binary.path != null) { // direct path
            return new String[]{"wsl", "-e", binary.path, "-help"};
        }
        return new String[]{"wsl", "-e", "bash", "-l", "-c", String.format("%s -help", binary.type.name)};
    }

    /**
     * On Linux with a header script configured, the test is written into a generated script under
     * "tmp". That way whatever the header script sets up applies before the check runs. If the
     * script cannot be created, the unwrapped test is run instead.
     */
    private static CommandUtil getFileExists(Platform platform, String lammpsPath) {
        String[] cmd = new String[]{"test", "-f", lammpsPath};
        File script = null;
        if (platform == Platform.LINUX && SCIGRESSPreferences.getLAMMPSHeaderScriptPath() != null) {
            List<String> command = EngineWrapper.listOf(cmd);
            try {
                // wrap the test in a script that first runs the configured header script
                script = EngineWrapper.createExecutionScript(SCIGRESSPreferences.getLAMMPSHeaderScriptPath(), new File("tmp"), "checkLAMMPS", command);
                log.info(String.format("Scripted verification of LAMMPS presence: %s", script.getPath()));
                cmd = new String[]{script.getAbsolutePath()};
            } catch (IOException ioe) {
                log.error(String.format("Failed to create a test script for %s", lammpsPath), ioe);
            }
        }
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute();
        // The generated script is removed once the check has run, leaving nothing behind in "tmp".
        if (script != null) {
            script.delete();
        }
        return util;
    }

    /**
     * The caller reads the state, the exit value and the stdout lines of the returned CommandUtil
     * to classify the lmp.exe build.
     */
    private static CommandUtil getWinLMPBasicOutput(String lmpPath) {
        // Runs the binary that search found: its path in the folder, or the bare name on PATH.
        String[] cmd = new String[]{lmpPath, "-help"};
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute();
        return util;
    }
}
