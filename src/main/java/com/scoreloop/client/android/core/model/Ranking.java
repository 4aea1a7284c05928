package com.scoreloop.client.android.core.model;

/**
 * The position of a score in a loaded score list, starting at 1.
 */
public class Ranking {

	private final int rank;

	public Ranking(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}
}
