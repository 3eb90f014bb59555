package org.galrefen.agps21;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fragment that shows the open source license texts, followed by the Apache license read from the assets.
 */
public class OpenSourceLicenseActivityFragment extends Fragment {

    public OpenSourceLicenseActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_open_source_license, container, false);

        TextView textView = view.findViewById(R.id.textView1);
        TextView textView2 = view.findViewById(R.id.textView2);

        String licenseText = "";
        // getActivity() is only non-null while attached, which holds during onCreateView.
        AssetManager assetManager = getActivity().getAssets();
        InputStream inputStream = null;
        try {
            String s;
            // Lines are joined with a space, so the file's own line breaks are lost; only "@@"
            // markers become newlines in the text shown.
            inputStream = assetManager.open("Apache_License.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buf = new StringBuilder();
            while ((s = in.readLine()) != null) buf.append(s + " ");
            licenseText = buf.toString();
            // "@@" marks line breaks in the asset file
            licenseText = licenseText.replace("@@", "\n");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream, and so the reader on it, is closed after reading or a read error.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null stream means the asset could not be opened, and both views then keep their layout
        // text. A read failure after opening still shows the headers with whatever text was read.
        if (inputStream != null) {
            textView.setText(getString(R.string.android_open_source_license_string) + " \n " + licenseText);
            // The same license text follows both headers, each view getting its own copy.
            textView2.setText(getString(R.string.google_gson_license_string) + " \n" + licenseText);
        }
        return view;
    }
}
