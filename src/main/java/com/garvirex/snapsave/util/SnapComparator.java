package com.garvirex.snapsave.util;

import com.garvirex.snapsave.model.Snap;

import java.util.Comparator;

/**
 * Sorts snaps newest first: a larger timestamp sorts earlier, so 200 precedes 100, and equal
 * timestamps return 0.
 */
public class SnapComparator implements Comparator<Snap> {

	public int compare(Snap snap1, Snap snap2) {
		long timestamp1 = snap1.getTimestamp();
		long timestamp2 = snap2.getTimestamp();
		
		if (timestamp1 > timestamp2) {
			return -1;
		} else if (timestamp1 < timestamp2){
			return 1;
		} else {
			return 0;
		}
	}
}
