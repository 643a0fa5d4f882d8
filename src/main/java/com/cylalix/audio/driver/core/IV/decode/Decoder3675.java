/*
 * Decodes with a twelve-sample ETU, turning each segment's width into one, two or three bits of
 * its polarity.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.RecentLog;
import com.cylalix.audio.driver.core.IV.util.Segment;

import java.util.LinkedList;

public class Decoder3675 extends SyncFindThread {
	public Decoder3675(final LinkedList q, final DecodeManager dm) {
		super(q, dm);
		this.etuCount = 12;
	}

	/**
	 * A width up to 16 gives one ETU, 17 to 28 two, 29 to 40 three, and anything wider pushes 0;
	 * e.g. right - left = 22 pushes two bits. Each call logs width, bit count and bit start.
	 */
	@Override
	protected int classifyWindow(final Segment segment) {
		final int i = segment.right - segment.left;
		RecentLog.add(String.valueOf(i) + "/" + this.bitCount + "/" + this.bitStart);
		if (i <= 16) {
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 1;
		} else if (i < 16) {
			this.pushBit(0);
			return segment.etus = 0;
		} else if (i <= 28) {
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 2;
		} else if (i <= 40) {
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 3;
		} else {
			this.pushBit(0);
			return segment.etus = 0;
		}
	}
}
