/*
 * Android background task that downloads a URL's text for a script and reports back:
 * doInBackground takes params[0] as the URL, downloadText fills responseBody, and onPostExecute
 * passes requestId and the body to the ScriptingInterface.
 */
package com.zenrotec.coppercubeplayer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpRequestTask extends AsyncTask {
	public int requestId;
	ScriptingInterface callbackTarget;
	public StringBuffer responseBody;

	public HttpRequestTask(int requestId, ScriptingInterface callbackTarget) {
		super();
		this.requestId = requestId;
		this.callbackTarget = callbackTarget;
		this.responseBody = new StringBuffer();
	}

	/**
	 * Returns false only when the connection cannot be opened; read errors are swallowed, so the
	 * body keeps whatever lines were read before the failure.
	 */
	private boolean downloadText(String url) {
		boolean success = false;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
		}
		catch(Exception e) {
			return success;
		}

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			while(true) {
				String line = reader.readLine();
				if(line == null) {
					break;
				}

				if(this.isCancelled()) {
					break;
				}

				// The separator goes in only once the buffer holds text, so lines are joined by \n
				// with no trailing newline.
				if(this.responseBody.length() != 0) {
					this.responseBody.append("\n");
				}

				this.responseBody.append(line);
			}
		}
		catch(Exception e) {
		}

		if(connection != null) {
			try {
				connection.disconnect();
			}
			catch(Exception e) {
			}
		}

		success = true;
		return success;
	}

	protected final Object doInBackground(Object[] params) {
		this.downloadText((String)params[0]);
		return "";
	}

	protected final void onPostExecute(Object result) {
		this.callbackTarget.doCallbacksAfterRequestFinished(this.requestId, this.responseBody
				.toString());
	}
}
