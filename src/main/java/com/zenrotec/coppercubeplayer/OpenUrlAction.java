package com.zenrotec.coppercubeplayer;

import android.content.Intent;
import android.net.Uri;

public final class OpenUrlAction extends Behavior
{
	/** 
	 * URL of the website or app to open
	 */
	public String url;

	/** 
	 * Optional data, which is currently ignored
	 */
	public String data;

	/**
	 * The copy keeps url and data; there is no node index to remap.
	 */
	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final OpenUrlAction result = new OpenUrlAction();
		result.url = url;
		result.data = data;
		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		String url = this.url;

		System.out.println(url);

		// A null or empty url does nothing. The data field is never read.
		if (this.url != null && this.url.equals("") == false)
		{
			// Failures in starting the viewer, such as no activity handling the intent, are caught
			// and only printed.
			try
			{
				// open the url in a viewer
				Intent viewIntent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
				CopperCubePlayerActivity.instance.startActivity(viewIntent);
			}
			catch (Exception e)
			{
				System.out.println("Error opening website:"+e);
			}
		}
	}
}
