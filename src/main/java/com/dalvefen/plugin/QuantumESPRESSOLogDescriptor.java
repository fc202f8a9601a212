/*
 * Wraps one log file for the engine wrapper and answers fixed values: every line is interesting,
 * none is the last, content is always OK, and the exit code is null.
 */
package com.dalvefen.plugin;

import java.io.File;

public class QuantumESPRESSOLogDescriptor implements EngineWrapper.LogFileDescriptor{


    private File file;


    /**
     * The file is stored as given and returned unchanged by getLogFile.
     */
    public QuantumESPRESSOLogDescriptor(File file) {
        this.file = file;
    }

    @Override
    public File getLogFile() {
        return file;
    }

    @Override
    public boolean isLogLineInteresting(String logLine) {
        return true;
    }

    @Override
    public boolean isLastInterestingLine(String logLine) {
        return false;
    }

    @Override
    public boolean isContentOK() {
        return true;
    }

    @Override
    public Integer getExitCode() {
        return null;
    }
}
