/*
 * Gives a screen with a scaled back arrow in the action bar and an options menu for fact-sheet
 * downloads, the about page and licences. The menu is shown only when the launching intent lacks a
 * true isDownloadingLocal extra. Choosing fact sheets opens a two-item dialog. The choice is
 * stored in AppPreferences before the screen starts either DownloadHandler or
 * ObtainLocationActivity and closes itself.
 */
package org.galrefen.agps21;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.galrefen.agps21.list_helper.ListItem;
import org.galrefen.agps21.list_helper.ListItemAdapter;

public class MyMenuActivity extends FragmentActivity
{
	private Activity mActivity;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// Keeps this activity for the dialog and listener code below, which runs inside anonymous
		// classes.
		mActivity = this;
        super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// The left_arrow drawable must be a BitmapDrawable for this cast; it is scaled to 35
			// by 65 pixels for the up indicator.
			final Bitmap b = ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.left_arrow)).getBitmap();
			final BitmapDrawable d = new BitmapDrawable(getResources(),
					Bitmap.createScaledBitmap(b, 35, 65, true));
			getActionBar().setHomeAsUpIndicator(d);
		}
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false shows no menu, which happens when this screen was opened for a local
		// download.
		if (! getIntent().getBooleanExtra("isDownloadingLocal", false)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.about_menu, menu);
			return true;
		}
		return false;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getTitle() == null){
			// A titleless item is treated as back, and the check runs before any title comparison
			// so a null title is never compared.
			onBackPressed();
		} else if (item.getTitle().equals(getString(R.string.menu_fact_sheets)))
		{
			final AppPreferences appPrefs = new AppPreferences(this);
		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setTitle("Download options...");
		    
		    String[] list = {"Download all", "Download for area"};
		    ArrayList<ListItem> items = new ArrayList<ListItem>();
		    ListView modeList = new ListView(mActivity);
		    
		    for (int ii = 0; ii < list.length; ii++)
		    	items.add(new ListItem(list[ii]));
		    
		    ListItemAdapter dataAdapter = new ListItemAdapter(mActivity, R.layout.list_view_item, items);
		    modeList.setCacheColorHint(0);
		    modeList.setAdapter(dataAdapter);
		    builder.setView(modeList);
		    final AlertDialog alertDialog = builder.create();
		    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
			    	if (position == 0){
			    		appPrefs.putOptionChosen("Option One");
				    	Intent intent = new Intent(mActivity, DownloadHandler.class);
				    	// The download runs in a new task that clears the existing one, with
				    	// "necessary" set to false.
				    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    	Bundle bundle = new Bundle();
				    	bundle.putBoolean("necessary", false);
				    	intent.putExtras(bundle);
						startActivity(intent);
						// The dialog goes before its screen, so no window is left behind.
						alertDialog.dismiss();
						finish();

			    	}
			    	else if (position == 1) {
			    		// The second choice first obtains a location, passing isDownloadingLocal
			    		// as true.
			    		appPrefs.putOptionChosen("Option Two");
			    		Intent intent = new Intent(mActivity, ObtainLocationActivity.class);
			    		intent.putExtra("isDownloadingLocal", true);
			    		startActivity(intent);
			    		alertDialog.dismiss();
			    		finish();
			    	}
			    }
			});
		    alertDialog.show();
		}
		else if (item.getTitle().equals(getString(R.string.menu_about_this_app)))
		{
			 startActivity(new Intent(this, About.class));
		} else if (item.getTitle().equals(getString(R.string.menu_open_source_licenses))){
			startActivity(new Intent(getBaseContext(), OpenSourceLicenseActivity.class));
		}
		
		// Every branch falls through to the superclass handler, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
}
