// Stand-in for the workbench's Docker container helper (host class): it only builds docker command lines; no Docker
// engine runs here.
package com.scigress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DockerContainer {

	private final String containerName;

	public DockerContainer(String id) {
		containerName = "scigress_" + id;
	}

	/** The host's Windows flag changes nothing in these plain command lines. */
	public DockerContainer(String id, boolean windowsHost) {
		this(id);
	}

	public String getContainerName() {
		return containerName;
	}

	public String[] getStopContainerCommand() {
		return new String[] {"docker", "stop", containerName};
	}

	/** Starts the container detached, idle, with the work folder (when given) as its /work. */
	public String[] getCreateContainerCommand(String image, File workDir) {
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("docker", "run", "-d", "--name", containerName));
		if (workDir != null) {
			command.addAll(Arrays.asList("-v", workDir.getAbsolutePath() + ":/work", "-w", "/work"));
		}
		command.addAll(Arrays.asList(image, "tail", "-f", "/dev/null"));
		return command.toArray(new String[0]);
	}

	public String[] getRemoveContainerCommand() {
		return new String[] {"docker", "rm", containerName};
	}

	/** Runs LAMMPS on the input in the container, under mpirun for several processes, on GPUs when asked. */
	public Collection<String> getExecuteLAMMPSCommand(String exe, String input, int processes, int gpus) {
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("docker", "exec", containerName));
		if (processes > 1) {
			command.addAll(Arrays.asList("mpirun", "-np", String.valueOf(processes)));
		}
		command.add(exe);
		if (gpus > 0) {
			command.addAll(Arrays.asList("-sf", "gpu", "-pk", "gpu", String.valueOf(gpus)));
		}
		command.addAll(Arrays.asList("-in", input));
		return command;
	}

	public String[] getQueryLAMMPSCommand(String exePath) {
		return new String[] {"docker", "exec", containerName, exePath, "-help"};
	}

	/** Trains a DeePMD model on the configuration in the container's work folder with the given threads. */
	public Collection<String> getExecuteDPTrainingCommand(String config, int processes) {
		return getExecuteDPCommand(processes, "train", config);
	}

	/** Freezes the trained model of the container's work folder into the output file. */
	public Collection<String> getExecuteDPFreezeCommand(String output, int processes) {
		return getExecuteDPCommand(processes, "freeze", "-o", output);
	}

	private Collection<String> getExecuteDPCommand(int processes, String... dp) {
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("docker", "exec", "-e", "OMP_NUM_THREADS=" + processes,
				"-e", "DP_INTRA_OP_PARALLELISM_THREADS=" + processes, "-e", "DP_INTER_OP_PARALLELISM_THREADS=1", containerName, "dp"));
		command.addAll(Arrays.asList(dp));
		return command;
	}
}
