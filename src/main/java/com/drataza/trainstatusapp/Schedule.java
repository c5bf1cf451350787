/*
 * Displays a train's schedule as a table, from a flat list "sched" passed in the launching Intent
 * together with the train name and its running days. onCreate shows the days and calls
 * setSchedule, which adds one three-cell row for each group of three entries. onClick takes the
 * first entry of each group, rebuilds it around its first "(", and starts FareCalculator with that
 * station list and the train name. The options menu works as in the status screen, showing a
 * disclaimer dialog.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Schedule extends Activity {

    /**
     * Groups of three entries per row, station first; the size must be a multiple of three, or
     * reading i + 1 and i + 2 runs past the end.
     */
    private ArrayList<String> record;
    private TextView trainView, day;
    private TableLayout scheduleTable;
    private String train,days;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);

        AdView mAdView = (AdView) findViewById(R.id.adViewSchedule);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        day = (TextView) findViewById(R.id.day);
        trainView = (TextView) findViewById(R.id.schTrain);
        scheduleTable = (TableLayout) findViewById(R.id.sc_content_table);
        // This empty list is replaced by the Intent's list two steps later.
        record = new ArrayList<String>();

        Intent i = getIntent();
        record = i.getExtras().getStringArrayList("sched");
        train = i.getExtras().getString("train");
        days = i.getExtras().getString("Days");
        day.setText(days);
        setSchedule(train);
    }

    /**
     * Collects one station string per group of three for the fare screen.
     */
    public void onClick(View v) {
        ArrayList<String> stationlist = new ArrayList<String>();
        for (int i = 0; i < record.size(); i = i + 3) {
            // Splits on a literal "(" and keeps only the first two parts, so every station entry
            // must contain "("; e.g. "Central (CEN)" becomes "Central  ( CEN)".
            String tempp[] = record.get(i).split(Pattern.quote("("));
            stationlist.add(tempp[0] + " ( " + tempp[1]);
        }
        Intent fare = new Intent(getApplicationContext(), FareCalculator.class);
        fare.putStringArrayListExtra("StationList", stationlist);
        fare.putExtra("Train", train);
        startActivity(fare);
    }

    /**
     * Appends rows to scheduleTable without clearing it first, so each call adds another full copy
     * of the schedule.
     */
    void setSchedule(String train) {
        trainView.setText(train);

        // records come in groups of three, one table row per group
        for (int i = 0; i < record.size(); i = i + 3) {
            TableRow tbrow = new TableRow(this);

            TextView t1v = new TextView(this);
            // 40 sp is converted to pixels with the display metrics, so the row height follows the
            // user's font scale.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    40, getResources().getDisplayMetrics());
            t1v.setWidth(0);
            t1v.setHeight(px);
            t1v.setTextColor(Color.parseColor("#ffffff"));

            // Splits at the first space only, putting the first word on its own line: "New Delhi
            // Jn" becomes "New" over "Delhi Jn".
            if (record.get(i).trim().contains(" ")) {
                String temp1[] = record.get(i).trim().split(" ", 2);
                t1v.setText(temp1[0] + "\n" + temp1[1]);
            }
            else
                t1v.setText(record.get(i).trim());

            t1v.setBackgroundResource(R.drawable.status_cell_shape);
            t1v.setTextSize(11);
            t1v.setTypeface(null, Typeface.BOLD);

            tbrow.addView(t1v);

            TextView t2v = new TextView(this);
            t2v.setBackgroundResource(R.drawable.status_cell_shape);
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    40, getResources().getDisplayMetrics());
            t2v.setHeight(px);
            t2v.setWidth(0);
            t2v.setTypeface(null, Typeface.BOLD);
            // The second and third cells start with a tab, which indents their text inside the
            // cell.
            t2v.setText("\t" + record.get(i + 1));

            t2v.setTextColor(Color.parseColor("#ffffff"));
            t2v.setGravity(Gravity.NO_GRAVITY);
            t2v.setTextSize(11);

            tbrow.addView(t2v);

            TextView t3v = new TextView(this);
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    40, getResources().getDisplayMetrics());
            t3v.setHeight(px);
            t3v.setWidth(0);
            t3v.setTypeface(null, Typeface.BOLD);
            t3v.setGravity(Gravity.NO_GRAVITY);
            t3v.setText("\t" + record.get(i + 2));
            t3v.setBackgroundResource(R.drawable.status_cell_shape);
            t3v.setTextSize(11);

            t3v.setTextColor(Color.parseColor("#ffffff"));
            tbrow.addView(t3v);

            scheduleTable.addView(tbrow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.menu_eula) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Schedule.this);
            alertDialog.setTitle("Disclaimer");
            alertDialog.setMessage("The information contained in this application is for general information purposes only."
                    + " While we endeavour to keep the information up to date and correct, we make no representations or warranties of any kind, express or implied, about the completeness, "
                    + "accuracy, reliability, suitability or availability with respect to the application or the information for any purpose."
                    + "\n "
                    + "\nAny reliance you place on such information is therefore strictly at your own risk."
                    + "In no event will we be liable for any loss or damage including without limitation, indirect or consequential loss or damage,"
                    + " or any loss or damage whatsoever arising with the use of this application."
                    + "\n "
                    + "\nEvery effort is made to keep the application up and running smoothly. However,"
                    + " we take no responsibility for, and will not be liable for, the application being temporarily unavailable due to technical issues beyond our control");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }
}
