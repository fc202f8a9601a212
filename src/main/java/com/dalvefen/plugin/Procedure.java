package com.dalvefen.plugin;

import java.util.UUID;

/**
 * Procedure helpers.
 */
public class Procedure {

	/** A new unique procedure ID. */
	public static String createProcedureID() {
		// A random version 4 UUID, returned as 36-character canonical text.
		return UUID.randomUUID().toString();
	}
}
