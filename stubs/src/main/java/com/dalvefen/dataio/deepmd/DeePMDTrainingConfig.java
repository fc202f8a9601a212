// Stand-in for the workbench's DeePMD training configuration (host class): a DeePMD-kit input JSON whose training
// and validation data folders (training.training_data.systems, training.validation_data.systems) can be set.
package com.dalvefen.dataio.deepmd;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeePMDTrainingConfig {

	private final String fileName;
	private final JsonObject json;

	private DeePMDTrainingConfig(String fileName, JsonObject json) {
		this.fileName = fileName;
		this.json = json;
	}

	public static DeePMDTrainingConfig load(File file) throws IOException {
		return new DeePMDTrainingConfig(file.getName(), JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject());
	}

	public void setTrainingData(String directory) {
		setSystems("training_data", directory);
	}

	/** Sets the validation data folder when the configuration has validation data. */
	public void setValidationData(String directory) {
		setSystems("validation_data", directory);
	}

	private void setSystems(String data, String directory) {
		JsonObject section = json.getAsJsonObject("training").getAsJsonObject(data);
		if (section != null) {
			section.addProperty("systems", directory);
		}
	}

	/** Writes the configuration into the folder under the name it was loaded from. */
	public void save(File directory) throws IOException {
		Files.writeString(new File(directory, fileName).toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(json));
	}
}
