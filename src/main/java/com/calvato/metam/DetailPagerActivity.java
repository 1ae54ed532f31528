/*
 * Shows detail tabs for the airport whose code arrives in the launching intent's ICAO extra.
 * METAR/TAF is always shown, NOTAM when the preference allows, and Forecast only for codes
 * starting with K or P. The activity is the TextProvider for its own adapter, so tab titles and
 * the adapter's page layout both come from PAGES. While resumed, a handler ticks once a second to
 * put the current GMT time in the action bar subtitle. The menu shares the text passed in through
 * the setters for the visible tab, or opens the map once Google Play services and coordinates are
 * confirmed.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.map.MapActivity;
import com.calvato.metam.utils.PlayUtils;
import com.calvato.sqliteassistant.DbUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DetailPagerActivity extends SherlockFragmentActivity implements TextProvider {

    /**
     * Static tab titles rebuilt in each onCreate; getCount reports their length, which can exceed
     * the number of fragments added.
     */
    private static String[] PAGES;
    private String timeFormat;

    PageIndicator mIndicator;
    /**
     * Text used by the share action; METAR and NOTAM start null, which StringBuilder.append writes
     * as "null", while TAF starts empty.
     */
    private String mAirportMETAR;
    private String mAirportTAF = "";
    private String mAirportNOTAMs;
    private boolean showNOTAMPage;
    private int currentPage;
    private String ICAO;

    public void setAirportMETAR(String mAirportMETAR) {
        this.mAirportMETAR = mAirportMETAR;
    }

    public void setAirportTAF(String mAirportTAF) {
        this.mAirportTAF = mAirportTAF;
    }

    public void setAirportNOTAMs(String mAirportNOTAMs) {
        this.mAirportNOTAMs = mAirportNOTAMs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_pager);
        
		// Hide the indeterminate progress bar
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

        // Setup the action bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Handle preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The pattern must suit SimpleDateFormat, since the clock runnable builds its formatter
        // from it on each tick.
        timeFormat = mPrefs.getString("user_selected_time_format", "HH:mm yyyy-MM-dd");
        showNOTAMPage = mPrefs.getBoolean("pref_show_notam",true);

        // Initialize the page (Tab) fragments
        TAFFragment fragTAF;
        NOTAMFragment fragNOTAM;
        WXForecastFragment fragForecast;
        
        if (showNOTAMPage) { // Display NOTAM tab based on preference
            PAGES = new String[] { "METAR/TAF", "NOTAM", "Forecast" };
            fragTAF = TAFFragment.newInstance(PAGES[0]);
            fragNOTAM = NOTAMFragment.newInstance(PAGES[1]);
            fragForecast = WXForecastFragment.newInstance(PAGES[2]);
        } else {
            PAGES = new String[] { "METAR/TAF", "Forecast" };
            fragTAF = TAFFragment.newInstance(PAGES[0]);
            // With NOTAM off, Forecast moves to title index 1.
            fragNOTAM = null;
            fragForecast = WXForecastFragment.newInstance(PAGES[1]);
        }

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent must carry a non-empty ICAO extra, because the extras and the code's first
		// character are used without checks.
		ICAO = extras.getString("ICAO");

        // The pager only counts the fragments added here; the adapter's getItem builds its own
        // instances by position.
        final DetailPagerAdapter mAdapter = new DetailTitleFragmentAdapter(getSupportFragmentManager(), this);
        mAdapter.addFragment(fragTAF);

        if (showNOTAMPage) // Display NOTAM tab based on preference
        	mAdapter.addFragment(fragNOTAM);

        // NOAA Forecast Tab for US airports only - must be last index for above test in DetailPagerAdapter
		if (ICAO.substring(0,1).equalsIgnoreCase("K") || ICAO.substring(0,1).equalsIgnoreCase("P"))
			mAdapter.addFragment(fragForecast);

        // Tracks the selected tab for the share action; it is reset here and updated by the
        // listener below.
        currentPage = 0;

        final ViewPager mPager = (ViewPager) findViewById(R.id.detail_pager);
        // Keeps up to two pages on each side alive, so all three tabs stay created at once.
        mPager.setOffscreenPageLimit(2);
        mPager.setCurrentItem(0);
        mPager.setAdapter(mAdapter);

        // Bind the title indicator to the adapter
        final TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.detail_indicator);
        titleIndicator.setViewPager(mPager);
        titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        titleIndicator.setBackgroundColor(Color.parseColor("#006485"));
        titleIndicator.setFooterIndicatorHeight(10f);
        mIndicator = titleIndicator;
        
        // Page changes are observed through the indicator that is now bound to the pager.
        titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                currentPage = pos;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the clock shortly after resume; the runnable then reposts itself every second
        // until onPause removes it.
        handler.postDelayed(runnable, 10);
    }

    final Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // For example, with the pattern HH:mm the subtitle reads "14:05Z"; the formatter is
            // rebuilt on each tick in GMT.
            final SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setSubtitle(sdf.format(new Date()) + "Z");
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clock while paused; onResume restarts it, and onDestroy removes it again.
        handler.removeCallbacks(runnable);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.detail_menu_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            handled = true;
	            break;
            case R.id.menu_share:
                final Intent sendIntent = new Intent();
                final StringBuilder sb = new StringBuilder();
                // Tab 0 shares METAR and TAF, and tab 1 shares NOTAMs only when that tab exists;
                // any other tab sends empty text.
                if (currentPage == 0) {
                    sb.append("METAR:\n").append(mAirportMETAR);
                    sb.append("\n");
                    sb.append("\n");
                    sb.append("TAF:\n").append(mAirportTAF);
                }   else if (currentPage == 1 && showNOTAMPage) {
                    sb.append("NOTAMs:\n").append(mAirportNOTAMs);
                }
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.menu_map_location:
				// When services are missing, checkForGoogleServices has already shown an error or
				// finished the activity, and the item still counts as handled.
				if (checkForGoogleServices()) {
					Intent mapIntent = new Intent(DetailPagerActivity.this, MapActivity.class);
					mapIntent.putExtra("icao", ICAO);
					String coords = DbUtils.getAirportLongitudeLatitude(ICAO);
					mapIntent.putExtra("coordinates", coords);
					// An empty coordinate string means the lookup found nothing, so a toast is
					// shown instead of the map.
					if (coords.equals(""))
						Toast.makeText(DetailPagerActivity.this, "Airport coordinates not found - please report ICAO used", Toast.LENGTH_LONG).show();
					else
						startActivity(mapIntent);
				}
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	/**
	 * Titles come from PAGES by index, so a position at or past its length throws.
	 */
	@Override
	public String getTextForPosition(int position) {
		return PAGES[position];
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	/**
	 * Shows a cancelable hint. The positive button stores true under dialogPrefName in the given
	 * preferences, which callers check before showing it again; the negative button only dismisses
	 * it.
	 */
	public void showInfoDialog(final SharedPreferences prefMetam, final String dialogPrefName, final String title, final String message) {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(title);
        dlg.setIcon(android.R.drawable.ic_dialog_info);
        dlg.setCancelable(true);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Do Not Show Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int arg1) {
                    		SharedPreferences.Editor editor = prefMetam.edit();
                    		editor.putBoolean(dialogPrefName, true);
                    		editor.commit();
                        }
        });
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind Me Next Time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int arg1) {
                dlg.dismiss();
            }
        });
        dlg.setMessage(message);
        dlg.show();
	}

	/**
	 * Returns true only when Play services report SUCCESS. A recoverable error shows the library's
	 * error dialog, any other status shows a toast and finishes the activity, and both return
	 * false.
	 */
	protected boolean checkForGoogleServices() {
		boolean result = true;
		
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
   
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                PlayUtils.ErrorDialogFragment.newInstance(status)
                        .show(getSupportFragmentManager(), "ERROR_DIALOG_FRAGMENT");
            } else {
                Toast.makeText(this, getString(R.string.google_play_service_not_installed), Toast.LENGTH_LONG).show();
                finish();
            }
            result = false;
        }
        
        return result;
	}

}
