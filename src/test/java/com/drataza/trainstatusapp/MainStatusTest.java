/*
 * Drives the Running Status and Train Schedule screens, which share the MainStatus search: a
 * query, a picked match or saved train, a spinner date, then Quick or Full status. Expected
 * strings are those built from the pages web.RailSites serves; the status views break station
 * names onto two lines at the first space. Site failures are checked by stopping the sites before
 * or between requests.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.cell;
import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static com.drataza.trainstatusapp.Drive.text;
import static com.drataza.trainstatusapp.Drive.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import web.RailSites;

@RunWith(RobolectricTestRunner.class)
public class MainStatusTest {

	/**
	 * Positions in the date spinner, oldest first, so position p stands for TODAY - p days back,
	 * which dateTheTrainDoesNotRunSaysSo relies on.
	 */
	static final int TWO_DAYS_BACK = 0, YESTERDAY = 1, TODAY = 2;

	/** Running Status from the home screen: search, pick the match, pick a date. */
	static MainStatus searchAndPick(String query, String train, int date) throws Exception {
		MainStatus status = click(home(), R.id.running_status, MainStatus.class);
		((EditText) status.findViewById(R.id.trainno)).setText(query);
		status.findViewById(R.id.searchView1).performClick();
		// pick waits for the search results before tapping, so the list has filled by the time the
		// date is set.
		pick(status.findViewById(R.id.listView), train);
		((Spinner) status.findViewById(R.id.spinner1)).setSelection(date);
		return status;
	}

	@Test
	public void quickStatusOfRunUnderWay() throws Exception {
		MainStatus status = searchAndPick("mumbai raj", "12951-Mumbai Rajdhani", TODAY);
		// After a pick and a date, the Quick Status button is shown and the picked train is
		// already stored under its own name.
		assertEquals(View.VISIBLE, status.findViewById(R.id.qs).getVisibility());
		assertTrue(status.getSharedPreferences("trainstored", Context.MODE_PRIVATE).contains("12951-Mumbai Rajdhani"));
		QuickStatus quick = click(status, R.id.qs, QuickStatus.class);
		assertEquals("12951 Mumbai Rajdhani Running Status", text(quick, R.id.textView1));
		assertEquals("Kota\nJn (KOTA)", text(quick, R.id.Station));
		assertEquals("22:05", text(quick, R.id.Status));
		assertEquals("Ratlam\nJn (RTM)", text(quick, R.id.NStation));
		assertEquals("E.T.A Arr: 01:10 ", text(quick, R.id.NDeparture));
		assertEquals("Late by : 00:25", text(quick, R.id.curqstatus));
		assertEquals("Departed from Kota Jn (KOTA) at 22:05", text(quick, R.id.textView6));
	}

	@Test
	public void fullStatusOfCompleteRun() throws Exception {
		// Yesterday's run has finished: the last of the five rows is the destination, and its
		// column 3 time matches the arrival message.
		FullStatus full = click(searchAndPick("12951", "12951-Mumbai Rajdhani", YESTERDAY), R.id.fs, FullStatus.class);
		TableLayout table = full.findViewById(R.id.content_table);
		assertEquals(5, table.getChildCount());
		assertEquals("Mumbai\nCentral (BCT)", cell(table, 4, 0));
		assertEquals("08:47", cell(table, 4, 3));
		// Full Status appends "mins" to the delay and Quick Status does not; delayIntoNoonHour
		// checks both forms.
		assertEquals("Late by : 00:12mins", text(full, R.id.curstatus));
		assertEquals("Arrived at Mumbai Central (BCT) at 08:47", text(full, R.id.textView2));
	}

	@Test
	public void delayIntoNoonHour() throws Exception {
		// 04404 left Agra Cantt at 12:05, due at 10:45.
		MainStatus status = searchAndPick("04404", "04404-Bhopal Special", TODAY);
		// Traced: 12:05 is 725 minutes and 10:45 is 645, a difference of 80 minutes, shown as
		// 01:20 on both screens.
		assertEquals("Late by : 01:20", text(click(status, R.id.qs, QuickStatus.class), R.id.curqstatus));
		assertEquals("Late by : 01:20mins", text(click(status, R.id.fs, FullStatus.class), R.id.curstatus));
	}

	@Test
	public void fullStatusOfTrainStandingAtStation() throws Exception {
		FullStatus full = click(searchAndPick("12953", "12953-August Kranti Rajdhani", TODAY), R.id.fs,
				FullStatus.class);
		// A train still standing at Kota is reported as arrived, and row 1's column 3 carries the
		// same 22:20.
		assertEquals("Arrived at Kota Jn (KOTA) at 22:20", text(full, R.id.textView2));
		assertEquals("22:20", cell(full.findViewById(R.id.content_table), 1, 3));
	}

	@Test
	public void siteDownSaysSo() throws Exception {
		String sorry = "Sorry: Your Request can't be processed right now.";
		// Running status; the pick saves the train.
		MainStatus status = searchAndPick("12951", "12951-Mumbai Rajdhani", TODAY);
		// Stopped after the pick, so the search succeeded and only the Quick Status request fails.
		RailSites.stop();
		status.findViewById(R.id.qs).performClick();
		assertEquals(sorry, dialog());
		// The schedule of the saved train.
		ShadowAlertDialog.reset();
		// The first phase's pick stored 12951, so this schedule screen lists it without a search;
		// home() starts the sites again before they are stopped.
		MainStatus schedule = click(home(), R.id.train_schedule, MainStatus.class);
		RailSites.stop();
		pick(schedule.findViewById(R.id.listView), "12951-Mumbai Rajdhani");
		assertEquals(sorry, dialog());
		// The schedule of a train without a route page, from the running-status page.
		ShadowAlertDialog.reset();
		schedule = click(home(), R.id.train_schedule, MainStatus.class);
		((EditText) schedule.findViewById(R.id.trainno)).setText("04404");
		schedule.findViewById(R.id.searchView1).performClick();
		// The route page answers that it lacks 04404 before the sites stop, so the schedule's
		// request to the running-status page is the one that fails.
		Drive.pickThenSitesDown(schedule.findViewById(R.id.listView), "04404-Bhopal Special");
		assertEquals(sorry, dialog());
	}

	@Test
	public void savedTrainTheSiteNoLongerKnowsSaysSo() throws Exception {
		MainStatus status = click(home("99999-Old Express"), R.id.running_status, MainStatus.class);
		pick(status.findViewById(R.id.listView), "99999-Old Express");
		status.findViewById(R.id.qs).performClick();
		assertEquals("Sorry: Your Request can't be processed right now.", dialog());
	}

	@Test
	public void savedTrainNotYetStarted() throws Exception {
		MainStatus status = click(home("12002-Bhopal Shatabdi"), R.id.running_status, MainStatus.class);
		pick(status.findViewById(R.id.listView), "12002-Bhopal Shatabdi");
		QuickStatus quick = click(status, R.id.qs, QuickStatus.class);
		// Before the run starts, Quick Status shows the source station and "Not Yet Started" in
		// place of a delay.
		assertEquals("New\nDelhi (NDLS)", text(quick, R.id.Station));
		assertEquals("Not Yet Started", text(quick, R.id.curqstatus));
	}

	@Test
	public void searchWithoutMatchSaysNoTrain() throws Exception {
		MainStatus status = click(home(), R.id.running_status, MainStatus.class);
		((EditText) status.findViewById(R.id.trainno)).setText("nowhere express");
		status.findViewById(R.id.searchView1).performClick();
		assertEquals("Sorry: No Train Found", dialog());
		assertEquals(0, ((ListView) status.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void dateTheTrainDoesNotRunSaysSo() throws Exception {
		// 12301 leaves only on Fridays, so one of the last three days has no run.
		int date = TWO_DAYS_BACK;
		// Skips a Friday among the last three days; three consecutive days hold at most one
		// Friday, so the loop runs once at most. If two days back was a Friday, date becomes
		// YESTERDAY, which cannot be one.
		while (LocalDate.now().minusDays(TODAY - date).getDayOfWeek() == DayOfWeek.FRIDAY) {
			date++;
		}
		MainStatus status = searchAndPick("howrah", "12301-Howrah Rajdhani", date);
		status.findViewById(R.id.qs).performClick();
		assertTrue(dialog().contains("1) Train doesn't run on this date"));
	}
}
