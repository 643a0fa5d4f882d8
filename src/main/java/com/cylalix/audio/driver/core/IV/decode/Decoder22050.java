/*
 * Decodes with a six-sample ETU; the segment width right - left picks how many bits of the
 * segment's polarity are pushed.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.Segment;

import java.util.LinkedList;

public class Decoder22050 extends SyncFindThread {
	public Decoder22050(final LinkedList q, final DecodeManager dm) {
		super(q, dm);
		this.etuCount = 6;
	}

	/**
	 * A width below 4 or above 20 pushes 0; the narrow case returns 0 without storing etus. E.g.
	 * width 12 pushes two bits.
	 */
	@Override
	protected int classifyWindow(final Segment segment) {
		final int i = segment.right - segment.left;
		if (i < 4) {
			this.pushBit(0);
			return 0;
		} else if (i <= 8) {
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 1;
		} else if (i <= 15) {
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 2;
		} else if (i <= 20) {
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
