package com.drataza.trainstatusapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Home screen: one button per job, each opening that job's screen. MainStatus needs a "decision"
 * extra: "status" for the running status, anything else for the schedule.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		if (id == R.id.running_status || id == R.id.train_schedule) {
			intent = new Intent(this, MainStatus.class);
			intent.putExtra("decision", id == R.id.running_status ? "status" : "schedule");
		} else if (id == R.id.pnr_status) {
			intent = new Intent(this, PnrNo.class);
		} else if (id == R.id.trains_between) {
			intent = new Intent(this, StationTrain.class);
		} else {
			intent = new Intent(this, FareCalculator.class);
		}
		startActivity(intent);
	}
}
