/*
 * Holds the toolkit's version string as one public constant.
 */
package com.cylalix.bluetooth.util;

/**
 * 工具包版本号
 */
public class ToolVersion {
	public final static String TOOL_VERSION = "V1.00.00.R5235";
}
