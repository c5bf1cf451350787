/*
 * Looks up a PNR and shows its train details and passenger table. Every number the user submits is
 * saved in the "pnrstored" preferences, and the saved numbers are listed so one tap can search
 * again. onClick saves the number into the pnrNumber field and starts PnrAsync. PnrAsync fetches
 * the status page off the main thread and scrapes it in onPostExecute into a flat list. The first
 * six entries of that list fill the summary views, and the rest become passenger rows. clearData
 * wipes the saved numbers and the list.
 */
package com.drataza.trainstatusapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class PnrNo extends Activity {

	private TextView resultLabel, tdetail, chartDetail, chartStatus, tv11, tv12, tv13, tv14;
	private EditText pnrInput;
	private Button submit; 
	private ListView pnrListView;
	/**
	 * Saved PNR numbers shown in pnrListView, filled from preferences in onCreate and replaced by
	 * an empty list in clearData.
	 */
	private ArrayList<String> pnrstored = new ArrayList<String>();
	private TableLayout tableDetail, pDetail, stk;
	private ImageView statusImage;
	private ProgressBar pb;
	/**
	 * Set by onClick before the task starts and read by doInBackground to build the request URL.
	 */
	private String pnrNumber;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
	 super.onCreate(savedInstanceState); 
	 setContentView(R.layout.pnr); 
	 
	 resultLabel = (TextView) findViewById(R.id.textView1);
	 pnrListView = (ListView)findViewById(R.id.listView);
	 statusImage = (ImageView) findViewById(R.id.imageView1);
	 
	 // onClick and clearData use the same file name.
	 SharedPreferences prefs = getSharedPreferences("pnrstored", MODE_PRIVATE); 
	 
	 AdView mAdView = (AdView) findViewById(R.id.adViewPnr);
	 AdRequest adRequest = new AdRequest.Builder().build();
	 mAdView.loadAd(adRequest);
	 // Only the values are listed, in whatever order the map returned by getAll yields them.
	 Map<String,?> allEntries = prefs.getAll();
	 
	 for(Map.Entry<String,?> entry : allEntries.entrySet()) {
		 pnrstored.add(entry.getValue().toString());
	 }
	 
	
	 
	  // Overrides getView only to draw each saved number in black text.
	  ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,pnrstored)
                  {
                      @Override
                      public View getView(int position, View convertView, ViewGroup parent) {
				                  View view =super.getView(position, convertView, parent);

				                  TextView textView=(TextView) view.findViewById(android.R.id.text1);
				     
                          textView.setTextColor(Color.BLACK);

                          return view;
                      }
                  };
	  
	   pnrListView.setAdapter(arrayAdapter);
	   pnrListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
				{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			
			// Fills the field first because onClick reads the number from pnrInput.
			pnrInput.setText((String)pnrListView.getItemAtPosition(position));
			// Searches the tapped number straight away, just as if it had been typed and
			// submitted.
			onClick(view);
			resultLabel.setVisibility(View.GONE);
			pnrListView.setVisibility(View.GONE);
			statusImage.setVisibility(View.GONE);
		}
	   });
	   
	   pDetail = (TableLayout) findViewById(R.id.passengerTable);
	   tableDetail = (TableLayout) findViewById(R.id.detailTable);
	   pb = (ProgressBar) findViewById(R.id.progressBar1);
	   tv11 = (TextView) findViewById(R.id.tv11);
	   tv12 = (TextView) findViewById(R.id.tv12);
	   tv13 = (TextView) findViewById(R.id.tv13);
	   tv14 = (TextView) findViewById(R.id.tv14);
	   chartDetail = (TextView) findViewById(R.id.chartdetails);
	   chartStatus = (TextView) findViewById(R.id.chartstatus);
	   submit = (Button) findViewById(R.id.psubmit);
	   tdetail = (TextView) findViewById(R.id.tdetails);
	   pnrInput = (EditText) findViewById(R.id.pnrno);
	  
	} 
	

	/**
	 * Handler for the submit button, and also called from a list tap. It hides the search views
	 * and keyboard, saves the entered number, then starts the lookup.
	 */
	public void onClick(View v) {
		 
		resultLabel.setVisibility(View.GONE);
		pnrListView.setVisibility(View.GONE);
		statusImage.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		pnrNumber = pnrInput.getText().toString(); 
		
		
		SharedPreferences preferences = getSharedPreferences("pnrstored",MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();
		// The number is both key and value, so submitting the same number twice keeps a single
		// entry, and commit writes it before the lookup begins.
		editor.putString(pnrNumber, pnrNumber);
		editor.commit();
		
		// The same passenger table as pDetail; onPostExecute adds rows to it through this field.
		stk = (TableLayout) findViewById(R.id.passengerTable);
		
		PnrAsync pa = new PnrAsync(this);
		pa.execute();
		
		
	}
	
	/**
	 * Background lookup: onPreExecute swaps the button for the progress bar, doInBackground
	 * returns the page HTML, and onPostExecute scrapes it and fills the views.
	 */
	public class PnrAsync extends AsyncTask<Void, Void, String>
	{
		/**
		 * The activity, used in onPostExecute as the owner of the error dialog and of the new
		 * table rows.
		 */
		private Context context;
		public PnrAsync(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected void onPreExecute()
		{
			submit.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
		

			String resultString = "";
			
			StringBuilder builder = new StringBuilder();
		    

			HttpClient client = new DefaultHttpClient();
			InputStream content;
			StatusLine statusLine;
		
					
			try { 
				// The PNR is appended to the page path, and the POST carries an empty JSON object
				// "{}" as its body.
				String url = "http://www.railyatri.in/pnr-status/"+ pnrNumber;
				JSONObject requestBody = new JSONObject();
				
					
				HttpPost httppost = new HttpPost(url);
				StringEntity entity;

				entity = new StringEntity(requestBody.toString(),
						"UTF-8");
				entity.setContentType("application/json");
				httppost.setEntity(entity);
				
				
				HttpResponse response = client.execute(httppost);
				statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// Any status other than 200, or any exception, leaves resultString empty. Parsing
				// an empty page then fails the index lookups below and ends in the error dialog.
				if (statusCode == 200) {
					HttpEntity entityResponse = response.getEntity();
					content = entityResponse.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined with "\n" because readLine strips the line endings.
						builder.append(line + "\n");
					}
					reader.close();
					resultString =  builder.toString();
					return resultString;
					
				}
					
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			return resultString;
		}
		
	
		
		@Override
		protected void onPostExecute(String result) {
			ArrayList<String> detail;
			detail = new  ArrayList<String>();
			
			try {
				Document doc = Jsoup.parse(result);
				
				// Expects the PNR block to be the third <ul> on the page, with its parts marked by
				// class "schedule".
				Element rows = doc.select("ul").get(2);
			
				Elements details = rows.getElementsByClass("schedule");
				// detail[0] is the text of the first "schedule" block, shown in tdetail.
				String status = details.get(0).text();
				
				detail.add(status);
				
				Element table2 = details.get(1);
				Elements rows2 = table2.select("div");
			    
				// Starts at 1, so the first div match is skipped. Each following div's text is
				// appended as detail[1], detail[2] and so on.
				for ( int i=1;i<rows2.size();i++ )
				{
					Element row = rows2.get(i);
					detail.add(row.text());
				}
				
				// Each later "schedule" block is one passenger, and it adds three entries taken
				// from the spans in its third div.
				for ( int i=2;i<details.size();i++ )
				{
					Elements row = details.get(i).select("div");
					
					Elements span = row.get(2).select("span");
					// Spans are added in the order 0, 2, 1, so the row shows span 2 in its second
					// column and span 1 in its third.
					detail.add(span.get(0).text());
					detail.add(span.get(2).text());
					detail.add(span.get(1).text());
				}
				
				String td = detail.get(0);
				tdetail.setText(td);
				// Each label text is split on ":" and only the second part is kept, so "Boarding:
				// NDLS" shows " NDLS" and "Time: 10:30" shows only " 10".
				tv11.setText(detail.get(3).split(":")[1]);
				tv12.setText(detail.get(1).split(":")[1]);
				tv13.setText(detail.get(2).split(":")[1]);
				tv14.setText(detail.get(4).split(":")[1]);
				chartDetail.setText(detail.get(5).split(":")[1]);
	
			} catch (java.lang.IndexOutOfBoundsException e) {
				
				// Only IndexOutOfBoundsException is handled here, which covers an empty or
				// re-laid-out page, a missing detail and a detail without a colon. The search views
				// are restored so the user can try again.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

				// Setting Dialog Title
				alertDialog.setTitle("Sorry");

				// Setting Dialog Message
				alertDialog.setMessage("Your request can't be processed right now\n\nPossible Reasons:\n1) PNR number is not valid!\n2) Server is updating the records");

				
				// On pressing OK button
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						
						dialog.dismiss();
					}
				});
		
				// Showing Alert Message
				alertDialog.show();
				submit.setVisibility(View.VISIBLE);
				pnrListView.setVisibility(View.VISIBLE);
				resultLabel.setVisibility(View.VISIBLE);
				statusImage.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
				return;
			}
			
			// A null key listener stops further typing in the field after a successful lookup.
			pnrInput.setKeyListener(null);
			tableDetail.setVisibility(View.VISIBLE);
			pDetail.setVisibility(View.VISIBLE);
			chartStatus.setVisibility(View.VISIBLE);
			pb.setVisibility(View.INVISIBLE);
			
			// Passenger entries start at index 6, after the five summary entries. The two ++i in
			// the body make each pass take three entries, so 6–8 form the first row and 9–11 the
			// second.
			for (int i = 6; i < detail.size(); i++) {
				TableRow tbrow = new TableRow(context);
				
				TableLayout.LayoutParams params = new TableLayout.LayoutParams();
				params.height = TableLayout.LayoutParams.MATCH_PARENT;
				params.width = TableLayout.LayoutParams.MATCH_PARENT;

				
				tbrow.setLayoutParams(params);

				

				TextView t1v = new TextView(context);

				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35,
	                    getResources().getDisplayMetrics());
				t1v.setHeight(px);
				t1v.setTextColor(Color.parseColor("#ffffff"));
				t1v.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
				t1v.setText(detail.get(i).trim());
				t1v.setBackgroundResource(R.drawable.status_cell_shape);
				t1v.setTextSize(12);
				tbrow.addView(t1v);

				TextView t2v = new TextView(context);
				t2v.setBackgroundResource(R.drawable.status_cell_shape);
				t2v.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
				t2v.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT));

				// Pre-increment moves i onto the next entry of the same passenger before reading
				// it.
				t2v.setText(detail.get(++i));
				t2v.setTextColor(Color.parseColor("#ffffff"));
				t2v.setTextSize(11);
				tbrow.addView(t2v);

				TextView t3v = new TextView(context);
				t3v.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT));

				t3v.setText(detail.get(++i));
				t3v.setBackgroundResource(R.drawable.status_cell_shape);
				t3v.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL); 
				t3v.setTextSize(11);
				t3v.setTextColor(Color.parseColor("#ffffff"));
				tbrow.addView(t3v);

				

				stk.addView(tbrow);

		}

		}
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		// Adds the entries from R.menu.main, which include the settings and disclaimer items
		// handled below.
		getMenuInflater().inflate(R.menu.main, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case R.id.action_settings:
			return true;
			
		case R.id.menu_eula:
	    	
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		 	// Setting Dialog Title
		 	alertDialog.setTitle("Disclaimer");

		 	// Setting Dialog Message
		 	alertDialog.setMessage("The information contained in this application is for general information purposes only. While we endeavour to keep the information up to date and correct, we make no representations or warranties of any kind, express or implied, about the completeness, accuracy, reliability, suitability or availability with respect to the application or the information for any purpose.\n \nAny reliance you place on such information is therefore strictly at your own risk.In no event will we be liable for any loss or damage including without limitation, indirect or consequential loss or damage, or any loss or damage whatsoever arising with the use of this application.\n \nEvery effort is made to keep the application up and running smoothly. However, we take no responsibility for, and will not be liable for, the application being temporarily unavailable due to technical issues beyond our control");

		 	alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
		 		@Override
		 		public void onClick(DialogInterface dialog, int which) {
		 			dialog.dismiss();
		 		}
		 	});
		
		 	alertDialog.show();
	    	
	        // After showing the disclaimer, the item is still passed to the framework, and its
	        // result is returned.
	        return super.onOptionsItemSelected(item);
		default:
	        return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Handler for a clear action: it removes every saved number from the "pnrstored" preferences
	 * and shows an empty list.
	 */
	public void clearData(View v)
	{
		SharedPreferences settings = getSharedPreferences("pnrstored", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		// A new list is bound to a new adapter, so numbers saved later by onClick appear only
		// after the activity is created again.
		pnrstored = new ArrayList<String>();
		
		  ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,pnrstored)
                  {
                      @Override
                      public View getView(int position, View convertView, ViewGroup parent) {
				                  View view =super.getView(position, convertView, parent);

				                  TextView textView=(TextView) view.findViewById(android.R.id.text1);
				     
                          // Rows from this adapter use white text, while the onCreate adapter uses
                          // black.
                          textView.setTextColor(Color.WHITE);

                          return view;
                      }
                  };
                  
                  pnrListView.setAdapter(arrayAdapter);
		
	}
	
}
