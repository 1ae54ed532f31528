package com.calvato.metam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/*
 * ReturnMessagePageActivity is the class for displaying error
 * messages to the user from the watch/phone app.
 * 
 */
public class ReturnMessagePageActivity extends Activity {

	/*
	 * Class private fields for buttons and text display.
	 */
	private Button singleAirport;
	private Button nearestAirports;
	private Button wearlistAirports;
	private TextView textPrompt;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * The onCreate method is the activity entry point, and is automatically called
	 * when the activity is started.
	 * 
	 * Call superclass onCreate method with the savedInstanceState bundle.
	 * Set the layout to the activity_metam_wear layout XML file.
	 * Fetch the message text from the bundle.
	 * Initialise 3 button fields and the text prompt field with the ids of the views.
	 * Hide the nearestAirports and wearlistAirports buttons.
	 * Set the text of the text prompt to the message.
	 * Set the text on the singleAirport button to the dismiss message.
	 * Set an onClick listener for the singleAirport button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This reuses the main watch layout, so the same view ids are found below.
		setContentView(R.layout.activity_metam_wear);
		// The starting intent must carry extras with "Message", otherwise getExtras() returns null
		// and this line throws.
		String message = getIntent().getExtras().getString("Message");
		singleAirport = (Button) findViewById(R.id.btnSingleAirport);
		nearestAirports = (Button) findViewById(R.id.btnNearestAirports);
		wearlistAirports = (Button) findViewById(R.id.btnWearList);
		textPrompt = (TextView) findViewById(R.id.textPrompt);
		// Only the single-airport button and the prompt remain visible.
		nearestAirports.setVisibility(View.GONE);
		wearlistAirports.setVisibility(View.GONE);
		textPrompt.setText(message);
		// The single-airport button is repurposed as a close button. Its listener only finishes
		// this page and starts no speech request.
		singleAirport.setText(getString(R.string.close));
		singleAirport.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
