package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class TrackList
{
	public ArrayList entries;
	public int startIndex;
	public int renderMode;
	
	/**
	 * Starts with no entries and render mode 1.
	 */
	public TrackList()
	{
		entries = new ArrayList();
		renderMode = 1;
	}
}
