package com.calvato.metam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * MetamWearActivity is the class for the smartwatch UI. It uses a speech
 * recognizer to allow the user to speak an airport ICAO code, or alternatively,
 * METAR information for multiple airports can be obtained from the phone
 * app. Airport ICAO codes can be entered via speech and the results are
 * sent to the phone app via the Android Wear API.
 */

public class MetamWearActivity extends Activity implements MessageApi.MessageListener {

	/*
	 * Class constants.
	 */
    private static final long CONNECTION_TIME_OUT_MS = 2000;
    /**
     * The three paths below are compared with equals() against incoming message paths in
     * onMessageReceived, so they must match the sender's strings exactly.
     */
    static final String NOTIFICATION_FIRED = "/start/ResultNotification";
    static final String NO_SUCH_PAGE = "/start/NoSuchPage";
    public static final String NO_METAR = "/start/NoMETAR";

    /**
     * The same code is checked in onActivityResult to recognise the speech result.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
	
	/*
	 * Class private fields.
	 */
	private GoogleApiClient client;
	private String nodeDevice;
	private Button singleAirport;
	private Button nearestAirports;
	private Button wearlistAirports;
	private TextView textPrompt;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * The onCreate method is called when the smartwatch activity is started.
	 * 
	 * Call superclass onCreate method.
	 * Set the layout to the XML file defining the UI.
	 * Set the airport button fields to reference views in the UI XML.
	 * Setup the Android Wear API
	 * Setup onClick listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_metam_wear);
		singleAirport = (Button) findViewById(R.id.btnSingleAirport);
		nearestAirports = (Button) findViewById(R.id.btnNearestAirports);
		wearlistAirports = (Button) findViewById(R.id.btnWearList);
		textPrompt = (TextView) findViewById(R.id.textPrompt);
    	// This starts the background lookup of the paired node. fetchMETAR sends nothing until
    	// that lookup has set nodeDevice.
    	initApi();
		singleAirport.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				displaySpeechRecognizer();
			}
		});
		wearlistAirports.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				singleAirport.setVisibility(View.GONE);
				nearestAirports.setVisibility(View.GONE);
				wearlistAirports.setVisibility(View.GONE);
				textPrompt.setText("Fetching METAR & TAF for WearList airports");
				fetchMETAR("wearlist");
			}
		});
		nearestAirports.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				singleAirport.setVisibility(View.GONE);
				nearestAirports.setVisibility(View.GONE);
				wearlistAirports.setVisibility(View.GONE);
				textPrompt.setText("Fetching METAR & TAF for nearest airports");
				fetchMETAR("nearest");
			}
		});
	}
	
	/*
	 * Non public Class methods
	 */
	
	/* initApi
	 * This method is called by the onCreate method. It creates the Android Wear
	 * API client, and sets a thread running to retrieve the nodeID
	 * of the phone to which this smartwatch is paired.
	 */
	private void initApi() {
    	client = getGoogleApiClient(this);
    	retrieveDeviceNode();
    }

	/* getGoogleApiClient
	 * This method returns a client object for the Android Wear
	 * API.
	 * 
	 * @param context The context of this smartwatch application.
	 * @return A new client object for the API.
	 */
    private GoogleApiClient getGoogleApiClient(Context context) {
        return new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();
    }
    
	/*
	 * displaySpeechRecognizer
	 * This method is called when the speech (single airport button) is pressed. It accesses
	 * the smartwatch speech recognition utility to prompt and recognise the user speaking an
	 * airport ICAO code.
	 */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     * This is a callback method for the completion of an activity. It is called
     * by the smartwatch when speech recognition is complete.
     * 
     * Get the phonetic words spoken by the recogniser.
     * Create an empty string builder.
     * If there are 4 words
     *    For each word
     *        If it is ciara or ciera append "S"
     *        Otherwise append the first character of the word to the string
     *    Request the METAR for the resulting code
     * Else
     *    Indicate to the user that their input is invalid and re-prompt
     * Call the method in the superclass.
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recogniser result is used. Splitting on a single space means a double
            // space yields an empty word, which counts toward the four.
            String[] spokenText = results.get(0).split(" ");   
            StringBuilder sb = new StringBuilder();
            // A four-word phrase maps to a code, e.g. "ciara alpha bravo charlie" gives "Sabc".
            // Empty words are skipped, so the code can be shorter than four letters.
            if (spokenText.length == 4) {
	            for (String phoneticWord : spokenText) {
	            	if (phoneticWord.length() > 0) {
	            		// These two spellings map to "S" rather than to their first letter "C".
	            		if (phoneticWord.equalsIgnoreCase("ciara") || phoneticWord.equalsIgnoreCase("ciera")) {
	            			sb.append("S");
	            		} else {
	            			sb.append(phoneticWord.substring(0, 1));
	            		}
	            	}
	            }
	            String requestVoice = sb.toString();
				singleAirport.setVisibility(View.GONE);
				nearestAirports.setVisibility(View.GONE);
				wearlistAirports.setVisibility(View.GONE);
				// Only the prompt is upper-cased; fetchMETAR receives the letters in the case the
				// recogniser returned.
				textPrompt.setText("Fetching METAR & TAF for " + requestVoice.toUpperCase());
				fetchMETAR(requestVoice);
            } else {
            	Toast.makeText(this, "Not an ICAO - try again", Toast.LENGTH_SHORT).show();
            	// This re-prompts at once. A cancelled or failed recognition skips this whole
            	// block and does not re-prompt.
            	displaySpeechRecognizer();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/*
	 * retrieveDeviceNode is called by the onCreate method.
	 * It sets a new thread running to get the node ID of the phone to which the watch is paired.
	 * This is how the METAR request message will be sent to the phone.
	 */
	private void retrieveDeviceNode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // blockingConnect must run off the main thread, which is why this lookup has its
                // own thread.
                client.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                NodeApi.GetConnectedNodesResult result =
                        Wearable.NodeApi.getConnectedNodes(client).await();
                List<Node> nodes = result.getNodes();
                // Only the first connected node is used. With no node, nodeDevice stays null and
                // every later fetchMETAR call sends nothing.
                if (nodes.size() > 0) {
                    nodeDevice = nodes.get(0).getId();
                }
                // The client stays connected for the listener added in onStart.
            }
        }).start();
    }
	
	/* fetchMETAR
	 * This method creates a new thread to send the METAR request message to the phone
	 * that is connected to the phone app via the Android Wear API.
	 * 
	 * @param msg is the contents of the request message. It is either an ICAO code for a single
	 *            airport, the term "nearest" for nearest airports, or the term "wearlist"
	 *            for the WearList airports.
	 */
	private void fetchMETAR(final String msg) {
        // A press before the node lookup finishes, or with no paired node, sends no request and
        // puts the buttons back.
        if (nodeDevice != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    client.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                    // The request travels as the message path itself, e.g. "wearlist", "nearest"
                    // or the spoken code, with no payload.
                    Wearable.MessageApi.sendMessage(client, nodeDevice, msg, null);
                }
            }).start();
        } else {
            Toast.makeText(this, "No phone found - try again", Toast.LENGTH_SHORT).show();
            textPrompt.setText(R.string.wear_prompt);
            singleAirport.setVisibility(View.VISIBLE);
            nearestAirports.setVisibility(View.VISIBLE);
            wearlistAirports.setVisibility(View.VISIBLE);
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 * 
	 * Call the superclass onStart method.
	 * Add the Wearable API Message listener.
	 */
    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        Wearable.MessageApi.addListener(client, this);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
    @Override
    protected void onStop() {
        super.onStop();
        Wearable.MessageApi.removeListener(client, this);
        client.disconnect();
    }

	/* (non-Javadoc)
	 * @see com.google.android.gms.wearable.MessageApi.MessageListener#onMessageReceived(com.google.android.gms.wearable.MessageEvent)
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
        // Check to see if the message is to start an activity
        if (messageEvent.getPath().equals(NOTIFICATION_FIRED)) {
        	// A notification result from the phone closes this screen.
        	finish();
        } else if (messageEvent.getPath().equals(NO_SUCH_PAGE) ||
        		   messageEvent.getPath().equals(NO_METAR)) {
            Intent startIntent = new Intent(this, ReturnMessagePageActivity.class);
            // The result page is started from a message callback rather than from a user action,
            // so it is given a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (messageEvent.getPath().equals(NO_SUCH_PAGE)) {
            	// The "Message" extra key must match the key read in
            	// ReturnMessagePageActivity.onCreate.
            	startIntent.putExtra("Message", getString(R.string.msg_no_such_page));
            } else {
            	startIntent.putExtra("Message", getString(R.string.msg_no_metar));
            }
            startActivity(startIntent);
            finish();
        }
	}

}
