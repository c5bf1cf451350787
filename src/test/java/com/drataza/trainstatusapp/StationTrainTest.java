/*
 * Checks Trains Between Stations: From and To typed in "CODE - Name" form, a class and a date
 * picked from the spinners, then the result screen's two lists. rtrains holds the trains running
 * in that class on that date and ntrains the others between the pair. A tapped train opens its
 * Schedule. Error dialogs cover stations typed outside the list, a pair without trains and sites
 * stopped midway.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static com.drataza.trainstatusapp.Drive.text;
import static com.drataza.trainstatusapp.Drive.next;
import static com.drataza.trainstatusapp.Drive.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationTrainTest {

	/** Trains Between Stations from the home screen: From, To, a class and a date, then search. */
	static StationTrain search(String from, String to, String travelClass) throws Exception {
		StationTrain search = click(home(), R.id.trains_between, StationTrain.class);
		((AutoCompleteTextView) search.findViewById(R.id.stationFrom)).setText(from);
		((AutoCompleteTextView) search.findViewById(R.id.stationTo)).setText(to);
		select(search.findViewById(R.id.spinner1), travelClass);
		// 22209 leaves New Delhi only on Wednesdays: search on another day.
		LocalDate date = LocalDate.now();
		// Moves past a Wednesday to the next day, so 22209 never runs on the chosen date and lands
		// in the other list; a Wednesday run searches Thursday.
		while (date.getDayOfWeek() == DayOfWeek.WEDNESDAY) {
			date = date.plusDays(1);
		}
		// Uses English month names, so the text matches the spinner's items whatever the default
		// locale.
		select(search.findViewById(R.id.spinner2), date.format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH)));
		search.findViewById(R.id.search).performClick();
		return search;
	}

	/**
	 * Selects the item whose text equals the given one, the last if several do; if none matches,
	 * the selection stays put and the assertion fails naming the missing item.
	 */
	static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).toString().equals(item)) {
				spinner.setSelection(i);
			}
		}
		assertEquals(item, spinner.getSelectedItem().toString());
	}

	static String item(StationTrainDisplay display, int list, int position) {
		return ((ListView) display.findViewById(list)).getAdapter().getItem(position).toString();
	}

	@Test
	public void trainsBetweenStations() throws Exception {
		StationTrainDisplay display = next(search("NDLS - New Delhi", "BCT - Mumbai Central", "3A"),
				StationTrainDisplay.class);
		assertEquals("NDLS - New Delhi to BCT - Mumbai Central",
				text(display, R.id.station));
		assertEquals(2, ((ListView) display.findViewById(R.id.rtrains)).getAdapter().getCount());
		// Each item gives the number and name, then a line with the departure and arrival times at
		// the two codes.
		assertEquals("12951 - Mumbai Rajdhani\nNDLS 16:55    BCT 08:35", item(display, R.id.rtrains, 0));
		assertEquals("Other trains between New Delhi (NDLS) and Mumbai Central (BCT)",
				text(display, R.id.textView3));
		assertEquals(1, ((ListView) display.findViewById(R.id.ntrains)).getAdapter().getCount());
		assertEquals("22209 - Mumbai Duronto\nNDLS 23:00    BCT 15:55", item(display, R.id.ntrains, 0));
	}

	@Test
	public void noneRunningInClassListsAllUnderHeading() throws Exception {
		StationTrainDisplay display = next(search("NDLS - New Delhi", "BCT - Mumbai Central", "SL"),
				StationTrainDisplay.class);
		// With no train in SL, the running list holds only the "N/A!" item and all three trains
		// move to the other list, 22209 last.
		assertEquals("N/A!", item(display, R.id.rtrains, 0));
		assertEquals(3, ((ListView) display.findViewById(R.id.ntrains)).getAdapter().getCount());
		assertTrue(item(display, R.id.ntrains, 2).startsWith("22209 - Mumbai Duronto"));
	}

	@Test
	public void tappedTrainOpensItsSchedule() throws Exception {
		StationTrainDisplay display = next(search("NDLS - New Delhi", "BCT - Mumbai Central", "3A"),
				StationTrainDisplay.class);
		pick(display.findViewById(R.id.rtrains), "12953");
		Schedule schedule = next(display, Schedule.class);
		// The Schedule's title is the tapped item's whole text, not the "number-name" form that a
		// search gives.
		assertEquals("12953 - August Kranti Rajdhani\nNDLS 17:15    BCT 09:50",
				text(schedule, R.id.schTrain));
		assertEquals(4, ((TableLayout) schedule.findViewById(R.id.sc_content_table)).getChildCount());
	}

	@Test
	public void tappedTrainMissingFromRoutePageGetsScheduleFromRunningStatus() throws Exception {
		StationTrainDisplay display = next(search("NDLS - New Delhi", "RTM - Ratlam Jn", "3A"),
				StationTrainDisplay.class);
		// 09009 runs to Ratlam but is missing from the route page, so its schedule comes from the
		// running-status page, with no running days.
		pick(display.findViewById(R.id.rtrains), "09009");
		Schedule schedule = next(display, Schedule.class);
		assertEquals("", text(schedule, R.id.day));
		assertEquals(3, ((TableLayout) schedule.findViewById(R.id.sc_content_table)).getChildCount());
	}

	@Test
	public void siteDownBeforeRunningStatusScheduleSaysSo() throws Exception {
		StationTrainDisplay display = next(search("NDLS - New Delhi", "RTM - Ratlam Jn", "3A"),
				StationTrainDisplay.class);
		// The route page answers before the sites stop, so the running-status request fails and
		// gives this message.
		Drive.pickThenSitesDown(display.findViewById(R.id.rtrains), "09009");
		assertEquals("Sorry: Your request can't be processed right now!", dialog());
	}

	@Test
	public void stationNotFromListSaysChoose() throws Exception {
		// "New Delhi" lacks the code prefix of the list items, so the search is refused.
		search("New Delhi", "BCT - Mumbai Central", "3A");
		assertEquals("Alert: Please choose from the given list of stations!", dialog());
	}

	@Test
	public void noTrainsSaysSo() throws Exception {
		search("KOTA - Kota Jn", "NDLS - New Delhi", "3A");
		assertEquals("Sorry: No Trains Available!", dialog());
	}
}
