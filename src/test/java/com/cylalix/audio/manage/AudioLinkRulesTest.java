/*
 * Checks the jack link's recovery rules through AndroidDeviceApi.transCommand against the stub
 * reader that AudioLink installs. A damaged CRC or a lost answer must still yield the record,
 * silence must end in -3, and a reply longer than the caller's buffer must be cut to fit. Each
 * test gets a connection from connect and releases the stub in tearDown.
 */
package com.cylalix.audio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylalix.stubs.AudioTerminal;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The link rules the exchanges rest on: checks and recovery, timeout, segmented replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioLinkRulesTest {
	private final AudioLink link = new AudioLink();
	/**
	 * 300 bytes, so that the 402-byte reply to readRecord(400) in the last test cannot fit.
	 */
	private final byte[] res = new byte[300];

	@Before
	public void connect() {
		link.connect();
	}

	@After
	public void tearDown() {
		link.close();
	}

	@Test
	public void aBadCrcIsAskedAgainAndALostAnswerIsResentUnderTheSameSendId() {
		AudioTerminal.breakCrc = 1;
		// readRecord(4) asks for 4 bytes, and the reply is those 4 bytes plus 90 00, which makes
		// 6.
		assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 3000));
		assertArrayEquals(AudioLink.record(4), Arrays.copyOf(res, 6));
		// The second frame the reader took is empty: the request made again after the broken CRC
		// carries no bytes.
		assertEquals(0, AudioTerminal.frames.get(1).length);

		AudioTerminal.frames.clear();
		link.terminal.received.clear();
		AudioTerminal.loseAnswers = 1;
		assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 500));
		assertEquals(2, AudioTerminal.frames.size());
		// The lost answer is recovered by sending the first frame again unchanged, and the
		// terminal handles the command only once.
		assertArrayEquals(AudioTerminal.frames.get(0), AudioTerminal.frames.get(1));
		assertEquals(1, link.terminal.received.size());
	}

	@Test
	public void noAnswerTimesOut() {
		AudioTerminal.mute = true;
		assertEquals(-3, link.api.transCommand(AudioLink.readRecord(4), 5, res, 300));
		// The test expects six frames sent before transCommand gives up.
		assertEquals(6, AudioTerminal.frames.size());
	}

	@Test
	public void partsBeyondTheBufferAreCutToTheRoomLeft() {
		// 400 data bytes plus the status make 402, but only 300 fit, so the count and the copied
		// bytes both stop at 300.
		assertEquals(300, link.api.transCommand(AudioLink.readRecord(400), 5, res, 3000));
		assertArrayEquals(Arrays.copyOf(AudioLink.record(400), 300), res);
	}
}
