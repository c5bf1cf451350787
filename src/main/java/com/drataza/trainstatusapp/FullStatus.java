/*
 * Shows a train's running status from data handed over in the launching intent: a flat string list
 * read as records of five fields, plus the train number and an update text. onCreate stores these
 * in fields and then calls fullStatus, which draws one table row per record, and timeStatus, which
 * scans the same records. timeStatus picks a scheduled and an actual-or-expected time into
 * finalact and finalexp. It then compares the two to set the single status line. Neither method
 * changes the list, so both see the same records.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FullStatus extends Activity {
	/**
	 * Records of five strings. Field 3 of each record (index 3, 8, 13, …) is where timeStatus
	 * looks for "E.T.A", field 1 is checked for "ource", and fields 1 to 4 supply the times it
	 * compares.
	 */
	private ArrayList<String> cursta = new ArrayList<String>();
	private TextView trainNumberView, updateView, curstatus;
	/**
	 * Five-character times chosen by timeStatus, or "1000" in both when the first record marks the
	 * train as not started.
	 */
	private String trainno, update, finalact, finalexp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_status);
		
		trainNumberView = (TextView) findViewById(R.id.textView1);
		updateView = (TextView) findViewById(R.id.textView2);
		curstatus = (TextView) findViewById(R.id.curstatus);
		AdView mAdView = (AdView) findViewById(R.id.adViewFullStatus);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
		
		Intent i = getIntent();
		// The intent must carry an extras bundle holding the "curstatus" list, since getExtras()
		// and then cursta.size() are used without checks.
		cursta = i.getExtras().getStringArrayList("curstatus");
		trainno = i.getExtras().getString("Trainno");
		update = i.getExtras().getString("Update");
		this.fullStatus();
		this.timeStatus();

	}
	
	private void fullStatus(){
		trainNumberView.setText(trainno);
		TableLayout stk = (TableLayout) findViewById(R.id.content_table);

		updateView.setText(update);

		// One row per record, so a list of ten entries gives two rows, built at i = 0 and i = 5.
		for (int i = 0; i < cursta.size(); i += 5) {
			TableRow tbrow = new TableRow(this);

			TextView t1v = new TextView(this);
			t1v.setWidth(0);
			// 40 sp converted to pixels for this display; each cell repeats the same conversion
			// and gets the same height.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
			t1v.setHeight(px);
			t1v.setTextColor(Color.parseColor("#ffffff"));
			t1v.setText(cursta.get(i).trim());
			t1v.setPadding(1, 0, 0, 0);
			t1v.setBackgroundResource(R.drawable.status_cell_shape);			
			t1v.setTypeface(null, Typeface.BOLD);
			t1v.setTextSize(11);
			tbrow.addView(t1v);

			TextView t2v = new TextView(this);
			t2v.setBackgroundResource(R.drawable.status_cell_shape);
			t2v.setWidth(0);
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
			t2v.setHeight(px);

			t2v.setPadding(1, 0, 0, 0);
			t2v.setText(cursta.get(i + 1));
			t2v.setTypeface(null, Typeface.BOLD);
			t2v.setTextColor(Color.parseColor("#ffffff"));
			t2v.setTextSize(11);
			tbrow.addView(t2v);

			TextView t3v = new TextView(this);

			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
			t3v.setHeight(px);
			t3v.setWidth(0);
			t3v.setPadding(1, 0, 0, 0);
			t3v.setText(cursta.get(i + 2));
			t3v.setTypeface(null, Typeface.BOLD);
			t3v.setBackgroundResource(R.drawable.status_cell_shape);
			t3v.setTextSize(11);
			t3v.setTextColor(Color.parseColor("#ffffff"));
			tbrow.addView(t3v);

			TextView t4v = new TextView(this);

			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
			t4v.setHeight(px);
			t4v.setPadding(1, 0, 0, 0);
			t4v.setWidth(0);
			t4v.setTextColor(Color.parseColor("#ffffff"));
			t4v.setBackgroundResource(R.drawable.status_cell_shape);
			t4v.setTypeface(null, Typeface.BOLD);
			t4v.setTextSize(11);
			tbrow.addView(t4v);

			TextView t5v = new TextView(this);
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
			t5v.setHeight(px);
			t5v.setWidth(0);
			t5v.setPadding(3, 0, 0, 0);
			t5v.setBackgroundResource(R.drawable.status_cell_shape);
			t5v.setTextSize(11);
			t5v.setTypeface(null, Typeface.BOLD);
			t5v.setTextColor(Color.parseColor("#ffffff"));
			tbrow.addView(t5v);

			// A fourth field holding a slash is split across the last two columns, so
			// "10:05/10:20" shows "10:05" and "10:20" and the fifth field is not shown; without a
			// slash, fields 3 and 4 are shown as they are.
			if (cursta.get(i + 3).split("/").length > 1) {
				t4v.setText(cursta.get(i + 3).split("/")[0]);
				t5v.setText(cursta.get(i + 3).split("/")[1]);
			} else {
				t4v.setText(cursta.get(i + 3));
				t5v.setText(cursta.get(i+4));
			}
			stk.addView(tbrow);

		
		}
	}
	
	void timeStatus()
	{
		//Vital for finding exact coordinates of status
		Boolean flag;
		int j;
		// Leaves j at the field-3 index of the first record that starts a run of "E.T.A" records
		// lasting to the end of the list; if there is no such run, j steps past the end.
		for(  j = 3 ; j < cursta.size(); j+=5 ) {
			if(cursta.get(j).contains("E.T.A") ){
				flag = false;
				// flag becomes true as soon as a later record lacks "E.T.A", which means this
				// record does not start the final run and the scan goes on.
				for( int k = j+5 ; k < cursta.size(); k+=5) {
					if( !cursta.get(k).contains("E.T.A")){
						flag = true;
						break;
					}
				}
				if(!flag) {
					break;
				}
			}
		}
		
		// With no trailing run and a list of ten entries, j ends at 13, so last = 5, the first
		// index of the final record.
		if ( j >= cursta.size() ){
			int last = j - 8;
			// When the five leading characters, with colons removed, contain "est", field 1 is
			// used instead of field 2; field 4 falls back to field 3 in the same way.
			if( cursta.get(last+2).trim().substring(0,5).replace(":","").contains("est")) finalact = cursta.get(last+1).trim().substring(0,5);
			else finalact = cursta.get(last+2).trim().substring(0,5);
			if( cursta.get(last+4).trim().substring(0,5).replace(":","").contains("est")) finalexp = cursta.get(last+3).trim().substring(0,5);
			else finalexp = cursta.get(last+4).trim().substring(0,5);
		}
		
		//Finding exact coordinates of status from ending
		else if( j!= 3){
			// last is the start of the record just before the run; for example, a run beginning at
			// the second record gives j = 8 and last = 0.
			int last = j - 8;
			// Resetting j to 3 sends control into the first-record branch below instead.
			if( cursta.get(last+1).contains("ource") ){
				j = 3;
			}
			else {
			finalact = cursta.get(last+2).trim().substring(0,5);	//ScheduledDepartureTime
			try	{
				// A field shorter than five characters, such as the "-" of a train that has not
				// left yet, is taken whole. It is no time, so no delay is shown.
				finalexp = cursta.get(last+4).trim().substring(0,5);
			}catch( java.lang.StringIndexOutOfBoundsException e){ finalexp = cursta.get(last+4).trim(); }
			}
		}
		
		//Finding exact coordinates of status from starting 
		if( j == 3){						
			// last = 0, so this branch reads fields 1 to 4 of the first record.
			int last = j - 3;
			// Setting both to "1000" makes them equal, which the check below turns into "Not Yet
			// Started".
			if( cursta.get(last+1).trim().contains("ource")) { finalact = "1000"; finalexp = "1000"; }
			else {
		if( cursta.get(last+2).trim().substring(0,5).replace(":","").contains("est")) finalact = cursta.get(last+1).trim().substring(0,5);
			else finalact = cursta.get(last+2).trim().substring(0,5);
			if( cursta.get(last+4).trim().substring(0,5).replace(":","").contains("est")) finalexp = cursta.get(last+3).trim().substring(0,5);
			else finalexp = cursta.get(last+4).trim().substring(0,5);
			}
		}
			
			//Calculating the status
			
			if( finalexp.equals(finalact)) {
				 if( finalexp.contains("1000") ) curstatus.setText("Not Yet Started");
					 else curstatus.setText("Right Time");
			}
		
			else
			{
		// This pattern reads only the leading hour and minute, from 00:00 to 23:59.
		String format = "HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date dateObj1 = null; // exp
		Date dateObj2 = null; // act
		long diffhours;

		
		try {
		// The first two characters are read as the hour and 12 is added to it, so a value starting
		// "02" is rewritten to start "14", followed by characters 2 to 4.
		if ( finalexp.contains("PM") ) {
			int tmp = Integer.parseInt(finalexp.substring(0,2));
			tmp += 12;
			finalexp = Integer.toString(tmp ) + finalexp.substring(2,5);
		}
		if ( finalact.contains("PM") ) {
			int tmp = Integer.parseInt(finalact.substring(0,2));
			tmp += 12;
			finalact = Integer.toString(tmp ) + finalact.substring(2,5);
		}
		// A value that is not a time, such as "-", throws ParseException here, so the status text
		// keeps whatever it held before.
		dateObj1 = sdf.parse(finalexp);
		dateObj2 = sdf.parse(finalact);
		// This is scheduled minus actual (or expected), in milliseconds.
		long diff = (dateObj2.getTime() - dateObj1.getTime());
		// With finalact 10:05 and finalexp 11:20, diff is −4,500,000 ms. That gives hours −1 and
		// minutes −75 % 60 = −15, both made positive, so temp becomes "01:15" and the text is
		// "Late by".
		diffhours = diff / (60 * 60 * 1000);
		int diffhour = (int)diffhours;
		diffhour = Math.abs(diffhour);
		int diffmin = (int) (diff / (60 * 1000) % 60);
		diffmin = Math.abs(diffmin);
		String temp;
		// Single-digit hours and minutes get a leading zero, so 1 hour 5 minutes becomes "01:05".
		if ( Integer.toString(diffmin).length() == 1 && Integer.toString(diffhour).length() == 1 ) { temp = "0" + Integer.toString(diffhour) + ":" + "0" + Integer.toString(diffmin); }
		else  if ( Integer.toString(diffmin).length() == 1 && Integer.toString(diffhour).length() > 1 ) { temp = Integer.toString(diffhour) + ":" + "0" + Integer.toString(diffmin); }
		else  if ( Integer.toString(diffmin).length() > 1 && Integer.toString(diffhour).length() == 1 ) { temp = "0" + Integer.toString(diffhour) + ":" + Integer.toString(diffmin); }
		else  temp = Integer.toString(diffhour) + ":" + Integer.toString(diffmin);

		// Reached when the strings differed but parse to the same minute, since the parser ignores
		// anything after the leading HH:mm.
		if (dateObj1.equals(dateObj2)) {
			curstatus.setText("No Delay");
		} else if (dateObj2.after(dateObj1)) {
			curstatus.setText("Early by : " + temp + "mins");
		} else {
			curstatus.setText("Late by : " + temp +"mins"  );
		}

	

		} catch (ParseException e) {
		e.printStackTrace();
	}
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// The settings item is consumed without any action; every other item goes to the
		// framework.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
