package com.cylalix.audio.manage;

import com.cylalix.stubs.AudioTerminal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chain II (PN P20071220): driver/II, config/II, core II + thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioChainIITest extends AudioChainJobs {
	public AudioChainIITest() {
		super("II", "P20071220", "getConfig", "saveConfig");
	}
}
