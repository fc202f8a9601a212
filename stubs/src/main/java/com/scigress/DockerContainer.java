// Stand-in for the workbench's Docker container helper (host class): it only builds docker command lines; no Docker
// engine runs here.
package com.scigress;

public class DockerContainer {

	private final String containerName;

	public DockerContainer(String id) {
		containerName = "scigress_" + id;
	}

	public String getContainerName() {
		return containerName;
	}

	public String[] getStopContainerCommand() {
		return new String[] {"docker", "stop", containerName};
	}
}
