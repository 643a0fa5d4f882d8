package com.cylalix.adiplugins;

/**
 * Reports a phone on which the audio connection failed to the configuration server, off the
 * caller's thread.
 */
class AudioConnectFailThread extends Thread {
	/** The communication type of the audio path, as connectAudioDevice queries its parameters. */
	private static final String AUDIO_COMM_TYPE = "1";

	private final String deviceType;

	AudioConnectFailThread(String deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public void run() {
		ADIPlugin.uploadUnsupportPhone(AUDIO_COMM_TYPE, deviceType, null);
	}
}
