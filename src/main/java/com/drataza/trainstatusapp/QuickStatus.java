/*
 * Shows a train's current position and delay, built from a flat list of strings passed in the
 * launching Intent as "curstatus", plus a train number and an update text. onCreate reads that
 * list as groups of five entries per station: a name and then four timing or status fields. It
 * searches the groups for the point after which every fourth field contains "E.T.A", fills the
 * current and next station views from the groups around that point, and picks two time strings
 * into finalexp and finalact. Those two times are compared, converted to 24-hour form and their
 * difference becomes the status line. The options menu opens a disclaimer dialog.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QuickStatus extends Activity {

    private TextView curstatus, updateView;
    /**
     * Flat list of five entries per station: offset 0 is the name, offsets 1 to 4 are timing
     * fields. Offset 3 may hold two values joined by "/".
     */
    private ArrayList<String> cursta = new ArrayList<String>();
    private String trainno, update;
    /**
     * j is the search index and is read again after the loop, so later branches depend on where it
     * stopped; last and next hold the start index of the group shown as current and as next.
     */
    private int j, count, last, next;
    private TextView trainView, stationView, expectedView, arrivalView, departureView, statusView;
    private TextView nextStationView, nextExpectedView, nextArrivalView, nextDepartureView, nextStatusView;
    /**
     * The two time strings compared at the end; both set to "10000" marks a train shown as "Not
     * Yet Started".
     */
    private String finalexp, finalact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_status);

        AdView mAdView = (AdView) findViewById(R.id.adViewQuickStatus);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        updateView = (TextView) findViewById(R.id.textView6);
        curstatus = (TextView) findViewById(R.id.curqstatus);
        trainView = (TextView) findViewById(R.id.textView1);
        stationView = (TextView) findViewById(R.id.Station);
        expectedView = (TextView) findViewById(R.id.Expected);
        arrivalView = (TextView) findViewById(R.id.Arrival);
        departureView = (TextView) findViewById(R.id.Departure);
        statusView = (TextView) findViewById(R.id.Status);
        nextStationView = (TextView) findViewById(R.id.NStation);
        nextExpectedView = (TextView) findViewById(R.id.NExpected);
        nextArrivalView = (TextView) findViewById(R.id.NArrival);
        nextDepartureView = (TextView) findViewById(R.id.NDeparture);
        nextStatusView = (TextView) findViewById(R.id.NStatus);

        Intent i = getIntent();
        // The extras must be present and must carry all three keys, or these calls fail.
        cursta = i.getExtras().getStringArrayList("curstatus");
        trainno = i.getExtras().getString("Trainno");
        update = i.getExtras().getString("Update");
        count = cursta.size();

        updateView.setText(update);
//find the first station from which every remaining station is still expected (E.T.A)

        for (j = 3; j < count; j = j + 5) {
            // j walks offset 3 of each group (3, 8, 13, ...). The outer loop stops only when this
            // group and every later group contain "E.T.A"; an "E.T.A" group followed by one
            // without it sets flag to 1 and the search goes on.
            if (cursta.get(j).contains("E.T.A")) {
                int flag = 0;
                // For the final group this inner loop has no iterations, so flag stays 0 and the
                // search stops there.
                for (int k = j + 5; k < count; k = k + 5) {
                    if (cursta.get(k).contains("E.T.A")) {
                        flag = 0;
                    }
                    else {
                        flag = 1;
                        break;
                    }
                }
                if (flag == 0)
                    break;
            }
        }

        // No group qualified, so j ended at 3 + 5n for n groups and j - 8 is the start of the
        // final group; e.g. 20 entries leave j at 23 and last at 15.
        if (j >= count) {
            last = j - 8;
            trainView.setText(trainno);
            stationView.setText(cursta.get(last));
            expectedView.setText(cursta.get(last + 1));
            arrivalView.setText(cursta.get(last + 2));
            // When offset 3 holds "time/status", its two halves fill departure and status, and
            // offset 4 is not shown.
            if (cursta.get(last + 3).split("/").length > 1) {
                departureView.setText(cursta.get(last + 3).split("/")[0]);
                statusView.setText(cursta.get(last + 3).split("/")[1]);
            } else {
                departureView.setText(cursta.get(last + 3));
                statusView.setText(cursta.get(last + 4));
            }
            nextStationView.setText("N/A");
            nextExpectedView.setText("N/A");
            nextArrivalView.setText("N/A");
            nextDepartureView.setText("N/A");
            nextStatusView.setText("N/A");

            // Checks the first five characters of the arrival field, colons removed, for "est"; if
            // found, the field at offset 1 is used as the actual time instead. The field needs at
            // least five characters.
            if (cursta.get(last + 2).trim().substring(0, 5).replace(":", "").contains("est"))
                finalact = cursta.get(last + 1).trim();
            else
                finalact = cursta.get(last + 2).trim();

            // finalexp comes from the departure or status value, chosen by the same "est" test
            // applied to offset 4.
            if (cursta.get(last + 3).split("/").length > 1) {
                if (cursta.get(last + 4).trim().substring(0, 5).replace(":", "").contains("est"))
                    finalexp = cursta.get(last + 3).split("/")[0].trim();
                else
                    finalexp = cursta.get(last + 3).split("/")[1].trim();
            } else {
                if (cursta.get(last + 4).trim().substring(0, 5).replace(":", "").contains("est"))
                    finalexp = cursta.get(last + 3).trim();
                else
                    finalexp = cursta.get(last + 4).trim();
            }
        } else {
            // A match at the first group draws nothing here; the first-station block below handles
            // it.
            if (j==3) {

            } else {
                // j - 3 is the start of the matched group, which is shown as next; j - 8 is the
                // group before it, shown as current.
                last = j - 8;
                next = j - 3;
                // If the current group's offset-1 field contains "ource", j is reset to 3 so the
                // first-station block below redraws the views and sets the times.
                if (cursta.get(last + 1).contains("ource")) {
                    j=3;
                } else {
                    trainView.setText(trainno);
                    stationView.setText(cursta.get(last));
                    expectedView.setText(cursta.get(last + 1));
                    arrivalView.setText(cursta.get(last + 2));
                    if (cursta.get(last + 3).split("/").length > 1) {
                        departureView.setText(cursta.get(last + 3).split("/")[0]);
                        statusView.setText(cursta.get(last + 3).split("/")[1]);
                        // In this branch finalexp is always the status half or offset 4, and
                        // finalact is always the arrival field.
                        finalexp = cursta.get(last + 3).split("/")[1].trim();
                    } else {
                        departureView.setText(cursta.get(last + 3));
                        statusView.setText(cursta.get(last + 4));
                        finalexp = cursta.get(last + 4).trim();
                    }
                    finalact = cursta.get(last + 2).trim();
                    nextStationView.setText(cursta.get(next));
                    nextExpectedView.setText(cursta.get(next + 1));
                    nextArrivalView.setText(cursta.get(next + 2));
                    if (cursta.get(next + 3).split("/").length > 1) {
                        nextDepartureView.setText(cursta.get(next + 3).split("/")[0]);
                        nextStatusView.setText(cursta.get(next + 3).split("/")[1]);
                    } else {
                        nextDepartureView.setText(cursta.get(next + 3));
                        nextStatusView.setText(cursta.get(next + 4));
                    }
                }
            }
        }
//showing the first station
        if(j==3) {
            // Reached when the match was at the first group or j was reset above; last becomes 0,
            // the first station.
            last = j - 3;
            trainView.setText(trainno);
            stationView.setText(cursta.get(last));
            expectedView.setText(cursta.get(last + 1));
            arrivalView.setText(cursta.get(last + 2));
            if ((cursta.get(last + 3).split("/").length > 1)) {
                departureView.setText(cursta.get(last + 3).split("/")[0]);
                statusView.setText(cursta.get(last + 3).split("/")[1]);
            } else {
                departureView.setText(cursta.get(last + 3));
                statusView.setText(cursta.get(last + 4));
            }
            // Both times get the same marker, so the equality test below shows "Not Yet Started"
            // without parsing.
            if (cursta.get(last + 1).trim().contains("ource")) {
                finalact = "10000";
                finalexp = "10000";
            } else {
                // This test checks the whole trimmed field for "est", unlike the five-character
                // test used for the same choice above.
                if (cursta.get(last + 2).trim().contains("est"))
                    finalact = cursta.get(last + 1).trim();
                else
                    finalact = cursta.get(last + 2).trim();
                if (cursta.get(last + 3).split("/").length > 1) {
                    if (cursta.get(last + 4).trim().substring(0, 5).replace(":", "").contains("est"))
                        finalexp = cursta.get(last + 3).split("/")[0].trim();
                    else
                        finalexp = cursta.get(last + 3).split("/")[1].trim();
                } else {
                    if (cursta.get(last + 4).trim().substring(0, 5).replace(":", "").contains("est"))
                        finalexp = cursta.get(last + 3).trim();
                    else
                        finalexp = cursta.get(last + 4).trim();
                }
            }
            nextStationView.setText("N/A");
            nextExpectedView.setText("N/A");
            nextArrivalView.setText("N/A");
            nextDepartureView.setText("N/A");
            nextStatusView.setText("N/A");
        }
        // Identical strings skip parsing: the "10000" marker gives "Not Yet Started", any other
        // match gives "Right Time".
        if (finalexp.equals(finalact)) {
            if (finalact.contains("10000")) {
                curstatus.setText("Not Yet Started");
            } else {
                curstatus.setText("Right Time");
            }
        } else {
            String format = "HH:mm";
            // Both strings are parsed against the same base date, so the difference covers only
            // hours and minutes within one day.
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            try {
                // Moves a 12-hour time into the 24-hour form that "HH" reads: "02:30 PM" becomes
                // "14:30", "12:30 PM" stays "12:30" and "12:30 AM" becomes "0:30". The hour must be
                // the first two characters.
                if (finalexp.contains("PM"))
                    finalexp = Integer.toString(Integer.parseInt(finalexp.substring(0, 2)) % 12 + 12) + finalexp.substring(2, 5);
                if (finalact.contains("PM"))
                    finalact = Integer.toString(Integer.parseInt(finalact.substring(0, 2)) % 12 + 12) + finalact.substring(2, 5);
                if (finalexp.contains("AM"))
                    finalexp = Integer.toString(Integer.parseInt(finalexp.substring(0, 2)) % 12) + finalexp.substring(2, 5);
                if (finalact.contains("AM"))
                    finalact = Integer.toString(Integer.parseInt(finalact.substring(0, 2)) % 12) + finalact.substring(2, 5);

                Date dateObj1 = sdf.parse(finalexp);
                Date dateObj2 = sdf.parse(finalact);

                // Milliseconds from the finalexp time to the finalact time; negative when finalact
                // is earlier.
                long diff = dateObj2.getTime() - dateObj1.getTime();

                int diffhours, diffmin;
                // Abs makes the sign irrelevant: 14:30 against 15:45 gives 4,500,000 ms, so 1 hour
                // and 75 % 60 = 15 minutes, and the reverse order gives -1 and -15, which abs
                // turns into the same numbers.
                diffhours = Math.abs((int) (diff / (60 * 60 * 1000)));

                diffmin = Math.abs((int) ((diff / (60 * 1000)) % 60));
                String temp;

                // Pads hours and minutes to two digits each, so 1 and 5 become "01:05" and 12 and
                // 30 stay "12:30".
                if ((Integer.toString(diffmin).length() == 1) && (Integer.toString(diffhours).length() == 1))
                    temp = "0" + Integer.toString(diffhours) + ":0" + Integer.toString(diffmin);
                else if ((Integer.toString(diffmin).length() == 1) && (Integer.toString(diffhours).length() > 1))
                    temp = Integer.toString(diffhours) + ":0" + Integer.toString(diffmin);
                else if ((Integer.toString(diffmin).length() > 1) && (Integer.toString(diffhours).length() == 1))
                    temp = "0" + Integer.toString(diffhours) + ":" + Integer.toString(diffmin);
                else
                    temp = Integer.toString(diffhours) + ":" + Integer.toString(diffmin);

                if ((dateObj1.equals(dateObj2))) {
                    curstatus.setText("No Delay");
                } else if (dateObj2.after(dateObj1)) {
                    curstatus.setText("Early by : " + temp);
                } else {
                    curstatus.setText("Late by : " + temp);
                }

            } catch (ParseException e) {
                // On a parse failure the status view keeps whatever text it already had.
                e.printStackTrace();
            }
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
            // The settings item is consumed with no action.
            return true;
        } else if (id == R.id.menu_eula) {
            // The disclaimer dialog has a single OK button that only dismisses it.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(QuickStatus.this);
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

        // After the disclaimer is shown, the call still passes on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
