/*
 * Holds the tool version string as a compile-time constant.
 */
package com.cylalix.adiplugins;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R5237";
}
