/*
 * Starts the app's first activity against a local HTTP server that stands in for the adjunct host.
 * It then checks the native bindings, the engine log, the loading dialog, the downloaded files and
 * readiness. A second download that meets a 404 then checks the error alert and the loss of
 * readiness.
 */
package com.dordelix.googleplay.horque;

import static com.dordelix.googleplay.horque.HorqueActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

// The first activity of a JVM is the app's start: this class keeps it to itself
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startDownloadsTheAdjunctsAndGetsReady() throws Exception {
		// Each reply's body is its own request path, so an adjunct named scripts is saved as the
		// text /scripts; only /missing answers 404.
		System.setProperty("horque.adjunct.url", serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.length());
			exchange.getResponseBody().write(path.getBytes());
			exchange.close();
		}));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 60000, 60000, 60000);

		HorqueActivity activity = start().get();
		assertEquals("414fda2d3118ddf5e0d37f408920003f", NativeBindings.deviceHash);
		assertEquals("1.0", NativeBindings.appVersion);
		assertTrue(engineLog().containsAll(Arrays.asList("StartLoadingAdjunct true", "GAINED_FOCUS")));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		await("ADJUNCT_LOADED true");
		for (String name : new String[] { "scripts", "content" }) {
			assertEquals("/" + name, Files.readString(Paths.get(NativeBindings.externalFilesPath, name)));
		}
		assertFalse(loading.isShowing());
		assertTrue(HorqueActivity.isReady());

		// Fetching scripts and missing together makes the second request fail with 404, so the
		// load ends false, an alert shows and readiness is cleared.
		new AdjunctDownloadTask(activity).execute("scripts", "missing");
		await("ADJUNCT_LOADED false");
		assertEquals("The game data could not be downloaded.", alertMessage());
		assertFalse(HorqueActivity.isReady());
	}
}
