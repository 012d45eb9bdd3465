/*
 * Boots the app once under Robolectric and reports what it shows. It points the mpclient.devices
 * system property at stubs/devices and serves stubs/update on the port named by the http.proxyPort
 * property. It then builds MainActivity, lets the main looper run, writes a PNG of the decor view
 * and prints every visible non-empty text, including those of a dialog still showing. The server
 * is stopped in a finally block, so it is stopped even when a step throws.
 */
package com.melbetec.ipcui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbetec.stubs.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on the Robolectric host: the sample camera of stubs/devices, the update-server
 * stand-in on the proxy port, then MainActivity. Saves target/start.png and prints the texts shown.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.setProperty("mpclient.devices", new File("stubs/devices").getAbsolutePath());
		UpdateServer server = new UpdateServer();
		// http.proxyPort must be set as a system property, because Integer.getInteger returns null
		// when it is absent.
		server.start(Integer.getInteger("http.proxyPort"), new File("stubs/update"));
		try {
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Twenty rounds of a 100 ms sleep followed by a main-looper drain give background work
			// about two seconds to post its results before the screen is captured.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View screen = main.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out width and height, which setup() has
			// already measured.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as target/start.png; texts shown:");
			printTexts(screen);
			// getLatestDialog returns null when no dialog was created, and a dialog that was
			// already dismissed is skipped by the isShowing check.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden or gone view ends the walk for its whole subtree, so texts inside invisible
		// containers are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
