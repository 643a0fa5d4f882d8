/*
 * Adds to DeviceAbility one call turning a trade data string into string-keyed results.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * 交易处理能力抽象
 *
 */
public interface TradeAbility extends DeviceAbility{

    public HashMap<String, String> tradeResponse(String data);
}
