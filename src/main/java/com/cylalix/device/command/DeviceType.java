package com.cylalix.device.command;

/**
 * Terminal models that AbilityCommandFactory builds a command table for.
 */
public enum DeviceType {
    Empty, TY_71142, TY_71143
}
