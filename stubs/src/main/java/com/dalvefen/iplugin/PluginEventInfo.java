// Stand-in for the workbench's job event (host class): named values such as "StatusLog" and "Output files".
package com.dalvefen.iplugin;

import java.util.HashMap;

public class PluginEventInfo extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public PluginEventInfo(String key, Object value) {
		if (key != null) {
			put(key, value);
		}
	}
}
