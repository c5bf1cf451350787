/*
 * Shows the train lists a station search produced and opens the schedule of a tapped train. The
 * launching intent supplies two string lists, a heading and a station label, which fill two list
 * views drawn with black text. A tap on an entry without "N/A!" takes the train number and runs
 * ScheduleAsync, which downloads and parses a route page on a background thread. If parsing hits a
 * missing table, row or cell, ScheduleAsync starts FallbackScheduleAsync, which parses a second
 * page. Both tasks read and write the activity's train, trainEntry and record fields, then launch
 * Schedule with the rows and a reformatted from/to pair.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * This Activity shows list of trains that arrive and depart from a station
 */
public class StationTrainDisplay extends Activity {
    /**
     * record holds schedule rows flattened to three strings per row, so row n sits at indices 3n,
     * 3n+1 and 3n+2; it is sent as the "sched" extra.
     */
    private ArrayList<String> rtrainslist, ntrainslist, record;
    private ListView rtrain, ntrain;
    private TextView station, nhead;
    /**
     * train is the number placed in the request URLs, trainEntry is the full tapped text passed on
     * as the "train" extra, and stationfrom/stationto are rebuilt from the station label just
     * before Schedule starts.
     */
    private String train, trainEntry, stationto, stationfrom;
    /**
     * Shown when a fetch begins and hidden only when Schedule is launched or a failure dialog
     * appears, so it stays visible through the fallback fetch.
     */
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_display);
        AdView mAdView = (AdView) findViewById(R.id.adViewStationDisplay);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        rtrainslist = new ArrayList<>();
        ntrainslist = new ArrayList<>();
        record = new ArrayList<>();
        pb = (ProgressBar) findViewById(R.id.progressBar1);
        nhead = (TextView) findViewById(R.id.textView3);
        rtrain = (ListView) findViewById(R.id.rtrains);
        ntrain = (ListView) findViewById(R.id.ntrains);
        station = (TextView) findViewById(R.id.station);
        Intent i = getIntent();
        // The launching intent must carry the extras "rtrains", "ntrains", "nheading" and
        // "station"; these lists replace the empty ones created above.
        rtrainslist = i.getExtras().getStringArrayList("rtrains");
        nhead.setText(i.getExtras().getString("nheading"));
        ntrainslist = i.getExtras().getStringArrayList("ntrains");
        station.setText(i.getExtras().getString("station"));
        // getView is overridden only to force the default row's text to black; the second adapter
        // does the same for the other list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rtrainslist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                text1.setTextColor(Color.BLACK);
                return view;
            }
        };
        rtrain.setAdapter(arrayAdapter);
        Helper.getListViewSize(rtrain); //for setting the height of the listview dynamically
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ntrainslist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                text1.setTextColor(Color.BLACK);
                return view;
            }
        };
        ntrain.setAdapter(arrayAdapter1);
        Helper.getListViewSize(ntrain);
        rtrain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Entries containing "N/A!" start no fetch. For an entry such as "12345 - Some
                // Express", split("-", 2) gives "12345 " and trim leaves "12345" as the train
                // number.
                trainEntry = (String) rtrain.getItemAtPosition(position);
                if (!trainEntry.contains("N/A!")) {
                    pb.setVisibility(View.VISIBLE);
                    String[] trainParts = trainEntry.split("-", 2);
                    train = trainParts[0].trim();
                    // A new list is needed because both tasks append to record, and rows from an
                    // earlier tap would otherwise be carried into the next schedule.
                    record = new ArrayList<>();
                    // The activity is passed as the context so the tasks can build dialogs on it.
                    ScheduleAsync sca = new ScheduleAsync(StationTrainDisplay.this);
                    sca.execute();
                }
            }
        });
        ntrain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Same handling as the other list, reading the tapped entry from this list
                // instead.
                trainEntry = (String) ntrain.getItemAtPosition(position);
                if (!trainEntry.contains("N/A!")) {
                    pb.setVisibility(View.VISIBLE);
                    String[] trainParts = trainEntry.split("-", 2);
                    train = trainParts[0].trim();
                    record = new ArrayList<>();
                    ScheduleAsync sca = new ScheduleAsync(StationTrainDisplay.this);
                    sca.execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //handles selection of the options menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; the disclaimer item shows its dialog and
        // then falls through to the superclass call.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.menu_eula) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Disclaimer");
            alertDialog.setMessage("The information contained in this application is for general information purposes only. While we endeavour to keep the information up to date and correct, we make no representations or warranties of any kind, express or implied, about the completeness, accuracy, reliability, suitability or availability with respect to the application or the information for any purpose.\n \nAny reliance you place on such information is therefore strictly at your own risk.In no event will we be liable for any loss or damage including without limitation, indirect or consequential loss or damage, or any loss or damage whatsoever arising with the use of this application.\n \nEvery effort is made to keep the application up and running smoothly. However, we take no responsibility for, and will not be liable for, the application being temporarily unavailable due to technical issues beyond our control");
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
    //fallback task that fetches the schedule from another source

    class FallbackScheduleAsync extends AsyncTask<Void, Void, String> {
        /**
         * Used only to build the failure dialogs, which need an activity context.
         */
        private Context context;

        protected FallbackScheduleAsync(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The body is returned only for an HTTP 200 response; any other status or any exception
         * returns an empty string, which parses to a page without tables and so ends in the
         * failure dialog.
         */
        @Override
        protected String doInBackground(Void... params) {
            // total result
            String resultString = "";
            // to keep the string of response
            StringBuilder builder = new StringBuilder();
            // create a new DefaultHttpClient
            HttpClient client = new DefaultHttpClient();
            try {
                String url = "http://runningstatus" + ".in/status/" + train + "-today";
                HttpGet httpget = new HttpGet(url);
                // Execute HTTP Get Request
                HttpResponse response = client.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so a newline is appended to keep the
                        // page's line structure; the reader decodes with the platform default
                        // charset.
                        builder.append(line + "\n");
                    }
                    reader.close();
                    resultString = builder.toString();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // done
            return resultString;
        }

        @Override
        protected void onPostExecute(String result) {
            Document doc = Jsoup.parse(result);
            try {
                // A failed request leaves a page without a table, which throws here like a row of
                // under four cells.
                Elements rows = doc.select("table").get(0).select("tr");

                // Row 0 is skipped as the header. Cells 0, 2 and 3 are used, and the first space
                // in cell 0 becomes a newline, so "Some Central" is stored as "Some\nCentral".
                for (int i = 1; i < rows.size(); i++) {
                    Elements status = rows.get(i).getElementsByTag("td");
                    StringBuilder e = new StringBuilder(status.get(0).text());
                    if (e.toString().contains(" ")) {
                        String[] temp1 = e.toString().split(" ", 2);
                        e = new StringBuilder(temp1[0] + "\n" + temp1[1]);
                    }
                    record.add(e.toString());
                    record.add(status.get(2).text());
                    record.add(status.get(3).text());
                    // The row whose cell 3 reads "destination" (any case) is stored before the
                    // loop stops, so it stays the last row in record.
                    if (status.get(3).text().equalsIgnoreCase("destination"))
                        break;
                }
                // Index 2 is cell 3 of the first row and index 6 is cell 3 of the second row;
                // equal values end with the failure dialog, and fewer than two stored rows throw
                // and reach the catch below.
                if (record.get(2).equals(record.get(6))) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sorry");
                    alertDialog.setMessage("Your request can't be processed right now!");
                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    pb.setVisibility(View.GONE);
                    return;

                }
            } catch (IndexOutOfBoundsException e) {
                // Same dialog as the branch above; the progress bar is hidden and Schedule is not
                // opened.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("Your request can't be processed right now!");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                pb.setVisibility(View.GONE);
                return;

            }
            Intent s = new Intent(getApplicationContext(), Schedule.class);
            s.putStringArrayListExtra("sched", record);
            // This page yields no running days, so an empty "Days" extra is sent.
            s.putExtra("Days", "");
            s.putExtra("train", trainEntry);
            // The label must read like "AAA - Name One to BBB - Name Two", with the first "to"
            // being the separator and a hyphen on each side. The first half splits into "AAA " and
            // " Name One", which become "Name One( AAA )" after the hyphens are removed and the
            // result is trimmed.
            String[] tempp = station.getText().toString().trim().split("to", 2);
            String[] temp = tempp[0].trim().split("-", 2);
            stationfrom = (temp[1] + "( " + temp[0] + ")").replace("-", "").trim();
            s.putExtra("from", stationfrom);
            // Any further "to" is removed from the second half before splitting, so " BBB - Name
            // Two" becomes "Name Two( BBB )" by the same steps.
            temp = tempp[1].replace("to", "").trim().split("-", 2);
            stationto = (temp[1] + "( " + temp[0] + ")").replace("-", "").trim();
            pb.setVisibility(View.GONE);
            s.putExtra("to", stationto);
            startActivity(s);
        }

    }

    //an async task for fetching info of the desired train
    class ScheduleAsync extends AsyncTask<Void, Void, String> {
        /**
         * Kept so it can be handed to FallbackScheduleAsync when parsing fails.
         */
        private Context context;

        ScheduleAsync(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Same download steps as the fallback task but against the route URL; a non-200 status or
         * an exception likewise yields an empty string, which sends control to the fallback.
         */
        @Override
        protected String doInBackground(Void... params) {
            // total result
            String resultString = "";
            // to keep the string of response
            StringBuilder builder = new StringBuilder();
            // create a new DefaultHttpClient
            HttpClient client = new DefaultHttpClient();
            try {
                String url = "http://erail.in/" + train + "/route";
                HttpGet httpget = new HttpGet(url);
                // Execute HTTP Get Request
                HttpResponse response = client.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    reader.close();
                    resultString = builder.toString();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // done
            return resultString;
        }

        //parses the route page and opens the schedule, falling back to FallbackScheduleAsync on failure
        @Override
        protected void onPostExecute(String result) {
            Document doc = Jsoup.parse(result);
            String tempdays;
            Elements rows;
            try {
                // The first cell of table 1's first row supplies the running days. Table 0
                // supplies the route, skipping its header row. Jsoup's Elements is a list, so a
                // missing table, row or cell throws IndexOutOfBoundsException.
                tempdays = doc.select("table").get(1).select("tr").get(0).getElementsByTag("td").get(0).text();
                rows = doc.select("table").get(0).select("tr");

                for (int i = 1; i < rows.size(); i++) {
                    Elements status = rows.get(i).getElementsByTag("td");
                    // Cells 1 and 2 are joined as "X (Y )", and cells 5 and 6 fill the other two
                    // slots of the triple.
                    record.add(status.get(1).text() + " (" + status.get(2).text() + " )");
                    record.add(status.get(5).text());
                    record.add(status.get(6).text());
                }
            } catch (IndexOutOfBoundsException e) {
                // Rows parsed before the failing one may already be in record, so it is cleared
                // before the fallback appends its own rows. The return stops this task from also
                // opening Schedule.
                record = new ArrayList<>();
                FallbackScheduleAsync sca = new FallbackScheduleAsync(context);
                sca.execute();
                return;
            }
            Intent s = new Intent(getApplicationContext(),
                    Schedule.class);
            s.putStringArrayListExtra("sched", record);
            s.putExtra("Days", tempdays);
            s.putExtra("train", trainEntry);
            // From/to extras are built exactly as in the fallback task, so the station label must
            // follow the same "code - name to code - name" form.
            String[] tempp = station.getText().toString().trim().split("to", 2);
            String[] temp = tempp[0].trim().split("-", 2);
            stationfrom = (temp[1] + "( " + temp[0] + ")").replace("-", "").trim();
            s.putExtra("from", stationfrom);
            temp = tempp[1].replace("to", "").trim().split("-", 2);
            stationto = (temp[1] + "( " + temp[0] + ")").replace("-", "").trim();
            pb.setVisibility(View.GONE);
            s.putExtra("to", stationto);
            startActivity(s);
        }

    }

}
