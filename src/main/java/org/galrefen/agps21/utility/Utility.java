/*
 * Provides helper routines for the app's species data: listing files to fetch, downloading them to
 * local storage, posting a contact request, reading text over basic authentication, parsing
 * species JSON, and building an HTML fact sheet from an asset template. A Context held by each
 * instance supplies assets, string resources, system services and the database helper, while the
 * static makePostRequest uses the Context it is passed. getNecessaryFileURLs yields relative or
 * absolute paths that httpDownload resolves against the configured base URL. The fact sheet
 * builder and getAvailableImages look for images under a VT_Assets/Fact_Sheets/images folder, the
 * layout into which httpDownload rewrites image output paths.
 */
package org.galrefen.agps21.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.galrefen.agps21.AppPreferences;
import org.galrefen.agps21.R;
import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.database.DatabaseHelper;

/**
 * Common helper functions
 */
public class Utility {

    /**
     * Set by getInstance on its first call; instances made with the public constructor are
     * separate and leave this field untouched.
     */
    public static Utility utility;

    /**
     * Source of assets, string resources, system services and the database helper for the instance
     * methods.
     */
    private Context mContext;

    public Utility(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's Context is kept; later calls return the same object whatever Context
     * they pass.
     */
    public static Utility getInstance(Context context) {
        if (utility == null) {
            utility = new Utility(context);
        }
        return utility;
    }

    /**
     * Get a String ArrayList of the paths of all needed files
     *
     * @return species thumbnail paths followed by the entries of grid_file_directory.txt
     */
    public ArrayList<String> getNecessaryFileURLs() {
        // Thumbnails are added first, so the list holds every thumbnail path followed by the
        // asset's lines in file order.
        ArrayList<VTreeSpecies> speciesList = getAllSpecies();
        ArrayList<String> necessaryFileURLs = new ArrayList<>();
        for (VTreeSpecies species : speciesList) {
            necessaryFileURLs.add(species.getThumbnailPath());
        }
        BufferedReader bufferedReader = null;
        try {
            // The asset lists one path per line; each line is added unchanged, and a blank line is
            // added as an empty string because readLine returns "" rather than null for it.
            InputStream inputStream = mContext.getAssets().open("grid_file_directory.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String line = null;
        try {
            line = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (line != null) {
            necessaryFileURLs.add(line);
            try {
                line = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, three species and a two-line asset give five entries.
        return necessaryFileURLs;
    }

    /**
     * Performs a file download given a URL
     *
     * @param inURL          the URL of the file to download
     * @param outFilePathStr Where to save the file on local storage
     * @return The path of the newly created file on local storage or null on failure
     */
    public String httpDownload(String inURL, String outFilePathStr) {
        // Starts as the caller's path and is replaced below by the possibly rewritten path, so the
        // caller learns where the file actually went.
        String returnPath = outFilePathStr;
        try {
            URL url;
            // Any URL containing "http" anywhere counts as absolute; otherwise it is appended to
            // vtree_base_url. Spaces become %20 either way, so "images/Acer rubrum/leaf1.jpg" is
            // fetched as the base URL plus "images/Acer%20rubrum/leaf1.jpg".
            if (inURL.contains("http")) {
                url = new URL(inURL.replace(" ", "%20"));
            } else {
                url = new URL(mContext.getString(R.string.vtree_base_url) + inURL.replace(" ", "%20"));
            }
            // For example, "/x/images/a.jpg" becomes "/x/VT_Assets/Fact_Sheets/images/a.jpg".
            // Paths already under Fact_Sheets are skipped so the rewrite is not applied twice.
            if (outFilePathStr.contains("images") && !outFilePathStr.contains("/VT_Assets/Fact_Sheets")) {
                //Checks if the file name is meant to be for a fact sheet image. If it is then it is altered to have it be properly placed
                outFilePathStr = outFilePathStr.replace("/images", "/VT_Assets/Fact_Sheets/images");
            }
            // The returned path keeps any %20 sequences; only the File built next uses real
            // spaces.
            returnPath = outFilePathStr;
            File file = new File(outFilePathStr.replace("%20", " "));
            // The result of mkdirs is ignored, so a folder that can't be made surfaces as an
            // exception when the output stream is opened.
            file.getParentFile().mkdirs();

            // An existing file is treated as already downloaded, with no size or content check, so
            // it is returned without fetching again.
            if (file.exists()) {
                return returnPath;
            }

            // The file is made only once the server answers, and both streams are closed on every
            // path. A download that fails partway leaves no partial file to count as done.
            try (InputStream fileInputStream = (InputStream) url.getContent();
                 FileOutputStream outStream = new FileOutputStream(file)) {

                //counter variable
                int downloadCount;

                // Copies in 1 KB chunks until read reports no more bytes.
                byte[] buffer = new byte[1024];

                while ((downloadCount = fileInputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, downloadCount);
                }
            } catch (Exception partial) {
                file.delete();
                // Rethrowing hands the failure to the outer handler, which turns it into a null
                // result.
                throw partial;
            }
        } catch (Exception ex) {
            //Don't throw this exception. Abort and report failure
            ex.printStackTrace();
            // Null is the only failure signal, so callers must check for it before using the path.
            returnPath = null;
        }
        return returnPath;
    }

    /**
     * Makes a POST request with a JSON body
     */
    public static void makePostRequest(final String requestString, final Context context) {
        // Shown before the request is queued and dismissed by whichever of the two listeners runs.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle("Sending Request");
        progress.show();
        // Each call has its own queue, which each listener stops so its threads end.
        final RequestQueue queue = Volley.newRequestQueue(context);

        // The endpoint is vtree_api_base_url followed by the fixed path /drdendro/contact.
        String url = String.format("%s/drdendro/contact", context.getString(R.string.vtree_api_base_url));

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // On success the user gets a dialog that can't be cancelled; its OK button
                // finishes the calling screen.
                queue.stop();
                progress.dismiss();
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage("Your request has been sent.");
                dialog.setCancelable(false);
                dialog.setTitle("Request sent");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((Activity) context).finish();
                    }
                });
                dialog.show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure, including a timeout after all retries, shows the same kind of
                        // non-cancellable dialog, which also finishes the screen on OK.
                        queue.stop();
                        progress.dismiss();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setMessage("There was an error sending your request.  Please try again later.");
                        dialog.setCancelable(false);
                        dialog.setTitle("Error");
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                ((Activity) context).finish();
                            }
                        });
                        dialog.show();
                    }
                }
        ) {

            // These overrides send requestString as the raw body with a JSON content type, in
            // place of Volley's default form-encoded parameters.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // getBytes with no argument encodes with the platform's default charset.
                return requestString.getBytes();
            }
        };

        // Sets a 5000 ms timeout with Volley's default retry count and a backoff multiplier of 1,
        // so each retry waits the same 5 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

        queue.add(stringRequest);
    }

    /**
     * Gets a list of all species in the database
     *
     * @return ArrayList of all the species
     */
    public ArrayList<VTreeSpecies> getAllSpecies() {
        // Delegates to the shared database helper built from this instance's Context.
        return DatabaseHelper.getInstance(mContext).getAllSpecies();
    }

    /**
     * Gets the number of species in the database
     *
     * @return The number of species in the table
     */
    public int getSpeciesCount() {
        return DatabaseHelper.getInstance(mContext).getSpeciesCount();
    }

    /**
     * Determines if there is an active wifi or mobile network connection
     *
     * @return A boolean on whether or not there is an available connection
     */
    public boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only Wi-Fi and mobile types count. Any other network type, or no active network, gives
        // false.
        if (activeNetInfo != null) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the text at the given URL using basic authentication
     *
     * @param urlString the URL to read
     * @return the response body, or null on failure
     */
    public String downloadWithAuth(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            // Both credentials come from string resources and are sent with each request.
            String username = mContext.getString(R.string.basic_auth_username);
            String password = mContext.getString(R.string.basic_auth_password);
            URL url = new URL(urlString);
            String authorization = username + ":" + password;

            urlConnection = (HttpURLConnection) url.openConnection();
            // The header value is "Basic " plus the Base64 of "username:password" in UTF-8;
            // NO_WRAP keeps line breaks out of the header.
            urlConnection.setRequestProperty("Authorization", "Basic " +
                    Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP));
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder out = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Every line gets '\n' appended, so the result always ends with a newline when any
            // line was read, and CRLF endings come back as LF.
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append('\n');
            }
            inputStream.close();
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives null, including an HTTP error status, because getInputStream
            // throws for those.
            return null;
        } finally {
            // Also releases the stream and connection when reading fails partway.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Parses a JSON array of species
     *
     * @param inputString the JSON text
     * @return the parsed species, or an empty list on failure
     */
    public ArrayList<VTreeSpecies> getTreesFromJson(String inputString) {
        try {
            Type type = new TypeToken<ArrayList<VTreeSpecies>>() {
            }.getType();
            // Date fields in the JSON must use a year-month-day, 'T', hour-minute-second pattern
            // with no zone or fraction, or parsing fails.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            return gson.fromJson(inputString, type);
        } catch (Exception e) {
            // Malformed JSON lands here, so callers get an empty list and can't tell a parse
            // failure from an empty array.
            return new ArrayList<>();
        }
    }

    /**
     * Builds the HTML fact sheet for a species from the generic template
     *
     * @param species the species to describe
     * @return the filled-in HTML, or an empty string if the template can't be read
     */
    public String getFactSheetString(final VTreeSpecies species, Context context) {

        String returnString = "";

        AssetManager assetManager = mContext.getAssets();

        // Preferences are read through the context parameter, while assets come from mContext. The
        // folder is the storage path, then "/vTree/VT_Assets/Fact_Sheets/images/", then the Latin
        // name.
        String customBaseImagePath = String.format("file://%s/VT_Assets/Fact_Sheets/images/%s", AppPreferences.getInstance(context).getStorageFilePathPref() + "/vTree", species.getLatinName());

        // A Latin name ending in '.', such as "Acer sp.", would leave the folder path ending in a
        // dot, so one trailing dot is dropped and ".../Acer sp" is used.
        if (customBaseImagePath.charAt(customBaseImagePath.length() - 1) == '.') {
            customBaseImagePath = customBaseImagePath.substring(0, customBaseImagePath.length() - 1);
        }

        String leafPath = customBaseImagePath + "/leaf1.jpg";
        String flwrPath = customBaseImagePath + "/flower1.jpg";
        String fruitPath = customBaseImagePath + "/fruit1.jpg";
        String twigPath = customBaseImagePath + "/twig1.jpg";
        String barkPath = customBaseImagePath + "/bark1.jpg";
        String formPath = customBaseImagePath + "/form1.jpg";
        String mapPath = customBaseImagePath + "/map.jpg";

        File leafImage = new File(leafPath.replace("file://", ""));
        File flwrImage = new File(flwrPath.replace("file://", ""));
        File fruitImage = new File(fruitPath.replace("file://", ""));
        File twigImage = new File(twigPath.replace("file://", ""));
        File barkImage = new File(barkPath.replace("file://", ""));
        File formImage = new File(formPath.replace("file://", ""));
        File mapImage = new File(mapPath.replace("file://", ""));

        boolean leafImgExists = leafImage.exists();
        boolean flwrImgExists = flwrImage.exists();
        boolean fruitImgExists = fruitImage.exists();
        boolean twigImgExists = twigImage.exists();
        boolean barkImgExists = barkImage.exists();
        boolean formImgExists = formImage.exists();
        boolean mapImgExists = mapImage.exists();

        try {
            InputStream in = assetManager.open("genericFactSheet.txt");
            // The "\A" delimiter makes the whole stream a single token, and an empty template
            // gives "".
            Scanner s = new Scanner(in).useDelimiter("\\A");
            returnString = s.hasNext() ? s.next() : "";
            s.close();

            // A link is removed when the species has no URL for that image or its local file is
            // missing. The search text must match the template exactly, or the link stays in the
            // page.
            if (species.getLeafImageURL() == null || !leafImgExists) {
                returnString = returnString.replace("<a href='{leafImage}'><img src='{leafImage}' alt='leaf' height='100' border='0'/></a>", "");
            }
            if (species.getFlowerImageURL() == null || !flwrImgExists) {
                returnString = returnString.replace("<a href='{flowerImage}'><img src='{flowerImage}' alt='flower' height='100' border='0'/></a>", "");
            }
            if (species.getFruitImageURL() == null || !fruitImgExists) {
                returnString = returnString.replace("<a href='{fruitImage}'><img src='{fruitImage}' alt='fruit' height='100' border='0'/></a>", "");
            }
            if (species.getTwigImageURL() == null || !twigImgExists) {
                returnString = returnString.replace("<a href='{twigImage}'><img src='{twigImage}' alt='twig' height='100' border='0'/></a>", "");
            }
            if (species.getBarkImageURL() == null || !barkImgExists) {
                returnString = returnString.replace("<a href='{barkImage}'><img src='{barkImage}' alt='bark' height='100' border='0'/></a>", "");
            }
            if (species.getFormImageURL() == null || !formImgExists) {
                returnString = returnString.replace("<a href='{formImage}'><img src='{formImage}' alt='form' height='100' border='0'/></a>", "");
            }
            if (species.getMapImageURL() == null || !mapImgExists) {
                returnString = returnString.replace("<a href='{mapImage}'><img src='{mapImage}' alt='map' height='100' border='0'/></a>", "");
            }

            // An empty description yields no text at all. A non-empty one is HTML-escaped and
            // wrapped with a bold label and <br>, so "Opposite & simple" becomes
            // "<strong>Leaf:</strong> Opposite &amp; simple<br>".
            String leafDescription = !species.getLeafDescription().isEmpty() ? String.format("<strong>Leaf:</strong> %s<br>", TextUtils.htmlEncode(species.getLeafDescription())) : "";
            String flwrDescription = !species.getFlowerDescription().isEmpty() ? String.format("<strong>Flower:</strong> %s<br>", TextUtils.htmlEncode(species.getFlowerDescription())) : "";
            String fruitDescription = !species.getFruitDescription().isEmpty() ? String.format("<strong>Fruit:</strong> %s<br>", TextUtils.htmlEncode(species.getFruitDescription())) : "";
            String twigDescription = !species.getTwigDescription().isEmpty() ? String.format("<strong>Twig:</strong> %s<br>", TextUtils.htmlEncode(species.getTwigDescription())) : "";
            String barkDescription = !species.getBarkDescription().isEmpty() ? String.format("<strong>Bark:</strong> %s<br>", TextUtils.htmlEncode(species.getBarkDescription())) : "";
            String formDescription = !species.getFormDescription().isEmpty() ? String.format("<strong>Form:</strong> %s<br>", TextUtils.htmlEncode(species.getFormDescription())) : "";

            returnString = returnString.replace("{leafDescription}", leafDescription);
            returnString = returnString.replace("{flowerDescription}", flwrDescription);
            returnString = returnString.replace("{fruitDescription}", fruitDescription);
            returnString = returnString.replace("{twigDescription}", twigDescription);
            returnString = returnString.replace("{barkDescription}", barkDescription);
            returnString = returnString.replace("{formDescription}", formDescription);
        } catch (IOException e) {
            e.printStackTrace();
            // Reached when the template asset can't be read. The partly built string is returned
            // without the name and image substitutions below; if the asset could not be opened,
            // this is "".
            return returnString;
        }

        // Names and family are HTML-escaped so characters such as '&' or '<' can't break the page
        // markup.
        returnString = returnString.replace("{genus}", TextUtils.htmlEncode(species.getGenus()));
        returnString = returnString.replace("{species}", TextUtils.htmlEncode(species.getSpecies()));
        returnString = returnString.replace("{common}", TextUtils.htmlEncode(species.getCommonName()));
        returnString = returnString.replace("{authors}", TextUtils.htmlEncode(species.getAuthors()));
        returnString = returnString.replace("{family}", TextUtils.htmlEncode(species.getFamily()));

        // These replacements must run after the link removals above, because the removal strings
        // match the raw {...Image} placeholders and would no longer be found once those are
        // filled.
        returnString = returnString.replace("{leafImage}", TextUtils.htmlEncode(leafPath));
        returnString = returnString.replace("{flowerImage}", TextUtils.htmlEncode(flwrPath));
        returnString = returnString.replace("{fruitImage}", TextUtils.htmlEncode(fruitPath));
        returnString = returnString.replace("{twigImage}", TextUtils.htmlEncode(twigPath));
        returnString = returnString.replace("{barkImage}", TextUtils.htmlEncode(barkPath));
        returnString = returnString.replace("{formImage}", TextUtils.htmlEncode(formPath));
        returnString = returnString.replace("{mapImage}", TextUtils.htmlEncode(mapPath));

        return returnString;
    }

    /**
     * Lists the species image folder and, for each of seven kinds in the fixed order leaf, flower,
     * fruit, twig, bark, form, map, keeps the first file whose name contains that kind. One
     * trailing dot is dropped, and underscores become spaces, to match the folder name.
     */
    public ArrayList<String> getAvailableImages(String speciesName){

        char c = speciesName.charAt(speciesName.length() -1);

        if (c == '.'){
            speciesName = speciesName.substring(0, speciesName.length()-1);
        }

        String[] fileTypes = {"leaf", "flower", "fruit", "twig", "bark", "form", "map"};

        String baseFilePath = AppPreferences.getInstance(mContext).getStorageFilePathPref() + "/vTree";
        String speciesNameForFilePath = speciesName.replace("_", " ");
        String pathString = "/" + baseFilePath + "/VT_Assets/Fact_Sheets/images/" + speciesNameForFilePath;

        File imagesFolder = new File(pathString);
        // list returns null when the folder is missing or can't be read, and that case is passed
        // on as a null result.
        String[] files = imagesFolder.list();
        ArrayList<String> returnArrayList = new ArrayList<String>();

        if (files != null) {
            for (int i = 0; i < fileTypes.length; i++) {
                for (int j = 0; j < files.length; j++) {
                    // Matching is by substring, so "leaf2.jpg" counts as leaf. list gives no fixed
                    // order, so when several files match a kind, which one is kept is not fixed.
                    if (files[j].contains(fileTypes[i])) {
                        returnArrayList.add(files[j]);
                        break;
                    }
                }
            }
        } else {
            return null;
        }
        // The list may be empty when the folder exists but no file name matches; it holds at most
        // seven names, in kind order.
        return returnArrayList;
    }

    /**
     * Appends each available image path of the species, followed by '|'
     *
     * @param species the species whose image paths are appended
     * @param s       the builder to append to
     * @return the same builder
     */
    public StringBuilder appendImagePaths(VTreeSpecies species, StringBuilder s) {
        // The check uses each image URL, but the stored path is what gets appended, in leaf,
        // flower, fruit, twig, bark, form, map order. For example, a species with only leaf and
        // map URLs adds "leafPath|mapPath|", with a trailing '|'.
        if (species.getLeafImageURL() != null) {
            s.append(String.format("%s|", species.getLeafImagePath()));
        }
        if (species.getFlowerImageURL() != null) {
            s.append(String.format("%s|", species.getFlowerImagePath()));
        }
        if (species.getFruitImageURL() != null) {
            s.append(String.format("%s|", species.getFruitImagePath()));
        }
        if (species.getTwigImageURL() != null) {
            s.append(String.format("%s|", species.getTwigImagePath()));
        }
        if (species.getBarkImageURL() != null) {
            s.append(String.format("%s|", species.getBarkImagePath()));
        }
        if (species.getFormImageURL() != null) {
            s.append(String.format("%s|", species.getFormImagePath()));
        }
        if (species.getMapImageURL() != null) {
            s.append(String.format("%s|", species.getMapImagePath()));
        }
        return s;
    }

    /**
     * Uses the same URL checks and order as appendImagePaths, but adds each path to the given
     * list, which is changed in place and returned.
     */
    public ArrayList<String> addImagePathsToArray(VTreeSpecies species, ArrayList<String> array) {
        if (species.getLeafImageURL() != null) {
            array.add(species.getLeafImagePath());
        }
        if (species.getFlowerImageURL() != null) {
            array.add(species.getFlowerImagePath());
        }
        if (species.getFruitImageURL() != null) {
            array.add(species.getFruitImagePath());
        }
        if (species.getTwigImageURL() != null) {
            array.add(species.getTwigImagePath());
        }
        if (species.getBarkImageURL() != null) {
            array.add(species.getBarkImagePath());
        }
        if (species.getFormImageURL() != null) {
            array.add(species.getFormImagePath());
        }
        if (species.getMapImageURL() != null) {
            array.add(species.getMapImagePath());
        }
        return array;
    }
}
