/*
 * Lets the user pick two stations, a class and a travel date, fetches a train listing page for
 * that route in the background and hands rows parsed from it to StationTrainDisplay. onCreate
 * fills the date spinner and the station autocompletes; onClick copies the selections into fields,
 * resets the result lists and starts StationAsync. Its doInBackground reads those fields, rewrites
 * to and from into lowercase hyphenated names for the request path, and returns the page text or a
 * marker. onPostExecute parses the page's second HTML table into the lists, then starts the
 * display activity or shows an alert.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StationTrain extends Activity {

	private Spinner classSpinner, dateSpinner;
	/**
	 * to and from hold the raw autocomplete text until doInBackground replaces them with path
	 * names; date keeps the spinner text as shown; nheading stays null unless the fallback branch
	 * in onPostExecute reads a heading.
	 */
	private String to, from, travelClass, date, nheading;
	private ListView trainList;
	private AutoCompleteTextView stationto, stationfrom;
	private ProgressBar pb;
	/**
	 * trains collects rows read from index 1 in steps of three; ntrains collects the rows after a
	 * heading, read only when that first pass hits a short row.
	 */
	private ArrayList<String> ntrains, trains;
	
	// The method that will create the activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_status);
		
		//initialise and show Admob
		AdView mAdView = (AdView) findViewById(R.id.adViewStationStatus);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		// design the layout
		classSpinner = (Spinner) findViewById(R.id.spinner1);
		trainList = (ListView) findViewById(R.id.trains);
		dateSpinner = (Spinner) findViewById(R.id.spinner2);
		stationto = (AutoCompleteTextView) findViewById(R.id.stationTo);
		stationfrom = (AutoCompleteTextView) findViewById(R.id.stationFrom);
		pb = (ProgressBar) findViewById(R.id.progressBar1);

		// fill the date spinner with today and the following days
		final Calendar c = Calendar.getInstance();
		// Gives a two-digit day, a short month name and a two-digit year joined by hyphens, which
		// doInBackground later splits on "-" to build the return date.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
		String today = df.format(c.getTime());
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				android.R.id.text1);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	

		spinnerAdapter.add(today);
		// Counting d from 2 to 59 adds 58 days after today, so the spinner offers 59 consecutive
		// dates; c is advanced in place on each pass.
		for (int d = 2; d < 60; d++) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			StringBuilder temp = new StringBuilder(df.format(c.getTime()));
			spinnerAdapter.add(temp.toString());
		}
		dateSpinner.setAdapter(spinnerAdapter);
		spinnerAdapter.notifyDataSetChanged();
		
		// Each entry is expected to hold a code, a hyphen, then the station name, because
		// doInBackground takes the text after the first hyphen and rejects entries without one.
		String[] station = getResources().getStringArray(R.array.stations);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, station);
		stationto.setAdapter(adapter1);
		stationto.setThreshold(0);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, station);
		stationfrom.setAdapter(adapter2);
		stationfrom.setThreshold(0);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The settings item is consumed here without any action; the disclaimer item shows its
		// dialog and then falls through to the superclass call.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.menu_eula) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Disclaimer");
			alertDialog.setMessage("The information contained in this application is for general information purposes "
					+ "only. While we endeavour to keep the information up to date and correct, we make no "
					+ "representations or warranties of any kind, express or implied, about the completeness, "
					+ "accuracy, reliability, suitability or availability with respect to the application or "
					+ "the information for any purpose." 
					+ "\n \n"
					+ "Any reliance you place on such information is therefore strictly at your own risk."
					+ "In no event will we be liable for any loss or damage including without limitation, "
					+ "indirect or consequential loss or damage, or any loss or damage whatsoever arising "
					+ "with the use of this application."
					+ "\n \n"
					+ "Every effort is made to keep the application up and running smoothly. However, we take "
					+ "no responsibility for, and will not be liable for, the application being temporarily "
					+ "unavailable due to technical issues beyond our control");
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
	
	// The method that would be called on clicking the Button
	public void onClick(View v) {

		// With no connected active network, the task is never started and only an alert is shown.
		if (isNetworkAvailable()) {

			// Hide the keyboard after clicking the button
			InputMethodManager imm = (InputMethodManager) 
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					0);

			// The selections are copied into fields because StationAsync reads them from its
			// background thread instead of taking parameters.
			to = stationto.getText().toString().trim();
			from = stationfrom.getText().toString().trim();
			travelClass = classSpinner.getSelectedItem().toString().trim();
			date = dateSpinner.getSelectedItem().toString().trim();
			// The lists and the heading are made fresh on each click so results from an earlier
			// search do not carry over.
			trains = new ArrayList<String>();
			ntrains = new ArrayList<String>();
			nheading = null;

			// A new task instance is made on each click, since an AsyncTask can be executed only
			// once.
			StationAsync sa = new StationAsync(this);
			sa.execute();

		} else {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Sorry");
			alertDialog.setMessage("Internet Connection Not Available!");
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}

	}

	// The method to check regarding the network availability
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so the null check
		// has to come first.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Runs the request off the UI thread; the background step returns only a string, and the
	 * parsed rows land in the outer activity's lists on the UI thread.
	 */
	class StationAsync extends AsyncTask<Void, Void, String> {

		private Context context;

		public StationAsync(Context context) {

			this.context = context;
		}

		@Override
		protected void onPreExecute() {

			// show asynchronously the ProgressBar
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// "1" is the marker that onPostExecute treats as an unusable station entry.
			String resultString = "1";
		    try {
				// Splitting with limit 2 keeps any hyphens inside the name, e.g. "AB - New Town"
				// becomes "new-town". With no hyphen, temp3[1] throws and the marker is returned.
				String[] temp3 = to.split("-", 2);
				to = temp3[1].trim().replace(" ", "-").toLowerCase();
				String[] temp2 = from.split("-", 2);
				from = temp2[1].trim().replace(" ", "-").toLowerCase();
			} catch (Exception e) {
				return resultString;
			}
			// From here on, a failure or a status other than 200 leaves the result empty, and
			// onPostExecute reports that as no trains, since empty text has no second table.
			resultString = "";
			String[] returndatetemp = date.split("-");
			// The return day is the chosen day plus one, with 10 subtracted once it passes 26: day
			// 05 gives "6", and day 27 gives 28, then "18". The leading zero is lost, and the day,
			// month text and year text are joined without separators.
			int temp = Integer.parseInt(returndatetemp[0]) + 1;
			String returndatet;
			if (temp > 26) {
				returndatet = String.valueOf(temp - 10);
			} else {
				returndatet = String.valueOf(temp);
			}
			String returndate = returndatet + returndatetemp[1] + returndatetemp[2];
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			try {
				// The path is built from the rewritten from and to names; the class and the
				// unchanged spinner date go in the query. The JSON body carries three fixed filter
				// fields and is sent as a POST.
				String url = "http://erail.in/" + from + "-to-" + to
						+ "?&sclass="+travelClass+"&quota=GN&rundate="+date+"&returndate="+returndate;
				JSONObject requestBody = new JSONObject();
				requestBody.put("cancelType", "EC");
				requestBody.put("excpDateType", "TD");
				requestBody.put("excpType", "EC");
				HttpPost httppost = new HttpPost(url);
				StringEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
				entity.setContentType("application/json");
				httppost.setEntity(entity);
				HttpResponse response = client.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
			    int statusCode = statusLine.getStatusCode();
			    if(statusCode == 200){
			        HttpEntity entityResponse = response.getEntity();
			        InputStream content = entityResponse.getContent();
			        BufferedReader reader = new BufferedReader(
			                new InputStreamReader(content));
			        String line;
			        // readLine strips line ends, so each line gets a newline added back before the
			        // whole body becomes the result.
			        while ((line = reader.readLine()) != null) {
			        	builder.append(line + "\n");
			        }
			        reader.close();
			        resultString = builder.toString();
			    }
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;

		}

		@Override
		protected void onPostExecute(String result) {

			// Only a result beginning with "1" takes the station alert branch at the end; an empty
			// result is parsed like any page.
			if (!result.startsWith("1")) {

				// Storage object define:
				Elements rows = new Elements();
				int i;
				try {
					// A body beginning with "Index" gets its own maintenance alert, and both
					// station fields are cleared before returning.
					if (result.startsWith("Index")) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);
						alertDialog.setTitle("Sorry");
						alertDialog.setMessage("Server is updating.\nPlease try after some time!");
						alertDialog.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
						pb.setVisibility(View.GONE);
						stationto.setText("");
						stationfrom.setText("");
						stationfrom.requestFocus();
						return;
					}
					Document doc = Jsoup.parse(result);
					// Only the second table on the page is read. get(1) throws
					// IndexOutOfBoundsException when fewer than two tables exist, which the catch
					// below reports as no trains. Row 0 is skipped by starting i at 1.
					rows = doc.select("table").get(1).select("tr");
					i = 1;
				} catch (IndexOutOfBoundsException e) {
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							context);
					alertDialog.setTitle("Sorry");
					alertDialog.setMessage("No Trains Available!");
					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
					pb.setVisibility(View.GONE);
					stationto.setText("");
					stationfrom.setText("");
					stationfrom.requestFocus();
					return;
				}

				// Each train comes from one row's td cells 7 to 12, formatted as "td7 - td8", then
				// on a new line "td9 td11", four spaces and "td10 td12"; the loop then jumps three
				// rows. A row with fewer than 13 td cells throws and moves to the catch.
				while (i < rows.size()) {
					try {
						Element status = rows.get(i)
								.getElementsByTag("td").get(7);
						Element check1 = rows.get(i)
								.getElementsByTag("td").get(9);
						Element check2 = rows.get(i)
								.getElementsByTag("td").get(10);
						StringBuilder temp1 = new StringBuilder(status.text()
								+ " - "
								+ rows.get(i).getElementsByTag("td")
										.get(8).text() + "\n" + check1.text()
								+ " "
								+ rows.get(i).getElementsByTag("td")
										.get(11).text() + "    "
								+ check2.text() + " "
								+ rows.get(i).getElementsByTag("td")
										.get(12).text());
						trains.add(temp1.toString());
						i += 3;
					} catch (IndexOutOfBoundsException e) {
						
						// If the very first row is short, row 4 is probed for cells 7 and 9. When
						// present, i moves to 2, so the heading is read from row 3 and the second
						// list starts at row 4; otherwise no trains is reported and the list view
						// is hidden.
						if (i == 1) {
							try {
								rows.get(i + 3).getElementsByTag("td").get(7);
								rows.get(i + 3).getElementsByTag("td").get(9);
								i++;
							} catch (IndexOutOfBoundsException e1) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(
										context);
								alertDialog.setTitle("Sorry");
								alertDialog.setMessage("No Trains Available!");
								alertDialog.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
								alertDialog.show();
								pb.setVisibility(View.GONE);
								stationto.setText("");
								trainList.setVisibility(View.GONE);
								stationfrom.setText("");
								return;
							}
						}
						// The fallback reads a heading from the first th of the row after the
						// failing one (empty if absent). It then collects every third row,
						// starting two rows after the failure, into ntrains with the same format,
						// stopping at the first short row.
						try {
							try {
								nheading = rows.get(i + 1)
										.getElementsByTag("th").get(0).text();
							} catch (Exception e1) {
								nheading = "";
							}
							for (int j = i + 2; j < rows.size(); j += 3) {
								Element status = rows.get(j)
										.getElementsByTag("td").get(7);
								Element check1 = rows.get(j)
										.getElementsByTag("td").get(9);
								Element check2 = rows.get(j)
										.getElementsByTag("td").get(10);
								StringBuilder temp = new StringBuilder(status
										.text()
										+ " - "
										+ rows.get(j).getElementsByTag("td")
												.get(8).text()
										+ "\n"
										+ check1.text()
										+ " "
										+ rows.get(j).getElementsByTag("td")
												.get(11).text() + "    "
										+ check2.text() + " "
										+ rows.get(j).getElementsByTag("td")
												.get(12).text());
								ntrains.add(temp.toString());
							}
						} catch (IndexOutOfBoundsException e1) {
							break;
						}
						// Either way the outer loop ends after the fallback, so later rows are
						// never added to the first list.
						break;
					}
				}

				Intent acttrain = new Intent(getApplicationContext(),
						StationTrainDisplay.class);
				// Empty lists are sent as a single "N/A!" entry, so the display activity always
				// receives at least one item per list.
				if (trains.size() == 0) {
					trains.add("N/A!");
				}
				acttrain.putStringArrayListExtra("rtrains", trains);
				if (ntrains.size() == 0) {
					ntrains.add("N/A!");
				}
				acttrain.putStringArrayListExtra("ntrains", ntrains);
				// The title uses the text still shown in the views, not the rewritten path names
				// now held in to and from.
				acttrain.putExtra("station", stationfrom.getText().toString()
						.trim() + " to " + stationto.getText().toString().trim());
				// the heading is only set when a second section was found
				acttrain.putExtra("nheading", nheading == null ? "" : nheading.trim());
				pb.setVisibility(View.GONE);
				startActivity(acttrain);

			} else {

				// Reached only through the "1" marker from a station entry without a hyphen; both
				// fields are cleared so that a listed station must be picked again.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog.setTitle("Alert");
				alertDialog.setMessage("Please choose from the given list of stations!");
				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
				pb.setVisibility(View.GONE);
				stationto.setText("");
				stationfrom.setText("");
			}
		}
	}
}
