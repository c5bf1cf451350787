/*
 * Checks the home screen's routing and the features several screens share: each button's intent
 * and extra, the Disclaimer menu item, the offline message and clearing saved trains. Screens are
 * built from the intents that clicks send, via Drive.next. Some can only be reached through other
 * test classes' search helpers.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void homeButtonsOpenEachScreen() throws Exception {
		MainActivity home = home();
		int[] buttons = { R.id.running_status, R.id.train_schedule, R.id.pnr_status, R.id.trains_between,
				R.id.fare_enquiry };
		Class<?>[] screens = { MainStatus.class, MainStatus.class, PnrNo.class, StationTrain.class,
				FareCalculator.class };
		// MainActivity puts "decision" only on the two MainStatus intents, so getStringExtra reads
		// null for the other three.
		String[] decisions = { "status", "schedule", null, null, null };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Peeks without removing, so Drive.next can still take the same intent and the queue
			// is empty again before the next button.
			Intent sent = shadowOf(home).peekNextStartedActivity();
			assertEquals(screens[i].getName(), sent.getComponent().getClassName());
			assertEquals(decisions[i], sent.getStringExtra("decision"));
			Activity screen = Drive.next(home, Activity.class);
			assertTrue(screen.getWindow().getDecorView().isShown());
		}
	}

	@Test
	public void menuShowsDisclaimer() throws Exception {
		MainActivity home = home();
		List<Activity> screens = new ArrayList<>();
		for (int button : new int[] { R.id.running_status, R.id.pnr_status, R.id.trains_between }) {
			home.findViewById(button).performClick();
			screens.add(Drive.next(home, Activity.class));
		}
		// The screens after the first three appear only after a search, so other tests' helpers
		// reach them; each helper begins with its own home().
		screens.add(click(MainStatusTest.searchAndPick("12951", "12951-Mumbai Rajdhani", MainStatusTest.TODAY),
				R.id.qs, QuickStatus.class));
		screens.add(ScheduleTest.schedule("12951", "12951-Mumbai Rajdhani"));
		screens.add(Drive.next(StationTrainTest.search("NDLS - New Delhi", "BCT - Mumbai Central", "3A"),
				StationTrainDisplay.class));
		for (Activity screen : screens) {
			Menu menu = new RoboMenu(screen);
			// The screen inflates its menu into the RoboMenu, and selecting the item shows the
			// disclaimer dialog that dialog() reads.
			screen.onCreateOptionsMenu(menu);
			assertEquals("Disclaimer", menu.findItem(R.id.menu_eula).getTitle());
			screen.onOptionsItemSelected(menu.findItem(R.id.menu_eula));
			assertTrue(dialog().startsWith("Disclaimer: The information contained"));
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void searchOfflineSaysSo() throws Exception {
		MainActivity home = home();
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the connectivity service reports no connection; both searches
		// are clicked with empty fields yet must give the offline message.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Each pair is a home button and the search button on the screen that it opens.
		int[][] searches = { { R.id.running_status, R.id.searchView1 }, { R.id.trains_between, R.id.search } };
		for (int[] search : searches) {
			home.findViewById(search[0]).performClick();
			Drive.next(home, Activity.class).findViewById(search[1]).performClick();
			assertEquals("Sorry: Internet Connection Not Available!", dialog());
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void clearEmptiesSavedTrains() throws Exception {
		MainStatus status = click(home("12951-Mumbai Rajdhani", "12002-Bhopal Shatabdi"), R.id.running_status,
				MainStatus.class);
		ListView saved = status.findViewById(R.id.listView);
		// home() seeded two trains into "trainstored", so the list starts with two items.
		assertEquals(2, saved.getAdapter().getCount());
		status.findViewById(R.id.clear).performClick();
		assertEquals(0, saved.getAdapter().getCount());
		assertTrue(status.getSharedPreferences("trainstored", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(View.VISIBLE, saved.getVisibility());
	}
}
