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

@RunWith(RobolectricTestRunner.class)
public class MainStatusTest {

	static final int TWO_DAYS_BACK = 0, YESTERDAY = 1, TODAY = 2;

	/** Running Status from the home screen: search, pick the match, pick a date. */
	static MainStatus searchAndPick(String query, String train, int date) throws Exception {
		MainStatus status = click(home(), R.id.running_status, MainStatus.class);
		((EditText) status.findViewById(R.id.trainno)).setText(query);
		status.findViewById(R.id.searchView1).performClick();
		pick(status.findViewById(R.id.listView), train);
		((Spinner) status.findViewById(R.id.spinner1)).setSelection(date);
		return status;
	}

	@Test
	public void quickStatusOfRunUnderWay() throws Exception {
		MainStatus status = searchAndPick("mumbai raj", "12951-Mumbai Rajdhani", TODAY);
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
		FullStatus full = click(searchAndPick("12951", "12951-Mumbai Rajdhani", YESTERDAY), R.id.fs, FullStatus.class);
		TableLayout table = full.findViewById(R.id.content_table);
		assertEquals(5, table.getChildCount());
		assertEquals("Mumbai\nCentral (BCT)", cell(table, 4, 0));
		assertEquals("08:47", cell(table, 4, 3));
		assertEquals("Late by : 00:12mins", text(full, R.id.curstatus));
		assertEquals("Arrived at Mumbai Central (BCT) at 08:47", text(full, R.id.textView2));
	}

	@Test
	public void savedTrainNotYetStarted() throws Exception {
		MainActivity home = home();
		home.getSharedPreferences("trainstored", Context.MODE_PRIVATE).edit()
				.putString("12002-Bhopal Shatabdi", "12002-Bhopal Shatabdi").commit();
		MainStatus status = click(home, R.id.running_status, MainStatus.class);
		pick(status.findViewById(R.id.listView), "12002-Bhopal Shatabdi");
		QuickStatus quick = click(status, R.id.qs, QuickStatus.class);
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
		while (LocalDate.now().minusDays(TODAY - date).getDayOfWeek() == DayOfWeek.FRIDAY) {
			date++;
		}
		MainStatus status = searchAndPick("howrah", "12301-Howrah Rajdhani", date);
		status.findViewById(R.id.qs).performClick();
		assertTrue(dialog().contains("1) Train doesn't run on this date"));
	}
}
