/*
 * Shows a swipeable gallery of one species' photos, one ImageFragment page per file name that
 * Utility lists for the fact sheet named in the launching intent, opening on the intent's "index"
 * page. The species name and image list sit in static fields because the static ImageFragment
 * reads them directly while building each page; onRestart puts this activity's own values back
 * into them. A page-change listener swaps an indicator drawable chosen by the current file name,
 * and the button opens FactSheet with the same species and the incoming "Genus" list.
 */
package org.galrefen.agps21;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import org.galrefen.agps21.utility.Utility;

public class PhotoViewer extends MyMenuActivity {

    /**
     * Shared with ImageFragment, which rewrites it in place each time a page view is built:
     * underscores become spaces and one trailing dot is dropped.
     */
    private static String selectedFactSheet;
    /**
     * Page order is the order of this list: the adapter counts it, fragments index into it, and
     * setIndicatorImage reads the same index.
     */
    protected static ArrayList<String> imageArray;
    private String incomingFactSheet;
    private ArrayList<String> factSheetResults;
    /**
     * This instance's own reference to its list, kept so onRestart can restore the shared field.
     */
    private ArrayList<String> mImageArray;
    private Context mContext;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_viewer_main);
        mContext = this;
        // The launching intent must carry extras; with none, getExtras returns null and the next
        // line throws.
        final Bundle extras = getIntent().getExtras();
        factSheetResults = extras.getStringArrayList("Genus");
        incomingFactSheet = extras.getString("factSheet");
        selectedFactSheet = incomingFactSheet;

        Utility utility = Utility.getInstance(this);
        // Must be assigned before the adapter is attached, since getCount reads this static list.
        imageArray = utility.getAvailableImages(selectedFactSheet);
        mImageArray = imageArray;

        // The first selected image is index
        final int index = extras.getInt("index");

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mImageView = findViewById(R.id.viewPagerIndicator);
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // index must lie within imageArray, because the next line calls imageArray.get(index)
        // directly.
        mViewPager.setCurrentItem(index);
        // The listener is only added below, so the opening page's indicator is set here by hand.
        setIndicatorImage(index);

        // Set the indicator image in the photo viewer
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                setIndicatorImage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Pass information to FactSheet for display
        Button factSheetButton = findViewById(R.id.factSheetButton);

        factSheetButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Bundle b = new Bundle();
                // Passes the unmodified intent value, not the shared static that fragments
                // rewrite.
                b.putString("Selected", incomingFactSheet);
                b.putStringArrayList("Genus", factSheetResults);
                Intent factSheetIntent = new Intent(mContext, FactSheet.class);
                factSheetIntent.putExtras(b);
                startActivity(factSheetIntent);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A viewer opened meanwhile for another species replaced the shared fields, so this one
        // takes its own back before its pager reads them.
        selectedFactSheet = incomingFactSheet;
        imageArray = mImageArray;
    }

    /**
     * Picks the indicator from the file name at page i, not from i itself. Example: with
     * ["leaf1.jpg", "bark1.jpg", "map.jpg"], page 1 is "bark1.jpg" and shows five_of_seven, page 2
     * shows seven_of_seven.
     */
    private void setIndicatorImage(int i) {
        switch (imageArray.get(i)) {
            case "leaf1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.one_of_seven));
                break;
            case "flower1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.two_of_seven));
                break;
            case "fruit1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.three_of_seven));
                break;
            case "twig1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.four_of_seven));
                break;
            case "bark1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.five_of_seven));
                break;
            case "form1.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.six_of_seven));
                break;
            case "map.jpg":
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.seven_of_seven));
                break;
            // Any file name outside the seven known ones gets the same drawable as "leaf1.jpg".
            default:
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.one_of_seven));
                break;
        }
    }

    /**
     * One page per entry of the shared imageArray.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return an ImageFragment (defined as a static inner class below).
            Fragment frag = new ImageFragment();

            Bundle args = new Bundle();
            // Page positions are stored 1-based; ImageFragment subtracts 1 again, so position 0
            // becomes section 1 and reads imageArray index 0.
            position = position + 1;
            args.putInt(ImageFragment.ARG_SECTION_NUMBER, position);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public int getCount() {
            // Reads the shared static list rather than mImageArray, which is why onRestart must
            // restore that field.
            return PhotoViewer.imageArray.size();
        }
    }

    /**
     * Being static, it reaches activity state only through PhotoViewer's static fields and its
     * argument bundle.
     */
    public static class ImageFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.image_fragment, container, false);
            StringBuilder imageFile = new StringBuilder();
            String displaySpeciesName, currentImageString;
            String storageFilePath = AppPreferences.getInstance(getActivity()).getStorageFilePathPref();

            // For use in retrieving photos from external storage
            storageFilePath += "/vTree";

            // Must be updated using _ instead of spaces due to coming from FactSheet activity
            selectedFactSheet = selectedFactSheet.replace("_", " ");
            // selectedFactSheet must be non-empty here, or charAt(-1) throws. Example:
            // "Acer_rubrum." becomes "Acer rubrum".
            if (selectedFactSheet.charAt(selectedFactSheet.length() - 1) == '.')
                selectedFactSheet = selectedFactSheet.substring(0, selectedFactSheet.length() - 1);

            // Get the current slide number and appropriate image
            Bundle args = getArguments();
            int imageArrayIndex = args.getInt(ARG_SECTION_NUMBER) - 1;
            String imageName = PhotoViewer.imageArray.get(imageArrayIndex);

            // A slash is put before the preference value. Example: storage "/data", species "Acer
            // rubrum", image "leaf1.jpg" gives "//data/vTree/VT_Assets/Fact_Sheets/images/Acer
            // rubrum/leaf1.jpg".
            imageFile.append("/").append(storageFilePath).append("/VT_Assets/Fact_Sheets/images/").append(selectedFactSheet).append("/").append(imageName);
            // Image label shown to the user, without the "1.jpg" / ".jpg" suffix
            currentImageString = imageName.replace("1.jpg", "");
            // The "1.jpg" replace must come first: "leaf1.jpg" becomes "leaf", while "map.jpg"
            // only matches here and becomes "map".
            currentImageString = currentImageString.replace(".jpg", "");

            File imageF = new File(imageFile.toString());

            // When the file is missing, the page is returned with the layout's defaults and no
            // label or image set.
            if (imageF.exists()) {
                // Populate the view
                Bitmap bmp = BitmapFactory.decodeFile(imageF.getAbsolutePath());
                final ImageView image = rootView.findViewById(R.id.imageView);
                displaySpeciesName = selectedFactSheet.replace("_", " ");
                TextView speciesName = rootView.findViewById(R.id.speciesTextView);
                // Example: "Acer rubrum (leaf)".
                String combinedString = String.format("%s (%s)", displaySpeciesName, currentImageString);
                SpannableString spannedLabel = new SpannableString(combinedString);
                // Italic covers only the species name, from index 0 to its length, not the
                // bracketed image label.
                spannedLabel.setSpan(new StyleSpan(Typeface.ITALIC), 0, displaySpeciesName.length(), 0);
                spannedLabel.setSpan(new RelativeSizeSpan(1.00f), 0, spannedLabel.length(), 0);
                speciesName.setText(spannedLabel);

                // decodeFile yields null for a file it cannot decode, so the placeholder is shown
                // instead.
                if (bmp != null) {
                    image.setImageBitmap(bmp);
                } else {
                    image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vt_no_image));
                }
            }
            return rootView;
        }
    }
}
