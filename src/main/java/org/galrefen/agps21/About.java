package org.galrefen.agps21;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells what the app is; opened from the menu.
 */
public class About extends MyMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_about_this_app);
		TextView aboutText = new TextView(this);
		// setPadding takes pixels, not dp, so the margin looks smaller on denser screens.
		aboutText.setPadding(32, 32, 32, 32);
		aboutText.setText(R.string.about_text);
		setContentView(aboutText);
	}
}
