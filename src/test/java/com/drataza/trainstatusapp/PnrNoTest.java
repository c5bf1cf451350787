/*
 * Checks the PNR screen: a typed PNR fills the journey fields and passenger table and is saved to
 * "pnrstored". An unknown PNR gives an error dialog, and a saved PNR can be tapped and then
 * cleared. Results come after the request completes, so each test waits on the table's row count.
 */
package com.drataza.trainstatusapp;

import static com.drataza.trainstatusapp.Drive.click;
import static com.drataza.trainstatusapp.Drive.dialog;
import static com.drataza.trainstatusapp.Drive.home;
import static com.drataza.trainstatusapp.Drive.text;
import static com.drataza.trainstatusapp.Drive.pick;
import static com.drataza.trainstatusapp.Drive.until;
import static com.drataza.trainstatusapp.Drive.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PnrNoTest {

	@Test
	public void pnrStatus() throws Exception {
		PnrNo pnr = click(home(), R.id.pnr_status, PnrNo.class);
		((EditText) pnr.findViewById(R.id.pnrno)).setText("2401234567");
		pnr.findViewById(R.id.psubmit).performClick();
		TableLayout passengers = pnr.findViewById(R.id.passengerTable);
		// Two rows are a heading row plus one passenger, whose values sit in row 1.
		until(() -> passengers.getChildCount() == 2);
		assertEquals("12951 Mumbai Rajdhani, New Delhi (NDLS) to Mumbai Central (BCT), 20-Dec-2026",
				text(pnr, R.id.tdetails));
		// Each detail field carries a leading space before its value.
		assertEquals(" New Delhi (NDLS)", text(pnr, R.id.tv12));
		assertEquals(" Mumbai Central (BCT)", text(pnr, R.id.tv13));
		assertEquals(" 20-Dec-2026", text(pnr, R.id.tv11));
		assertEquals(" 3A", text(pnr, R.id.tv14));
		assertEquals(" Not Prepared", text(pnr, R.id.chartdetails));
		assertEquals("S Sharma", cell(passengers, 1, 0));
		assertEquals("CNF/B2/7", cell(passengers, 1, 1));
		assertEquals("RAC 5", cell(passengers, 1, 2));
		assertTrue(pnr.getSharedPreferences("pnrstored", Context.MODE_PRIVATE).contains("2401234567"));
	}

	@Test
	public void unknownPnrSaysNotValid() throws Exception {
		PnrNo pnr = click(home(), R.id.pnr_status, PnrNo.class);
		((EditText) pnr.findViewById(R.id.pnrno)).setText("1111111111");
		pnr.findViewById(R.id.psubmit).performClick();
		assertTrue(dialog().contains("1) PNR number is not valid!"));
		// The submit button stays visible after the error, so another number can be entered.
		assertEquals(View.VISIBLE, pnr.findViewById(R.id.psubmit).getVisibility());
	}

	@Test
	public void savedPnrPickedAndCleared() throws Exception {
		MainActivity home = home();
		// Drive.home seeds only "trainstored", so the saved PNR is written here, before PnrNo
		// opens and reads its list.
		home.getSharedPreferences("pnrstored", Context.MODE_PRIVATE).edit().putString("4507654321", "4507654321")
				.commit();
		PnrNo pnr = click(home, R.id.pnr_status, PnrNo.class);
		ListView saved = pnr.findViewById(R.id.listView);
		pick(saved, "4507654321");
		TableLayout passengers = pnr.findViewById(R.id.passengerTable);
		// For this PNR the table is expected to hold a single row, with the passenger in row 0.
		until(() -> passengers.getChildCount() == 1);
		assertEquals("A Verma", cell(passengers, 0, 0));
		assertEquals("WL 3", cell(passengers, 0, 1));

		pnr.findViewById(R.id.clear).performClick();
		assertEquals(0, saved.getAdapter().getCount());
		assertTrue(pnr.getSharedPreferences("pnrstored", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
