package com.drataza.trainstatusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: from the launcher, with the site stand-in answering. */
class Drive {

	/** Starts the site stand-in (once) and opens the manifest's launcher activity, with these trains saved. */
	static MainActivity home(String... savedTrains) throws Exception {
		web.RailSites.start();
		SharedPreferences.Editor saved = RuntimeEnvironment.getApplication()
				.getSharedPreferences("trainstored", Context.MODE_PRIVATE).edit();
		for (String train : savedTrains) {
			saved.putString(train, train);
		}
		saved.commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.drataza.trainstatusapp");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Runs the main looper until the condition holds, so the tasks' results arrive. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Clicks the view and opens the screen it started, from the intent it sent. */
	static <T extends Activity> T click(Activity from, int id, Class<T> screen) throws Exception {
		from.findViewById(id).performClick();
		return next(from, screen);
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends T> started = Class.forName(intent.getComponent().getClassName()).asSubclass(screen);
		T opened = Robolectric.buildActivity(started, intent).setup().get();
		// Robolectric's Activity.getCurrentFocus answers only what a test sets: the window's focus.
		shadowOf(opened).setCurrentFocus(opened.getWindow().getCurrentFocus());
		return opened;
	}

	/** Waits for the list to hold an item containing the text, then taps it. */
	static void pick(ListView list, String text) throws InterruptedException {
		until(() -> position(list, text) >= 0);
		int position = position(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the item, and takes the sites down once they have answered the request that the tap made. */
	static void pickThenSitesDown(ListView list, String text) throws InterruptedException {
		until(() -> position(list, text) >= 0);
		int served = web.RailSites.served;
		pick(list, text);
		long end = System.currentTimeMillis() + 15000;
		// The main looper doesn't run here, so the app reads the answer only after the sites are down.
		while (web.RailSites.served == served) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		web.RailSites.stop();
	}

	static int position(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The message of the dialog that the screen shows next. */
	static String dialog() throws InterruptedException {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}
}
