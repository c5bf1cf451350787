/*
 * Drives the Fare Enquiry screen as a user would, through Drive. The user makes a typed search or
 * taps a saved train, waits for that train's stations, sets From and To from the stations' own
 * adapter items, and reads the fare table. Answers come from the sites that web.RailSites serves,
 * so the tests assert the exact strings and cells those sites yield. Other tests stop the sites at
 * chosen moments to check which error dialog appears. They also check the "trainstored"
 * preferences that a pick fills and Clear empties.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static com.drataza.trainstatusapp.Drive.pick;
import static com.drataza.trainstatusapp.Drive.until;
import static com.drataza.trainstatusapp.Drive.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import web.RailSites;

@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {

	/** Fare Enquiry from the home screen: search, pick the match, wait for its stations. */
	static FareCalculator searchAndPick(String query, String train) throws Exception {
		FareCalculator fare = click(home(), R.id.fare_enquiry, FareCalculator.class);
		((EditText) fare.findViewById(R.id.ftrain)).setText(query);
		fare.findViewById(R.id.fbutton).performClick();
		pick(fare.findViewById(R.id.flist), train);
		// The Fare button turns visible once the picked train's stations have loaded; without this
		// wait, station() could read an empty adapter.
		until(() -> fare.findViewById(R.id.fcbutton).getVisibility() == View.VISIBLE);
		return fare;
	}

	/**
	 * Copies the adapter item at the position into the field, as choosing it from the dropdown
	 * would, so the position must lie within the adapter's count; returns the field so callers can
	 * assert on its text.
	 */
	static AutoCompleteTextView station(FareCalculator fare, int id, int position) {
		AutoCompleteTextView station = fare.findViewById(id);
		station.setText(station.getAdapter().getItem(position).toString());
		return station;
	}

	@Test
	public void fareEnquiry() throws Exception {
		FareCalculator fare = searchAndPick("bhopal shatabdi", "12002-Bhopal Shatabdi");
		assertTrue(fare.getSharedPreferences("trainstored", Context.MODE_PRIVATE).contains("12002-Bhopal Shatabdi"));
		assertEquals("New Delhi ( NDLS )", station(fare, R.id.stationFrom, 0).getText().toString());
		station(fare, R.id.stationTo, 2);
		fare.findViewById(R.id.fcbutton).performClick();
		TableLayout table = fare.findViewById(R.id.content_table);
		// Row 0 is the heading and each further row one class, so three rows means two classes;
		// column 1 holds the distance and column 4 the total.
		until(() -> table.getChildCount() == 3);
		assertEquals("CC", cell(table, 1, 0));
		assertEquals("313 km", cell(table, 1, 1));
		assertEquals("447", cell(table, 1, 4));
		assertEquals("936", cell(table, 2, 4));
	}

	@Test
	public void stationsOfTrainMissingFromRoutePageComeFromRunningStatus() throws Exception {
		// Stations of a train missing from the route page are spelled "Name  ( CODE)", unlike the
		// route page's "Name ( CODE )" form checked in fareEnquiry.
		FareCalculator fare = searchAndPick("04404", "04404-Bhopal Special");
		AutoCompleteTextView from = fare.findViewById(R.id.stationFrom);
		assertEquals(5, from.getAdapter().getCount());
		assertEquals("Bhopal Jn  ( BPL)", from.getAdapter().getItem(4));
	}

	@Test
	public void siteDownSaysSo() throws Exception {
		// The route page of a saved train.
		FareCalculator fare = click(home("12951-Mumbai Rajdhani"), R.id.fare_enquiry, FareCalculator.class);
		// Stopped before the pick, so the route-page request for the saved train is the one that
		// fails; the saved list itself comes from preferences and needs no site.
		RailSites.stop();
		pick(fare.findViewById(R.id.flist), "12951-Mumbai Rajdhani");
		assertEquals("Sorry: Your Request can't be processed right now.", dialog());
		// The running-status page, for a train without a route page.
		ShadowAlertDialog.reset();
		fare = click(home(), R.id.fare_enquiry, FareCalculator.class);
		((EditText) fare.findViewById(R.id.ftrain)).setText("04404");
		fare.findViewById(R.id.fbutton).performClick();
		// Lets the route page answer that it lacks 04404 and only then stops the sites, so it is
		// the follow-up running-status request that fails.
		Drive.pickThenSitesDown(fare.findViewById(R.id.flist), "04404-Bhopal Special");
		assertEquals("Sorry: Your Request can't be processed right now.", dialog());
		// The fare.
		ShadowAlertDialog.reset();
		fare = searchAndPick("bhopal shatabdi", "12002-Bhopal Shatabdi");
		station(fare, R.id.stationFrom, 0);
		station(fare, R.id.stationTo, 2);
		// The stations are already loaded here, so only the fare request meets the stopped sites,
		// and its message has a lower-case "request" and ends in "!".
		RailSites.stop();
		fare.findViewById(R.id.fcbutton).performClick();
		assertEquals("Sorry: Your request can't be processed right now!", dialog());
	}

	@Test
	public void savedTrainTheSitesNoLongerKnowSaysSo() throws Exception {
		FareCalculator fare = click(home("99999-Old Express"), R.id.fare_enquiry, FareCalculator.class);
		pick(fare.findViewById(R.id.flist), "99999-Old Express");
		assertEquals("Sorry: Your request can't be processed right now!", dialog());
	}

	@Test
	public void savedTrainPickedAndCleared() throws Exception {
		FareCalculator fare = click(home("12951-Mumbai Rajdhani"), R.id.fare_enquiry, FareCalculator.class);
		ListView saved = fare.findViewById(R.id.flist);
		pick(saved, "12951-Mumbai Rajdhani");
		until(() -> fare.findViewById(R.id.stationTo).getVisibility() == View.VISIBLE);
		assertEquals("Mumbai Central ( BCT )", station(fare, R.id.stationTo, 4).getText().toString());

		fare.findViewById(R.id.clear).performClick();
		assertEquals(0, saved.getAdapter().getCount());
		assertTrue(fare.getSharedPreferences("trainstored", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
