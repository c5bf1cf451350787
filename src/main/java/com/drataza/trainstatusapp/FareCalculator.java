/*
 * Looks up a train, loads its list of stops, lets the user pick two of them, then downloads and
 * draws the fare table for that pair. Pressing the search button runs AsyncSearchTrain for train
 * suggestions. Tapping a suggestion, or a train saved earlier, runs FareSync, which falls back to
 * FallbackFareSync if its page has no usable table. Either task fills the shared record list
 * behind the two station fields and reveals the station form. The fare button takes the codes out
 * of the two station texts and runs FareGet, which draws the grid. When started with intent
 * extras, the search step is skipped and the station list comes from the caller.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FareCalculator extends Activity {
    private EditText trainInput;
    private ImageView imageView;
    private ListView listView;
    private TextView resultView;
    private Button searchButton, fareButton;
    private ProgressBar pb;
    /**
     * Both fields show entries of the form "name ( code )". The fare lookup reads the station code
     * from the text after "(", so free text without it cannot be used.
     */
    private AutoCompleteTextView stationto, stationfrom;
    /**
     * Each value is joined into a request URL through its toString. trainText holds the typed or
     * passed train text, trainCode holds the number part, and the two station codes are set only
     * by the fare button.
     */
    private StringBuilder trainText, trainCode, stationToCode, stationFromCode;
    /**
     * Shared list. While stations are loading it backs the station dropdown adapters. FareGet
     * later replaces it with the fare cells, but the adapters keep the list they were built with.
     */
    private ArrayList<String> record;
    /**
     * Loaded from the "trainstored" preferences in onCreate. The list shows one item for each
     * saved train.
     */
    private ArrayList<String> trainstoredfare = new ArrayList<String>();
    /**
     * Stays 0 until a saved train is tapped.
     */
    private int fromStored;

    /**
     * Wires up the views and the ad, then fills the list with saved trains. If extras are present,
     * it jumps straight to the station form using the caller's station list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fare_calculator);
        this.imageView = (ImageView) findViewById(R.id.imageView1);
        this.trainInput = (EditText) findViewById(R.id.ftrain);
        this.searchButton = (Button) findViewById(R.id.fbutton);
        this.resultView = (TextView) findViewById(R.id.textView1);
        this.fareButton = (Button) findViewById(R.id.fcbutton);
        this.listView = (ListView) findViewById(R.id.flist);
        this.pb = (ProgressBar) findViewById(R.id.fpb);
        this.stationto = (AutoCompleteTextView) findViewById(R.id.stationTo);
        this.stationfrom = (AutoCompleteTextView) findViewById(R.id.stationFrom);
        //Ads
        AdView mAdView = (AdView) findViewById(R.id.adViewFare);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Each saved train uses its display text as both key and value, so getAll yields one entry
        // per distinct train. The list follows the map's iteration order, not the order in which
        // trains were saved.
        SharedPreferences prefs = getSharedPreferences("trainstored", MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            trainstoredfare.add(entry.getValue().toString());
        }
        // getView is overridden only to force black item text. The adapter in clearData uses
        // white.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_list_item_1, trainstoredfare) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view
                        .findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);
                return view;
            }
        };
        // The list starts visible so saved trains can be tapped straight away.
        this.listView.setVisibility(View.VISIBLE);
        this.listView.setAdapter(arrayAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                trainInput.setText((String) listView.getItemAtPosition(position));
                // A fresh list is made before the task and the adapters below, so all three share
                // this one instance.
                record = new ArrayList<String>();
                // fromStored 1 marks a lookup started from the stored list. FallbackFareSync uses it
                // to decide whether resultView and imageView become visible again on failure.
                fromStored = 1;
                // Splits on the first "-" only, so hyphens inside the train name stay in t[1].
                // trainCode becomes the trimmed number part, for example "12345 - A-B" gives
                // "12345".
                String t[] = listView.getItemAtPosition(position).toString().split("-", 2);
                trainCode = new StringBuilder(t[0].trim());
                // The list is hidden and the progress bar shown. The route tasks hide the bar
                // again when they finish.
                listView.setVisibility(View.GONE);
                resultView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.VISIBLE);
                // onPostExecute runs on the UI thread only after this handler returns, so the
                // adapters set below are in place before record is filled.
                FareSync fs = new FareSync();
                fs.execute();
                // These adapters wrap the list instance created just above, which FareSync appends
                // to, and FallbackFareSync empties. FareGet assigns a new list to record, and an
                // adapter keeps whichever instance existed when it was built.
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(FareCalculator.this, android.R.layout.simple_list_item_1, record);
                FareCalculator.this.stationto.setAdapter(adapter);
                // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear
                // after one typed character.
                FareCalculator.this.stationto.setThreshold(0);
                ArrayAdapter<String> adapter1 =
                        new ArrayAdapter<String>(FareCalculator.this, android.R.layout.simple_list_item_1, record);
                FareCalculator.this.stationfrom.setAdapter(adapter1);
                FareCalculator.this.stationfrom.setThreshold(0);
            }
        });
        Intent i = getIntent();
        // getting attached intent data
        Bundle extras = i.getExtras();
        // Without extras, the activity waits for a search or a tap on a saved train.
        if (extras != null) {
            // The fare button later splits each chosen entry on "(", so the caller's entries must
            // keep the "name ( code )" form to be usable.
            this.record = i.getStringArrayListExtra("StationList");
            this.trainText = new StringBuilder(i.getExtras().getString("Train"));
            this.listView.setVisibility(View.GONE);
            this.resultView.setVisibility(View.INVISIBLE);
            this.imageView.setVisibility(View.INVISIBLE);
            this.trainInput.setText(this.trainText);
            // The train number is the first five characters of the trimmed text, for example
            // "12345 Some Express" gives "12345".
            this.trainCode = new StringBuilder(this.trainText.toString().trim().substring(0, 5));
            // Removing the key listener makes the train field read-only, because the caller has
            // fixed the train.
            this.trainInput.setKeyListener(null);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.record);
            this.stationto.setAdapter(adapter);
            this.stationto.setThreshold(0);
            this.stationto.setText(stationToCode);
            ArrayAdapter<String> adapter1 =
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.record);
            this.stationfrom.setAdapter(adapter1);
            this.stationfrom.setThreshold(0);
            this.stationfrom.setText(stationFromCode);
            // Leaves the screen in the same state a successful route load leaves it: search
            // hidden, station fields and fare button shown.
            this.searchButton.setVisibility(View.GONE);
            this.pb.setVisibility(View.GONE);
            this.stationto.setVisibility(View.VISIBLE);
            this.stationfrom.setVisibility(View.VISIBLE);
            this.fareButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * One handler serves both buttons and tells them apart by view id. Both paths first hide the
     * list, image and result view and give record a new empty list. On the fare path the station
     * adapters still hold the earlier list, so their dropdowns keep showing stations.
     */
    public void onClick(View v) {
        this.listView.setVisibility(View.INVISIBLE);
        this.imageView.setVisibility(View.INVISIBLE);
        this.resultView.setVisibility(View.INVISIBLE);
        this.record = new ArrayList<String>();
        if (v.getId() == R.id.fbutton) {
            // The raw input is kept here. AsyncSearchTrain rewrites it in place before building
            // its query.
            this.trainText = new StringBuilder(this.trainInput.getText().toString());
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            AsyncSearchTrain at = new AsyncSearchTrain(this);
            at.execute();
            // These adapters wrap the new empty record. A tap on a suggestion starts FareSync,
            // which appends to this same list, so the stations show up in both dropdowns.
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.record);
            this.stationto.setAdapter(adapter);
            this.stationto.setThreshold(0);
            ArrayAdapter<String> adapter1 =
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.record);
            this.stationfrom.setAdapter(adapter1);
            this.stationfrom.setThreshold(0);
        }
        if (v.getId() == R.id.fcbutton) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            try {
                // The text is split on "(", the second piece is taken, and brackets and spaces are
                // stripped. For example "Some Station ( ABC )" gives ["Some Station ", " ABC )"]
                // and then "ABC". Text with no "(" yields a one-element array, so [1] throws and
                // the catch below shows the station error.
                this.stationToCode = new StringBuilder(this.stationto.getText().toString().trim().split(Pattern.quote("("))[1].replace("(", "").replace(")", "").trim());
                this.stationFromCode = new StringBuilder(this.stationfrom.getText().toString().trim().split(Pattern.quote("("))[1].replace("(", "").replace(")", "").trim());

                // FareGet reads trainCode and both station codes from the fields in the
                // background, so they must be set before execute.
                FareGet fg = new FareGet(this);
                fg.execute();
            } catch (Exception e1) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        this);
                alertDialog.setTitle("Station Error");
                alertDialog.setMessage("Please select the correct station from the list.");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so only the default menu behaviour applies.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id== R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wipes every saved train. commit writes synchronously before the list is rebuilt.
     */
    public void clearData(View v){
        SharedPreferences pref=getSharedPreferences("trainstored",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.clear();
        editor.commit();
        // A new empty list is built rather than clearing the old one, which the adapter from
        // onCreate still holds. Setting the new adapter is what empties the screen.
        trainstoredfare = new ArrayList<String>();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_list_item_1, trainstoredfare
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text =(TextView) view
                        .findViewById(android.R.id.text1);
                text.setTextColor(Color.WHITE);
                return view;
            }
        };
        this.listView.setAdapter(arrayAdapter);

    }

    /**
     * Loads the route for the train in trainCode and fills record with "name ( code )" entries. It
     * falls back to FallbackFareSync when the page has no usable table.
     */
    class FareSync extends AsyncTask<Void, Void, String> {
        /**
         * Filled in by the calling click handler: the progress bar is already visible when this
         * task starts.
         */
        private String tempp[];

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // A non-200 reply leaves this empty. onPostExecute then parses an empty document,
            // finds no table, and falls through to FallbackFareSync.
            String resultString = "";
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            try {
                String url = "http://erail.in/" + trainCode + "/route";
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = client.execute(httpget);
                org.apache.http.StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    // InputStreamReader without a charset decodes with the platform default.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined back with "\n", because readLine strips line endings.
                        builder.append(line + "\n");
                    }
                    reader.close();
                    resultString = builder.toString();
                }
            } catch (Exception e) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        FareCalculator.this);
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("Your Request can't be processed right now.");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // doInBackground runs off the UI thread, where no dialog can be shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        alertDialog.show();
                    }
                });
                // A single space marks a failed request. It differs from the empty string a
                // non-200 reply gives, so onPostExecute can skip parsing.
                resultString = " ";
            }
            return resultString;
        }

        protected void onPostExecute(String result) {
            // On the failure marker nothing more is done here, since the dialog has already been
            // queued.
            if (!result.equals(" ")) {
                Document document = Jsoup.parse(result);
                try {
                    // Row 0 of the first table is a header, so the loop starts at 1.
                    Elements rows = document.select("table").get(0).select("tr");
                    for (int i = 1; i < rows.size(); i++) {
                        Elements status = rows.get(i).getElementsByTag("td");
                        // Cell 1 is taken as the station name and cell 2 as its code. For example
                        // "Some Station" and "ABC" become "Some Station ( ABC )", which the fare
                        // button later cuts back to "ABC".
                        FareCalculator.this.record.add(status.get(1).text() + " ( " +
                                status.get(2).text() + " )");
                    }
                } catch (IndexOutOfBoundsException e) {
                    // route page had no usable table; fall back to the second source
                    FallbackFareSync fsa = new FallbackFareSync();
                    // Returning here keeps the station fields hidden and the progress bar shown
                    // until FallbackFareSync finishes.
                    fsa.execute();
                    return;
                }
                // Reached only when every row parsed. The search button is swapped for the station
                // form.
                FareCalculator.this.searchButton.setVisibility(View.GONE);
                FareCalculator.this.pb.setVisibility(View.GONE);
                FareCalculator.this.stationto.setVisibility(View.VISIBLE);
                FareCalculator.this.stationfrom.setVisibility(View.VISIBLE);
                FareCalculator.this.fareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Second route source with a different table layout. It replaces whatever FareSync collected
     * and shows an error and returns to the list when the data looks unusable.
     */
    class FallbackFareSync extends AsyncTask<Void, Void, String> {
        private String tempp[];

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultString = "";
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            try {
                // The page path is built from the train number followed by "-today".
                String url = "http://runningstatus.in/status/" + trainCode + "-today";
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = client.execute(httpget);
                org.apache.http.StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    reader.close();
                    resultString = builder.toString();
                }
            } catch (Exception e) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        FareCalculator.this);
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("Your Request can't be processed right now.");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                runOnUiThread(new Runnable() {
                    public void run() {
                        alertDialog.show();
                    }
                });
                resultString = " ";
            }
            return resultString;
        }

        protected void onPostExecute(String result) {
            // atemp takes cell 3 of the first data row and btemp cell 2 of the second. They stay
            // empty if those rows are not reached.
            String atemp = "";
            String btemp = "";
            if (!result.equals(" ")) {
                Document doc = Jsoup.parse(result);
                // Empties the list the station adapters show, dropping any rows FareSync added
                // before its table ran short.
                FareCalculator.this.record.clear();
                try {
                    // A page without a table, a cell 0 without "(" or a row of under four cells
                    // throws, and the catch below shows the error.
                    Elements rows = doc.select("table").get(0).select("tr");
                    for (int i = 1; i < rows.size(); i++) {
                        Elements status = rows.get(i).getElementsByTag("td");
                        // Cell 0 holds name and code together. For example "Some Station (ABC)"
                        // splits into ["Some Station ", "ABC)"], giving "Some Station  ( ABC)".
                        // The fare button strips the ")" and gets "ABC".
                        this.tempp = status.get(0).text().split(Pattern.quote("("));
                        FareCalculator.this.record.add(this.tempp[0] + " ( " + this.tempp[1]);
                        if (i == 2) btemp = status.get(2).text();
                        if (i == 1) atemp = status.get(3).text();
                        // The row whose fourth cell reads "destination" in any case is still
                        // added, and rows after it are not.
                        if (status.get(3).text().equalsIgnoreCase("destination")) break;
                    }
                    // Equal values are treated as unusable data. The screen goes back to the train
                    // list, and resultView and imageView are restored only on the stored-list path
                    // (fromStored == 1).
                    if (atemp.equals(btemp)) {
                        FareCalculator.this.pb.setVisibility(View.GONE);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                FareCalculator.this);
                        alertDialog.setTitle("Sorry");
                        alertDialog.setMessage("Your request can't be processed right now!");
                        alertDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        // Clearing the train text and showing the list again puts the screen back
                        // at train selection.
                        FareCalculator.this.trainInput.setText("");
                        if (FareCalculator.this.fromStored == 1) {
                            resultView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.VISIBLE);
                        }
                        FareCalculator.this.listView.setVisibility(View.VISIBLE);
                        return;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Same recovery as the equal-values case: bar hidden, train text cleared, list
                    // shown.
                    FareCalculator.this.pb.setVisibility(View.GONE);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            FareCalculator.this);
                    alertDialog.setTitle("Sorry");
                    alertDialog.setMessage("Your request can't be processed right now!");
                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    FareCalculator.this.trainInput.setText("");
                    FareCalculator.this.listView.setVisibility(View.VISIBLE);
                    if (FareCalculator.this.fromStored == 1) {
                        imageView.setVisibility(View.VISIBLE);
                        resultView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Reached only when parsing succeeded and the two sampled values differ. It
                // reveals the station form.
                FareCalculator.this.searchButton.setVisibility(View.GONE);
                FareCalculator.this.pb.setVisibility(View.GONE);
                FareCalculator.this.stationto.setVisibility(View.VISIBLE);
                FareCalculator.this.stationfrom.setVisibility(View.VISIBLE);
                FareCalculator.this.fareButton.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Fetches train suggestions for the typed text. Each response line becomes a list item, and
     * tapping one saves it and starts the route load.
     */
    class AsyncSearchTrain extends AsyncTask<Void, Void, ArrayList<String>> {
        private Context context;

        public AsyncSearchTrain(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            FareCalculator.this.pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> resultString = new ArrayList<String>();
            HttpClient client = new DefaultHttpClient();

            // Multi-word input is rebuilt into the shared field as "+" plus each word, so "abc
            // express" becomes "+abc+express". A single word is left as typed.
            String temp[] = FareCalculator.this.trainText.toString().split(" ");
            if (temp.length > 1) {
                FareCalculator.this.trainText = new StringBuilder("");
                for (int i = 0; i < temp.length; i++)
                    FareCalculator.this.trainText = new StringBuilder(FareCalculator.this.trainText + "+" + temp[i]);
            }
            try {
                // Spaces are the only characters replaced. Everything else in the text goes into
                // the query as typed.
                String url = "http://runningstatus.in/trainsuggest.php?q=" + FareCalculator.this.trainText;
                HttpGet httppost = new HttpGet(url);
                HttpResponse response = client.execute(httppost);
                org.apache.http.StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every response line is one suggestion, taken without parsing.
                        resultString.add(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                // A failed request returns an empty list, the same as a reply with no lines, and
                // both lead to the "No Train Found" dialog.
                e.printStackTrace();
            }
            return resultString;
        }

        protected void onPostExecute(ArrayList<String> result) {
            // The list is shown and the bar hidden before the result checks. The empty case does
            // not return, so it goes on to install an empty adapter.
            FareCalculator.this.listView.setVisibility(View.VISIBLE);
            FareCalculator.this.pb.setVisibility(View.GONE);
            if (result.size() == 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        context);
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("No Train Found");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else if (result.get(0).contains("<br />")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        context);
                alertDialog.setTitle("Sorry");
                alertDialog.setMessage("The server is getting updated.\n Please try after some time.");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return;
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_list_item_1, result
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView) view
                            .findViewById(android.R.id.text1);
                    text.setTextColor(Color.BLACK);
                    return view;
                }
            };
            // This replaces the saved-trains adapter and listener. From now on taps go through the
            // listener below, which neither sets fromStored nor makes a new record.
            FareCalculator.this.listView.setAdapter(arrayAdapter);
            FareCalculator.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Same first-hyphen split as the saved-list handler, so "12345 - A-B" gives
                    // trainCode "12345".
                    String t[] = FareCalculator.this.listView.getItemAtPosition(position).toString().split("-", 2);
                    FareCalculator.this.trainCode = new StringBuilder(t[0].trim());
                    FareCalculator.this.listView.setVisibility(View.GONE);
                    resultView.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    SharedPreferences pref = getSharedPreferences("trainstored", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The item text is both key and value, so saving the same train twice keeps
                    // one entry. It shows up in the saved list the next time onCreate runs.
                    editor.putString((String) FareCalculator.this.listView.getItemAtPosition(position), (String) FareCalculator.this.listView.getItemAtPosition(position));
                    editor.commit();
                    FareCalculator.this.trainInput.setText((String) FareCalculator.this.listView.getItemAtPosition(position));
                    pb.setVisibility(View.VISIBLE);
                    // FareSync appends to the record created by the last search click, which the
                    // station adapters already wrap.
                    FareSync fs = new FareSync();
                    fs.execute();
                }
            });
        }
    }

    /**
     * Fetches the fare table for trainCode, stationFromCode and stationToCode and renders it into
     * content_table as a grid of i columns.
     */
    class FareGet extends AsyncTask<Void, Void, String> {
        private Context context;

        /**
         * The context is used for dialogs and for the views built in onPostExecute.
         */
        protected FareGet(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            FareCalculator.this.pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultString = "";
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            try {
                // The request asks for one adult and no other passengers. The codes are added
                // without encoding.
                String url = "http://erail.in/data.aspx?Action=GetTrainFare&train=" + FareCalculator.this.trainCode + "&from="
                        + FareCalculator.this.stationFromCode + "&to=" + FareCalculator.this.stationToCode + "&adult=1&child=0&sfemale=0&smale=0";
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = client.execute(httpget);
                org.apache.http.StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    reader.close();
                    resultString = builder.toString();
                }
            } catch (Exception e) {
                // A failure leaves the result empty, which then fails the table count check below.
                e.printStackTrace();
            }
            return resultString;
        }

        protected void onPostExecute(String result) {
            Document document = Jsoup.parse(result);
            // A failed or non-200 request leaves an empty result, with no fare table.
            if (document.select("table").size() < 2) {
                FareCalculator.this.pb.setVisibility(View.GONE);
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
                return;
            }
            // The fare data is read from the second table, and the first is skipped.
            Elements rows = document.select("table").get(1).select("tr");
            // A fresh list holds the fare cells. The station adapters keep the list they already
            // wrap.
            FareCalculator.this.record = new ArrayList<String>();
            Elements status = rows.get(0).getElementsByTag("th");

            // read up to five header cells; i ends as the column count
            int i = 0;
            // For example three header cells give i = 3, because get(3) throws and ends the loop.
            // With no header cells i stays 0, the row loop adds nothing, and no grid is drawn.
            while (i <= 4) {
                try {
                    FareCalculator.this.record.add(status.get(i).text());
                } catch (Exception e) {
                    break;
                }
                i++;
            }

            // Each data row adds its first i cells. With 3 columns and 4 data rows, record ends
            // with 3 + 12 = 15 entries, all in row order.
            for (int j = 1; j < rows.size(); j++) {
                Elements statuss = rows.get(j).getElementsByTag("td");
                for (int k = 0; k <= i - 1; k++) {
                    FareCalculator.this.record.add(statuss.get(k).text());
                }
            }
            FareCalculator.this.pb.setVisibility(View.GONE);

            TableLayout stk = (TableLayout) findViewById(R.id.content_table);
            // The old grid is removed so repeated lookups do not stack tables.
            stk.removeAllViews();
            //text box width is 0, so actual width of a box will be decided by the weight
            for (int j = 0; j < FareCalculator.this.record.size(); j = j + i) {
                TableRow tbrow = new TableRow(context);
                for (int z = 0; z <= (i - 1); z++) {
                    TextView t1v = new TextView(context);
                    t1v.setWidth(0);
                    // 35 sp is converted to pixels with the current display metrics, so the row
                    // height scales with the user's font size.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            35, getResources().getDisplayMetrics());
                    t1v.setHeight(px);
                    t1v.setTextColor((Color.parseColor("#ffffff")));
                    t1v.setText((record.get(j + z)).trim());
                    t1v.setGravity(Gravity.CENTER);
                    t1v.setBackgroundResource(R.drawable.status_cell_shape);
                    t1v.setTypeface(null, Typeface.BOLD);
                    // setTextSize with a bare float uses sp units.
                    t1v.setTextSize(12);
                    tbrow.addView(t1v);
                }
                stk.addView(tbrow);
            }
        }
    }
}
