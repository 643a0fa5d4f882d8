package com.cylalix.audio.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The audio transport's manager type, as BlueToothManageInterface is Bluetooth's; AudioManager and
 * AudioManager_ICBC are handed out through it as an ICommunication.
 */
public interface AudioManageInterface<T, V, D> extends ICommunication<T, V, D> {
}
