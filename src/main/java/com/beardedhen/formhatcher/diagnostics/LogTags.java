/*
 * Holds the logcat tag the diagnostics classes pass to their Log calls.
 */
package com.beardedhen.formhatcher.diagnostics;

public interface LogTags {
	public static final String logTag = "FormHatcher";
}
