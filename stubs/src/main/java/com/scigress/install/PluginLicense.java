// Stand-in for the workbench's licence server (host class): it always refuses.
package com.scigress.install;

public class PluginLicense {

	/**
	 * A check-out (checkOut true) is refused with a RuntimeException; a look-up gives a licence that holds no feature.
	 */
	public static License getInstance(License.Feature feature, boolean checkOut) {
		if (checkOut) {
			throw new RuntimeException("Invalid license: " + feature);
		}
		return new License();
	}
}
