// Stand-in for the workbench's kinds of map movie (host enum): how a map's frames are played.
package com.scigress.procedure;

public enum SCIGRESSMapMovieType {
	FIXED_CONTENT
}
