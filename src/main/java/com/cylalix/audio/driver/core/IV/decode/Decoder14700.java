/*
 * Decodes with a three-sample ETU. It turns each segment's inclusive width into one to three bits
 * of the segment's polarity, and it advances by swapping its two Segment objects.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.RecentLog;
import com.cylalix.audio.driver.core.IV.util.Segment;
import com.cylalix.audio.driver.core.IV.util.TimingStats;

import java.util.LinkedList;

public class Decoder14700 extends SyncFindThread {
	public Decoder14700(final LinkedList q, final DecodeManager dm) {
		super(q, dm);
		this.etuCount = 3;
	}

	/**
	 * Width counts both ends: e.g. left 10 and right 15 give 6, which pushes two bits. A width
	 * above 11 pushes 0 and returns 0.
	 */
	@Override
	protected int classifyWindow(final Segment segment) {
		final int i = segment.right - segment.left + 1;
		RecentLog.add(String.valueOf(i) + "/" + this.bitCount + "/" + this.bitStart);
		if (i <= 4) {
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 1;
		} else if (i <= 7) {
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 2;
		} else if (i <= 11) {
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			this.pushBit(segment.positive ? 1 : -1);
			return segment.etus = 3;
		} else {
			this.pushBit(0);
			return segment.etus = 0;
		}
	}

	/**
	 * Returns 0 on every path. The state is set to 0 when no next peak is found or the window is
	 * too wide. On success the classified segment becomes current, and the old current object is
	 * reused as next.
	 */
	@Override
	protected int advanceWindow() {
		TimingStats.markAnalyseStart();
		final int j = this.findNextPeek();
		if (j == -1) {
			this.setState(0);
			return 0;
		}
		final int i1 = this.classifyWindow(this.next);
		if (i1 == 0) {
			this.setState(0);
			return 0;
		}
		this.next.valid = true;
		final Segment t = this.current;
		this.current = this.next;
		this.next = t;
		this.startIndex = this.next.right;
		TimingStats.markAnalyseEnd();
		return 0;
	}

}
