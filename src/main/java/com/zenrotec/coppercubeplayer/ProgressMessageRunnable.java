package com.zenrotec.coppercubeplayer;

import android.app.ProgressDialog;

/** Runnable that updates the message of the loading dialog
 * with the current progress.
 */
final class ProgressMessageRunnable implements Runnable
{

	final CopperCubePlayerActivity activity;
	final String message;
	
	ProgressMessageRunnable(CopperCubePlayerActivity _activity, String _message)
	{
		super();
		activity = _activity;
		message = _message;
	}

	public final void run()
	{
		// Does nothing when no loading dialog is set.
		if (activity.loadingDialog == null) return;
		String str = "";
		// Settings.loadingText is a template: "Loading $PROGRESS$" with message "40%" gives
		// "Loading 40%". Without the marker the text is set empty.
		int index = Settings.loadingText.indexOf("$PROGRESS$");
		if (index != -1) str = Settings.loadingText.substring(0, index) + message + 
				Settings.loadingText.substring(index + "$PROGRESS$".length());
		((ProgressDialog) activity.loadingDialog).setMessage(str);
	}
	
}
