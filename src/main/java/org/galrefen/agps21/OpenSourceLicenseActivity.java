/*
 * Shows the open source licenses layout in a FragmentActivity whose title is set to "Open Source
 * Licenses".
 */
package org.galrefen.agps21;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class OpenSourceLicenseActivity extends androidx.fragment.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_license);
        setTitle("Open Source Licenses");
    }
}
