/*
 * Provides one shared PosDeviceAbility, built on a command object that is created once for
 * DeviceType.TY_71142.
 */
package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class PosDeviceAbility extends DeviceTotalAbility {
	//单例
	private static PosDeviceAbility instance;
	private static IAbilityCommand abilityCommand;
	
	public PosDeviceAbility( IAbilityCommand abilityCommand, Context context) {
		super(abilityCommand,context);
	}
	
	public static PosDeviceAbility getInstance(Context object) {
		if (abilityCommand == null) {
			abilityCommand = AbilityCommandFactory
					.getAbilityInstance(DeviceType.TY_71142);
		}
		// The context from the first call is kept; later calls return the same instance and ignore
		// their argument.
		if (instance == null) {
			instance = new PosDeviceAbility(abilityCommand,object);
		}
		return instance;
	}

	/**
	 * 使用自定义的命令格式。可以不调用。
	 *
	 */
	public boolean applyCommandFormat(Object object) {
		// Uses the static command object, which getInstance must have created first.
		return abilityCommand.setCommandFormat(object);
	}
}
