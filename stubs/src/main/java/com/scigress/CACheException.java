// Stand-in for the workbench's unchecked error (host class).
package com.scigress;

public class CACheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CACheException(String message) {
		super(message);
	}
}
