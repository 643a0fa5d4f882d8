package com.cylalix.audio.manage;

import com.cylalix.stubs.AudioTerminal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chain III (PN A100071142): driver/III, config/III, core III + decode2, util3, reflect2, engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioChainIIITest extends AudioChainJobs {
	public AudioChainIIITest() {
		super("III", "A100071142", "readConfig", "writeConfig");
	}
}
