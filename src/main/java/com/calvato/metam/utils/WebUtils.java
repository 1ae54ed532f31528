package com.calvato.metam.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calvato.metam.MetamActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {
	/**
	 * The G-AIRMET chart folder. Its index names each chart as time + product, such as
	 * "201412011500_sierra.gif"; the AIRMET chart puts the times before its products.
	 */
	public static final String GAIRMET_URL = "http://www.aviationweather.gov/data/products/gairmet/combined/";

	/**
	 * Fetches the current G-AIRMET times in the background and hands them to the main screen.
	 */
	public WebUtils(final Context context) {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				Matcher m = Pattern.compile("\"(\\d{12})_").matcher(GetSourceStringFromURL(GAIRMET_URL));
				TreeSet<String> times = new TreeSet<String>();
				while (m.find()) {
					times.add(m.group(1));
				}
				return times.isEmpty() ? null : new ArrayList<String>(times);
			}

			@Override
			protected void onPostExecute(ArrayList<String> times) {
				if (context instanceof MetamActivity) {
					((MetamActivity) context).setAIRMETTimes(times);
				}
			}
		}.execute();
	}

	/**
	 * The page at the URL as text, lines joined by "\n"; "" when it cannot be fetched.
	 */
	public static String GetSourceStringFromURL(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}
}
