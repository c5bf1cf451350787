/*
 * Drives a train lookup screen. The user picks a train from a list of earlier picks or from search
 * suggestions. If the "decision" extra in the launching intent contains "status", the screen then
 * loads that train's running status for one of three dates; otherwise it loads the train's route
 * schedule. Each lookup runs in an AsyncTask that downloads an HTML page, and its onPostExecute
 * scrapes table rows with Jsoup into the flat string list record, which is handed to QuickStatus,
 * FullStatus or Schedule as an intent extra. The click handlers must fill the shared fields and
 * reset record before starting a task, because the tasks read those fields rather than taking
 * parameters.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds all screen state in fields. The inner AsyncTask classes are non-static, so they read and
 * write these fields directly, and the view changes in their onPostExecute methods run on the UI
 * thread.
 */
public class MainStatus extends Activity {

	private EditText trainNumberInput;
	private Button searchButton;
	private Spinner dateSpinner;
	private Button fullStatusButton;
	private Button quickStatusButton;
	private ProgressBar progressBar;
	private TextView resultView;
	/**
	 * Date part of the status path. It holds "today", "yesterday", or the day two days back as
	 * eight digits in year, month, day order.
	 */
	private StringBuilder dateCode;
	/**
	 * Flat list of scraped cells: five strings per station row for status and three per row for
	 * schedules. It is replaced with a new list before each task, so rows from an earlier lookup
	 * are not carried over.
	 */
	private ArrayList<String> record;
	/**
	 * Selected text split at its first hyphen; only element 0, the part before the hyphen, goes
	 * into the status path.
	 */
	private String[] trainParts;
	/**
	 * Copied from the launching intent. If it contains "status", a pick shows the date and status
	 * controls; otherwise a pick loads the schedule at once.
	 */
	private StringBuilder decision;
	/**
	 * Full selected train text, passed to Schedule as the "train" extra.
	 */
	private StringBuilder trainText;
	/**
	 * Part of trainText before the first hyphen, used as the train segment of both schedule paths.
	 */
	private StringBuilder trainCode;
	/**
	 * Raw query from the input box; SearchAsync may rewrite it with plus signs before sending it.
	 */
	private StringBuilder searchText;
	private ListView listView;
	private ImageView imageView;
	/**
	 * Set to 1 when the last pick came from the stored list and to 0 when it came from search
	 * results. The schedule tasks read it to decide whether to show resultView and imageView again
	 * when they finish.
	 */
	private int fromStored = 0;
	private ArrayList<String> storedTrains = new ArrayList<String>();
	/**
	 * Shared by onCreate, which moves it back two days and then forward one day at a time, so
	 * afterwards it holds the current day. onClick replaces it with a fresh instance.
	 */
	private Calendar calendar = Calendar.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_status);

		trainNumberInput = (EditText) findViewById(R.id.trainno);
		searchButton = (Button) findViewById(R.id.searchView1);
		dateSpinner = (Spinner) findViewById(R.id.spinner1);
		quickStatusButton = (Button) findViewById(R.id.qs);
		fullStatusButton = (Button) findViewById(R.id.fs);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		resultView = (TextView) findViewById(R.id.textView1);
		imageView = (ImageView) findViewById(R.id.imageView1);
		AdView mAdView = (AdView)findViewById(R.id.adViewMainStatus);
		AdRequest adRequest = new AdRequest.Builder()
			.build();
		mAdView.loadAd(adRequest);

		Intent intent = getIntent();
		// Requires the launching intent to carry a "decision" string extra.
		decision = new StringBuilder(intent.getExtras().getString("decision"));
		listView = (ListView) findViewById(R.id.listView);
		listView.setVisibility(View.VISIBLE);

		SharedPreferences prefs = getSharedPreferences("trainstored",
				MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();
		// Each stored entry uses the train text as both key and value, so only the values are
		// listed. Their order is whatever getAll returns, because no sorting is done here.
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			storedTrains.add(entry.getValue().toString());
		}

		// The subclass only forces black text on each row that the base adapter builds.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_list_item_1,
				storedTrains) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view
						.findViewById(android.R.id.text1);
				text.setTextColor(Color.BLACK);
				return view;
			}
		};

		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Hides the soft keyboard using the window token of the currently focused view.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
				trainNumberInput.setText((String) listView
						.getItemAtPosition(position));

				resultView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				// Marks this pick as coming from the stored list, so a finished schedule task
				// restores resultView and imageView.
				fromStored =1;
				// Status mode locks the input by removing its key listener, then swaps the search
				// button for the date spinner and the two status buttons, whose clicks go through
				// onClick.
				if (decision.toString().contains("status")) {
					
					trainNumberInput.setKeyListener(null);
					searchButton.setVisibility(View.INVISIBLE);
					dateSpinner.setVisibility(View.VISIBLE);
					quickStatusButton.setVisibility(View.VISIBLE);
					fullStatusButton.setVisibility(View.VISIBLE);
					
				} else {
					// Schedule mode starts the download at once. Splitting "12345-SOME NAME" at
					// the first hyphen with limit 2 gives a trainCode of "12345", while trainText
					// keeps the full string.
					progressBar.setVisibility(View.VISIBLE);

					trainText = new StringBuilder(trainNumberInput.getText()
							.toString());
					String[] tdetail;
					tdetail = trainText.toString().split("-", 2);
					trainCode = new StringBuilder(tdetail[0]);
					record = new ArrayList<String>();

					ScheduleAsync sasy = new ScheduleAsync(
							MainStatus.this);
					sasy.execute();

				}

			}

		});

		
				
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        
        
        // Starting from now, the steps -2, +1 and +1 give the day before yesterday, yesterday and
        // today, added in that order at indexes 0, 1 and 2.
        calendar.add(Calendar.DATE, -2);
        String dateLabel = df.format(calendar.getTime());
        spinnerAdapter.add(dateLabel);
        
        calendar.add(Calendar.DATE, 1);
        dateLabel = df.format(calendar.getTime());
        // onClick matches these suffixes ("Yesterday", "Today") to choose the path form; the first
        // entry has no suffix and so falls to the digit form.
        dateLabel = dateLabel.concat(" (Yesterday) ");
        spinnerAdapter.add(dateLabel);

                
        calendar.add(Calendar.DATE, 1);
        dateLabel = df.format(calendar.getTime());
        dateLabel = dateLabel.concat(" (Today)");
        spinnerAdapter.add(dateLabel);
		
		
		dateSpinner.setAdapter(spinnerAdapter);
		spinnerAdapter.notifyDataSetChanged();
		// Index 2 preselects today.
		dateSpinner.setSelection(2);

	}

	// Handles the search button and the status buttons
	public void onClick(View v) {

		// This handler serves the search button and both status buttons. Without an active
		// connection nothing is started and only an alert is shown.
		if (isNetworkAvailable() == true) {

			// The search button sends the typed text to SearchAsync. Any other view id is treated
			// as a status request.
			if (v.getId() == R.id.searchView1) {

				searchText = new StringBuilder(trainNumberInput.getText()
						.toString());
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
				SearchAsync sas = new SearchAsync(MainStatus.this);
				sas.execute();

			} else {

				progressBar.setVisibility(View.VISIBLE);

				// Progress stays visible until StatusAsync finishes or shows an error.
				dateCode = new StringBuilder(dateSpinner.getSelectedItem()
						.toString());

				// Maps the spinner label to the path date. A label containing "Today" becomes
				// "today" and one containing "Yesterday" becomes "yesterday". The remaining entry
				// is rebuilt from a fresh calendar two days back.
				if (dateCode.toString().contains("Today")) {
					dateCode = new StringBuilder("today");
				} else if (dateCode.toString().contains("Yesterday")) {
					dateCode = new StringBuilder("yesterday");
				} else {

					calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -2);
                    // yyyy-MM-dd output with its hyphens removed leaves eight digits, which
                    // StatusAsync tells apart from the words because the digits contain no "t" or
                    // "y".
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    dateCode = new StringBuilder(df.format(calendar.getTime()));
					dateCode = new StringBuilder(dateCode.toString().replace(
							"-", ""));
				}

				StringBuilder trainEntry = new StringBuilder(trainNumberInput
						.getText().toString());
				trainParts = trainEntry.toString().split("-", 2);

				// A new list is needed because StatusAsync appends to record.
				record = new ArrayList<String>();

				// The clicked view goes along with the task so that onPostExecute can open
				// QuickStatus for the qs button and FullStatus for anything else.
				StatusAsync sta = new StatusAsync(MainStatus.this, v);
				sta.execute();

			}

		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MainStatus.this);

			// Setting Dialog Title
			alertDialog.setTitle("Sorry");

			// Setting Dialog Message
			alertDialog.setMessage("Internet Connection Not Available!");

			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			// Showing Alert Message
			alertDialog.show();

		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network counts as offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnected();
	}

	// Getting record for whole train and putting into intent
	class StatusAsync extends AsyncTask<Void, Void, String> {

		/**
		 * The context is used for alert dialogs; v is the clicked status button, read in
		 * onPostExecute.
		 */
		private Context context;
		private View v;

		StatusAsync(Context c, View v) {

			this.context = c;
			this.v = v;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty only if nothing fails. A non-200 reply is turned into an exception
			// below, so it ends with the single-space failure marker.
			String resultString = "";
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();

			try {

				StringBuilder url;

				// Tells the two date forms apart. "today" and "yesterday" contain "t" or "y",
				// giving a path ending such as status/12345-yesterday. The eight-digit form
				// contains neither letter and gets an extra "on" segment, as in status/12345-on-
				// followed by the digits.
				if (dateCode.toString().contains("t")
						|| dateCode.toString().contains("y")) {

					url = new StringBuilder("http://runningstatus.in" + "/"
							+ "status" + "/" + trainParts[0] + "-"
							+ dateCode.toString());

				} else {

					url = new StringBuilder("http://runningstatus.in" + "/"
							+ "status" + "/" + trainParts[0] + "-"
							+ "on" + "-" + dateCode.toString());

				}

				HttpGet httpget = new HttpGet(url.toString());
				HttpResponse response = client.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {

					HttpEntity entityResponse = response.getEntity();
					InputStream content = entityResponse.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;

					// readLine drops line terminators, so a newline is added back after each line.
					while ((line = reader.readLine()) != null) {
						builder.append(line + "\n");

					}

					reader.close();

					resultString = builder.toString();
				} else {
					throw new IOException("HTTP " + statusCode);
				}

			} catch (Exception e) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				alertDialog.setTitle("Sorry");

				alertDialog
						.setMessage("Your Request can't be processed right now.");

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

				// A single space is the failure marker that onPostExecute checks for.
				resultString = " ";

			}

			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {

			// A single space is what doInBackground returns after an exception or a non-200
			// reply.
			if (result != " ") {
				Document doc = Jsoup.parse(result);

				// The page title's text becomes the "Trainno" extra for the next screen.
				StringBuilder trainTitle = new StringBuilder(doc.select("head")
						.get(0).getElementsByTag("title").text());

				// The last row of the first table holds a th cell; its text is passed on as the
				// "Update" extra.
				Element heading = doc
						.select("table")
						.get(0)
						.select("tr")
						.get(doc.select("table").get(0).select("tr").size() - 1);

				StringBuilder update = new StringBuilder(heading
						.getElementsByTag("th").get(0).text());

				// Row 0 is skipped as the header. Each later row's td cells are read by position:
				// cells 0, 2 and 3 are copied, and cell 4 is parsed below.
				for (int i = 1; i < doc.select("table").get(0).select("tr")
						.size(); i++) {

					Elements status = doc.select("table").get(0).select("tr")
							.get(i).getElementsByTag("td");

					StringBuilder e;

					// A row without td cells makes status.get(0) throw. This is treated as a page
					// without usable data, so the task hides the progress bar, shows an alert and
					// opens no screen.
					try {
						e = new StringBuilder(status.get(0).text());

						// Splits cell 0 at its first space onto two lines, so "ABC Junction"
						// becomes "ABC" and "Junction" on separate lines; text with no space is
						// kept as it is.
						if (e.toString().contains(" ")) {

							String[] temp1 = e.toString().split(" ", 2);
							e = new StringBuilder(temp1[0] + "\n" + temp1[1]);

						}
					} catch (IndexOutOfBoundsException io) {

						progressBar.setVisibility(View.GONE);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);

						alertDialog.setTitle("Sorry");

						alertDialog
								.setMessage("Your Request can't be processed right now \n Possible reasons: \n 1) Train doesn't run on this date \n 2) Server is updating the records \n Please check after some time.");

						alertDialog.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});

						alertDialog.show();

						return;
					}

					// If cell 4 mentions E.T.A or Source, column keeps the whole cell text and the
					// detail is "-". Otherwise the cell is split at its first slash: "10 Min/Late"
					// gives "10 Min" and "Late". Without a slash the detail is "N/A", and any
					// later slashes in the detail become spaces.
					StringBuilder column = new StringBuilder(status.get(4)
							.text());
					String detail;
					if (column.toString().contains("E.T.A")
							|| column.toString().contains("Source")) {
						detail = "-";
					} else {
						String[] temp = column.toString().split("/", 2);
						column = new StringBuilder(temp[0]);
						if (temp.length > 1) {
							detail = temp[1].replace('/', ' ');
						} else {
							detail = "N/A";
						}
					}
					// Adds five entries per row in this fixed order; the whole list goes out as
					// the "curstatus" extra.
					record.add(e.toString());
					record.add(status.get(2).text());
					record.add(status.get(3).text());
					record.add(column.toString());
					record.add(detail);

					// Stops after the row whose cell 3 reads destination, ignoring case, so the
					// trailing th row is not read as data.
					if (status.get(3).text().equalsIgnoreCase("destination")) {
						break;
					}

				}

				// Index 8 is the fourth entry of the second row. It can contain a slash only when
				// that row took the E.T.A or Source branch and kept its whole cell. Each slash
				// half is cut after its first colon, and its remaining colons are removed. For
				// "E.T.A: 10:30/Sch: 10:30", both halves give "1030"; equal halves are rejected
				// with an alert and no screen opens.
				if (record.get(8).split("/").length > 1) {

					if ((record.get(8).split("/")[0].split(":", 2)[1]
							.replace(":", "").trim())
							.equals((record.get(8)).split("/")[1].split(":", 2)[1]
									.replace(":", "").trim())) {

						progressBar.setVisibility(View.GONE);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);

						alertDialog.setTitle("Sorry");

						alertDialog
								.setMessage("Your Request can't be processed right now \n\n Possible reasons: \n\n 1) Train doesn't run on this date \n\n 2) Server is updating the records \n\n Please check after some time.");

						alertDialog.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});

						alertDialog.show();
						return;
					}

				}

				Intent actstatus;

				// The qs button opens QuickStatus; any other view opens FullStatus.
				if (v.getId() == R.id.qs) {
					actstatus = new Intent(getApplicationContext(),
							QuickStatus.class);
				} else {
					actstatus = new Intent(getApplicationContext(),
							FullStatus.class);
				}

				actstatus.putStringArrayListExtra("curstatus", record);
				actstatus.putExtra("Trainno", trainTitle.toString());
				actstatus.putExtra("Update", update.toString());

				progressBar.setVisibility(View.GONE);

				startActivity(actstatus);

			}
		}
	}

	// Getting Schedule
	class ScheduleAsync extends AsyncTask<Void, Void, String> {

		/**
		 * Context used for the alert dialogs. This task loads the train's route page.
		 */
		private Context context;

		ScheduleAsync(Context ctx) {
			this.context = ctx;

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// A non-200 reply leaves this empty. onPostExecute then parses a page with no tables,
			// and the IndexOutOfBoundsException sends the lookup to FallbackScheduleAsync.
			String resultString = "";
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			try {

				// The path is the train code followed by a "route" segment.
				String url = "http://erail.in" + "/" + trainCode.toString()
						+ "/" + "route";

				HttpGet httpget = new HttpGet(url);
				HttpResponse response = client.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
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

			}

			catch (Exception e) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				alertDialog.setTitle("Sorry");

				alertDialog
						.setMessage("Your Request can't be processed right now.");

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

			if (result != " ") {

				String tempdays;
				Elements days = new Elements();
				Document doc = Jsoup.parse(result);

				try {

					// The running days come from the second table. If either table or a cell is
					// missing, the task falls back to FallbackScheduleAsync.
					tempdays = doc.select("table").get(1).select("tr")
							.get(0).getElementsByTag("td").get(0).text();
					// Each data row of the first table adds three entries: cell 1 with cell 2 in
					// parentheses, then cells 5 and 6. For example, cells "ABC" and "12" give "ABC
					// (12 )".
					Elements rows = doc.select("table").get(0).select("tr");
					for (int i = 1; i < rows.size(); i++) {

						Elements status = rows.get(i).getElementsByTag("td");
						record.add(status.get(1).text() + " ("
								+ status.get(2).text() + " )");

						record.add(status.get(5).text());
						record.add(status.get(6).text());
					}
				} catch (IndexOutOfBoundsException ie) {
					// The partly filled list is discarded before the fallback task rebuilds it
					// from a different page.
					record = new ArrayList<String>();
					FallbackScheduleAsync sas = new FallbackScheduleAsync(
							MainStatus.this);
					sas.execute();

					return;

				} catch (final Exception e) {
					// Any other parse failure ends the lookup with an alert and no new screen.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							context);

					alertDialog.setTitle("Sorry");

					alertDialog
							.setMessage("Your Request can't be processed right now.");

					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					alertDialog.show();
					
					return;

				}

				// On success the input is cleared and the Schedule screen gets three entries per
				// row, the running days text, the full train text, and "1" for both from and to.
				trainNumberInput.setText("");
				progressBar.setVisibility(View.GONE);

				Intent s = new Intent(getApplicationContext(), Schedule.class);
				s.putStringArrayListExtra("sched", record);
				s.putExtra("Days", tempdays);
				s.putExtra("train", trainText.toString());
				s.putExtra("from", "1");
				s.putExtra("to", "1");
				listView.setVisibility(View.VISIBLE);
				// A stored-list pick had hidden these two views, so they are shown again.
				if(fromStored ==1){
					imageView.setVisibility(View.VISIBLE);
					resultView.setVisibility(View.VISIBLE);
				}
				
				startActivity(s);
			}

		}
	}

	// if train is not in list
	class FallbackScheduleAsync extends AsyncTask<Void, Void, String> {

		/**
		 * Context used for alerts. This task builds a schedule from today's status page for
		 * trainCode when the route page gives nothing usable.
		 */
		private Context context;

		protected FallbackScheduleAsync(Context ctx) {

			this.context = ctx;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			try {

				String url = "http://runningstatus.in" + "/" + "status" + "/"
						+ trainCode.toString() + "-" + "today";
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = client.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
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
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				alertDialog.setTitle("Sorry");

				alertDialog
						.setMessage("Your Request can't be processed right now.");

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

				// On failure this task returns an empty string, not a single space, because its
				// onPostExecute has no marker check and relies on its own parse checks.
				resultString = "";

			}

			return resultString;
		}

		protected void onPostExecute(String result) {

			StringBuilder e;
			Document doc = Jsoup.parse(result);

			// record is reset here too, so the list starts empty whoever started this task.
			record = new ArrayList<String>();

			try {

				Elements rows = doc.select("table").get(0).select("tr");

				// Adds three entries per row: cell 0 split onto two lines at its first space, then
				// cells 2 and 3. The loop stops after the row whose cell 3 reads destination.
				for (int i = 1; i < rows.size(); i++) {

					Elements status = rows.get(i).getElementsByTag("td");

					e = new StringBuilder(status.get(0).text());

					if (e.toString().contains(" ")) {

						String[] temp1 = e.toString().split(" ", 2);
						e = new StringBuilder(temp1[0] + "\n" + temp1[1]);

					}

					record.add(e.toString());

					record.add(status.get(2).text());
					record.add(status.get(3).text());

					if (status.get(3).text().equalsIgnoreCase("destination")) {
						break;
					}

				}
			}

			catch (Exception ee) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				alertDialog.setTitle("Sorry");

				alertDialog
						.setMessage("Your Request can't be processed right now.");

				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				alertDialog.show();
				
				trainNumberInput.setText("");
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if(fromStored ==1){
					imageView.setVisibility(View.VISIBLE);
					resultView.setVisibility(View.VISIBLE);
				}

				return;
			}

			try {
				// Index 2 is cell 3 of the first row, and index 4 is cell 2 of the second row; if
				// they are equal, the result is rejected. A list with fewer than five entries
				// throws IndexOutOfBoundsException and gets the same alert below.
				if (record.get(2).equals(record.get(4))) {
					progressBar.setVisibility(View.GONE);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							context);

					alertDialog.setTitle("Sorry");

					alertDialog
							.setMessage("Your request can't be processed right now!");

					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();

								}
							});

					alertDialog.show();

					trainNumberInput.setText("");
					listView.setVisibility(View.VISIBLE);
					if(fromStored ==1){
						imageView.setVisibility(View.VISIBLE);
						resultView.setVisibility(View.VISIBLE);
					}

					return;

				}
			} catch (IndexOutOfBoundsException ie) {
				progressBar.setVisibility(View.GONE);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				alertDialog.setTitle("Sorry");

				alertDialog
						.setMessage("Your request can't be processed right now!");

				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						});

				alertDialog.show();

				trainNumberInput.setText("");
				listView.setVisibility(View.VISIBLE);
				if(fromStored ==1){
					imageView.setVisibility(View.VISIBLE);
					resultView.setVisibility(View.VISIBLE);
				}

				return;
			}

			trainNumberInput.setText("");
			progressBar.setVisibility(View.GONE);

			Intent s = new Intent(getApplicationContext(), Schedule.class);
			s.putStringArrayListExtra("sched", record);
			// No running-days text is available from this page, so "Days" is empty.
			s.putExtra("Days", "");
			s.putExtra("from", "1");
			s.putExtra("to", "1");
			s.putExtra("train", trainText.toString());
			listView.setVisibility(View.VISIBLE);
			if(fromStored ==1){
				imageView.setVisibility(View.VISIBLE);
				resultView.setVisibility(View.VISIBLE);
			}
			startActivity(s);

		}
	}

	// Searching
	class SearchAsync extends AsyncTask<Void, Void, ArrayList<String>> {

		private Context context;

		public SearchAsync(Context context) {
			this.context = context;
		}

		/**
		 * Runs on the UI thread before the download and hides the list while results load.
		 */
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			resultView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> resultString = new ArrayList<String>();

			HttpClient client = new DefaultHttpClient();

			// A query with spaces is rebuilt with a plus before every word, so "abc def" becomes
			// "+abc+def". A single-word query is sent unchanged.
			String[] temp = searchText.toString().split(" ");

			if (temp.length > 1) {
				searchText = new StringBuilder("");
				for (int i = 0; i < temp.length; i++) {
					searchText = new StringBuilder(searchText + "+" + temp[i]);
				}
			}

			try {

				String url = "http://runningstatus.in/trainsuggest.php?q="
						+ searchText;

				HttpGet httppost = new HttpGet(url);
				HttpResponse response = client.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					HttpEntity entityResponse = response.getEntity();
					InputStream content = entityResponse.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;

					// Each response line becomes one suggestion row.
					while ((line = reader.readLine()) != null) {
						resultString.add(line);
					}

					reader.close();

					return resultString;
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return resultString;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			// After this alert the method goes on, so the empty result still replaces the list
			// adapter.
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

				alertDialog
						.setMessage("The server is getting updated.\n Please try after some time.");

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
					context, android.R.layout.simple_list_item_1, result) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text = (TextView) view
							.findViewById(android.R.id.text1);
					text.setTextColor(Color.BLACK);
					return view;
				}
			};

			listView.setAdapter(arrayAdapter);

			// Replaces the stored-list listener from onCreate, so picks now come from search
			// results.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					listView.setVisibility(View.INVISIBLE);
					resultView.setVisibility(View.INVISIBLE);
					imageView.setVisibility(View.INVISIBLE);
					// Saves the pick with its text as both key and value, so picking the same
					// train again overwrites one entry instead of adding a duplicate.
					SharedPreferences prefs = getSharedPreferences(
							"trainstored", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(
							(String) listView.getItemAtPosition(position),
							(String) listView.getItemAtPosition(position));
					editor.commit();

					trainNumberInput.setText((String) listView
							.getItemAtPosition(position));

					// Status mode: the input is locked and the date and status controls are shown,
					// as for a stored pick.
					if (decision.toString().contains("status")) {
						
						listView.setVisibility(View.INVISIBLE);
						trainNumberInput.setKeyListener(null);
						trainNumberInput.setText((String) listView
								.getItemAtPosition(position));
						searchButton.setVisibility(View.INVISIBLE);
						dateSpinner.setVisibility(View.VISIBLE);
						quickStatusButton.setVisibility(View.VISIBLE);
						fullStatusButton.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.VISIBLE);
						// A search pick does not restore resultView and imageView when the
						// schedule task ends.
						fromStored =0;

						listView.setVisibility(View.INVISIBLE);

						trainText = new StringBuilder(trainNumberInput
								.getText().toString());
						String[] tdetail;
						tdetail = trainText.toString().split("-", 2);
						trainCode = new StringBuilder(tdetail[0]);
						record = new ArrayList<String>();

						// context is the activity that was passed in from onClick, used here for
						// the task's alert dialogs.
						ScheduleAsync sasy = new ScheduleAsync(context);
						sasy.execute();

					}

				}

			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item only consumes the selection, and no other action is taken.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.menu_eula) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MainStatus.this);

			alertDialog.setTitle("Disclaimer");
			alertDialog
					.setMessage("The information contained in this application is for general information purposes only. While we endeavour to keep the information up to date and correct, we make no representations or warranties of any kind, express or implied, about the completeness, accuracy, reliability, suitability or availability with respect to the application or the information for any purpose."
							+ "\n "
							+ "\nAny reliance you place on such information is therefore strictly at your own risk."
							+ "In no event will we be liable for any loss or damage including without limitation, indirect or consequential loss or damage, or any loss or damage whatsoever arising with the use of this application."
							+ "\n "
							+ "\nEvery effort is made to keep the application up and running smoothly. However, we take no responsibility for, and will not be liable for, the application being temporarily unavailable due to technical issues beyond our control");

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

	/**
	 * Removes every saved train from the "trainstored" preferences and swaps in an adapter over a
	 * new empty list. Its white text setting only affects rows added later.
	 */
	public void clearData(View v) {

		SharedPreferences preferences = getSharedPreferences("trainstored",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		storedTrains = new ArrayList<String>();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_list_item_1,
				storedTrains) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view
						.findViewById(android.R.id.text1);
				text.setTextColor(Color.WHITE);
				return view;
			}
		};
		listView.setAdapter(arrayAdapter);

	}
}
