/*
 * Holds the tool version string as a single compile-time constant.
 */
package com.cylalix.tymposapi;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.05.R6396";
}
