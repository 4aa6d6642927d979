/*
 * Downloads each named adjunct file on a background thread into the external files directory. It
 * then reports the combined outcome on the main thread to the native side and to the activity, and
 * shows an alert when any download failed.
 */
package com.dordelix.googleplay.horque;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AdjunctDownloadTask extends AsyncTask<String, Void, Boolean> {
	private final HorqueActivity activity;

	public AdjunctDownloadTask(HorqueActivity activity) { this.activity = activity; }

	@Override
	protected Boolean doInBackground(String... names) {
		boolean loaded = true;
		for (String name : names) {
			// The non-short-circuit `&=` keeps later downloads running after one fails: with names
			// a, b and c, where b fails, c is still fetched and the task returns false.
			loaded &= download(name);
		}
		return loaded;
	}

	private boolean download(String name) {
		String url = NativeBindings.GetAdjunctURL(name);
		try {
			HttpResponse response = HorqueActivity.httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				// Drains the body before giving up, so the shared client's connection is released
				// for its next request.
				response.getEntity().consumeContent();
				return false;
			}
			FileOutputStream out = new FileOutputStream(new File(NativeBindings.externalFilesPath, name));
			response.getEntity().writeTo(out);
			out.close();
			return true;
		} catch (Exception e) {
			Log.e("Horque", "Adjunct " + name + " not downloaded", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		NativeBindings.SendNativeMessage("ADJUNCT_LOADED", loaded);
		HorqueActivity.gameReady = loaded;
		activity.updateReadyState();
		activity.dismissLoadingProgress();
		if (!loaded) activity.showAlert("The game data could not be downloaded.");
	}
}
