package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class TrackList
{
	public ArrayList entries;
	public int index;
	public int weight;
	
	/**
	 * Starts with no entries and a weight of 1.
	 */
	public TrackList()
	{
		entries = new ArrayList();
		weight = 1;
	}
}
