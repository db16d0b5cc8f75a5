package com.zenrotec.coppercubeplayer;

import android.app.AlertDialog;

/** Runnable that opens an out of memory message box.
 */
final class LowMemoryDialogRunnable implements Runnable
{

	final CopperCubePlayerActivity activity;
	
	LowMemoryDialogRunnable(CopperCubePlayerActivity _activity)
	{
		super();
		activity = _activity;
	}

	/**
	 * Must be posted to the UI thread. The dialog uses the shared activity instance, not the
	 * stored field, and takes its title from Settings.title.
	 */
	public final void run()
	{
		AlertDialog.Builder about = new AlertDialog.Builder(CopperCubePlayerActivity.instance);
		about.setMessage("Warning: There is not enough memory available on this device for this app.");
		about.setTitle(Settings.title);
		about.setPositiveButton("OK", null);
		about.setCancelable(true);
		about.create().show();
	}
	
}
