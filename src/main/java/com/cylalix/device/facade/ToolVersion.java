package com.cylalix.device.facade;

/**
 * 版本信息
 * 
 */
public class ToolVersion {
	/**
	 * 版本号
	 */
	public static final String TOOL_VERSION="V1.00.00.R6292";
}
