/*
 * Checks the Schedule screen, reached from a train search or a saved pick, and its Fare button. A
 * train on the route page gets its running days and times from there. A train missing from it gets
 * its stations from the running-status page, with empty running days and "Source" and
 * "Destination" in place of times. The Fare path fills FareCalculator's train and station lists
 * from the schedule, so a fare needs no search.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.cell;
import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static com.drataza.trainstatusapp.Drive.text;
import static com.drataza.trainstatusapp.Drive.pick;
import static com.drataza.trainstatusapp.Drive.until;
import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/** Train Schedule from the home screen: search, pick the match. */
	static Schedule schedule(String query, String train) throws Exception {
		MainStatus status = click(home(), R.id.train_schedule, MainStatus.class);
		((EditText) status.findViewById(R.id.trainno)).setText(query);
		status.findViewById(R.id.searchView1).performClick();
		pick(status.findViewById(R.id.listView), train);
		// Picking a train on the schedule screen opens Schedule at once, so the started intent is
		// taken without another click.
		return Drive.next(status, Schedule.class);
	}

	/** Schedule's Fare button, then From and To picked from the route's stations. */
	static FareCalculator fareFromSchedule(int from, int to) throws Exception {
		FareCalculator fare = click(schedule("12951", "12951-Mumbai Rajdhani"), R.id.fare, FareCalculator.class);
		FareCalculatorTest.station(fare, R.id.stationFrom, from);
		FareCalculatorTest.station(fare, R.id.stationTo, to);
		return fare;
	}

	@Test
	public void scheduleFromRoutePage() throws Exception {
		Schedule schedule = schedule("mumbai rajdhani", "12951-Mumbai Rajdhani");
		assertEquals("12951-Mumbai Rajdhani", text(schedule, R.id.schTrain));
		assertEquals("Runs on: Mon Tue Wed Thu Fri Sat Sun", text(schedule, R.id.day));
		TableLayout table = schedule.findViewById(R.id.sc_content_table);
		assertEquals(5, table.getChildCount());
		assertEquals("Kota\nJn (KOTA )", cell(table, 1, 0));
		assertEquals("\t21:30", cell(table, 1, 1));
		assertEquals("\t21:40", cell(table, 1, 2));
	}

	@Test
	public void scheduleOfTrainMissingFromRoutePageComesFromRunningStatus() throws Exception {
		Schedule schedule = schedule("04404", "04404-Bhopal Special");
		assertEquals("", text(schedule, R.id.day));
		TableLayout table = schedule.findViewById(R.id.sc_content_table);
		assertEquals(5, table.getChildCount());
		// Column 1 holds the arrival and column 2 the departure, each after a tab; the first row
		// has no arrival and the last no departure.
		assertEquals("\tSource", cell(table, 0, 1));
		assertEquals("\t10:45", cell(table, 1, 2));
		assertEquals("\tDestination", cell(table, 4, 2));
	}

	@Test
	public void fareFromSchedule() throws Exception {
		// From the second station to the fifth; four rows are a heading, whose column 4 reads
		// "Total", and three classes.
		FareCalculator fare = fareFromSchedule(1, 4);
		assertEquals("12951-Mumbai Rajdhani", ((EditText) fare.findViewById(R.id.ftrain)).getText().toString());
		fare.findViewById(R.id.fcbutton).performClick();
		TableLayout table = fare.findViewById(R.id.content_table);
		until(() -> table.getChildCount() == 4);
		assertEquals("Total", cell(table, 0, 4));
		assertEquals("1A", cell(table, 1, 0));
		assertEquals("921 km", cell(table, 1, 1));
		assertEquals("3560", cell(table, 1, 4));
		assertEquals("1514", cell(table, 3, 4));
	}

	@Test
	public void stationNotFromListIsAnError() throws Exception {
		FareCalculator fare = fareFromSchedule(0, 4);
		((AutoCompleteTextView) fare.findViewById(R.id.stationTo)).setText("Mumbai");
		// "Mumbai" is not one of the list's items, so the Fare click gives the station error
		// dialog.
		fare.findViewById(R.id.fcbutton).performClick();
		assertEquals("Station Error: Please select the correct station from the list.", dialog());
	}
}
