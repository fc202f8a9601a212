/*
 * Describes how the engine wrapper reads a run's log: the log is output000 in the working
 * directory, and a line is kept when it starts with one of several fixed prefixes. The elapsed CPU
 * time line marks the last line of interest, and having seen it is what makes isContentOK report
 * true.
 */
package com.dalvefen.plugin.phase;

import com.dalvefen.plugin.EngineWrapper;

import java.io.File;

public class PhaseLogDescriptor implements EngineWrapper.LogFileDescriptor {

    private boolean crucialLineArrived;
    private File workDir;

    public PhaseLogDescriptor(File workDir) {
        this.workDir = workDir;
    }

    public boolean isLogLineInteresting(String line) {
        return line.startsWith("program start")
                || line.startsWith(" TOTAL ENERGY FOR")
                || line.startsWith(" <<Total CPU TIME (elapsed time)")
                || line.startsWith(" nk_in_the_process")
                || line.startsWith(" Wave Functions have")
                || line.startsWith(" All kpoints have")
                || line.startsWith(" dos_method_act");
    }

    @Override
    public boolean isLastInterestingLine(String logLine) {
        boolean contains = logLine.startsWith(" <<Total CPU TIME (elapsed time)");
        // The |= latches the flag, so once the CPU time line has been seen, later lines cannot
        // clear it.
        crucialLineArrived |= contains;
        return contains;
    }

    @Override
    public File getLogFile() {
        return new File(workDir, "output000");
    }

    public boolean isContentOK() {
        return crucialLineArrived;
    }

    public Integer getExitCode() {
        return null;
    }
}
