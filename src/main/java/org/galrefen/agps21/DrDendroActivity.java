/*
 * Collects a name, email address, comments and an optional tree photo, and sends them as one JSON
 * POST along with the latitude, longitude and elevation stored in AppPreferences. The photo comes
 * from the camera, which writes into a MediaStore row inserted once storage permission is held, or
 * from the gallery. Both sources go through scaleRotateAndDisplayBitmap, which shrinks, rotates
 * and shows the picture, then JPEG-encodes it into byteArray for submitRequest. Name and email are
 * kept in the default shared preferences and filled back in each time the screen opens.
 */
package org.galrefen.agps21;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galrefen.agps21.models.DrDendroContactRequest;
import org.galrefen.agps21.utility.Utility;

public class DrDendroActivity extends MyMenuActivity{
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText commentsEditText;
    private ImageView treeImageView;
    private Button takePictureButton;
    private Button attachPictureFromGalleryButton;
    private Button submitButton;
    private String name;
    private String email;
    private String comments;
    /**
     * The MediaStore row the camera writes into; it stays null until storage permission is
     * granted.
     */
    private Uri imageUri;
    /**
     * Set only after a camera picture loads; it tells onDestroy to keep the row in imageUri.
     */
    private boolean mPictureTaken;
    /**
     * Latest photo as JPEG bytes held as ints from 0 to 255. It is null until a picture loads, and
     * then passed as null to the request. Each later picture replaces it.
     */
    private int[] byteArray;


    /**
     * Request codes let onActivityResult tell a camera result from a gallery pick.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1, REQUEST_IMAGE_LOAD = 2;
    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored there.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;


    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr_dendro);

        nameEditText = findViewById(R.id.name);
        emailEditText = findViewById(R.id.email);
        commentsEditText = findViewById(R.id.comments);
        treeImageView = findViewById(R.id.treeImageView);

        submitButton = findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read and trimmed on each tap, so input of spaces alone counts as
                // empty.
                name = nameEditText.getText().toString().trim();
                email = emailEditText.getText().toString().trim();
                comments = commentsEditText.getText().toString().trim();
                // Email is checked before the empty-field test, so a blank email shows the
                // invalid-address dialog; the second dialog then only catches a blank name or
                // comments.
                if (!validEmail()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrDendroActivity.this);
                    builder.setMessage("Please enter a valid email address.");
                    builder.setCancelable(false);
                    builder.setTitle("Invalid Email Address");
                    // Cancelable is off, so only this OK button closes the dialog.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return;
                }
                if (name.equals("") || email.equals("") || comments.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrDendroActivity.this);
                    builder.setMessage("Please enter information for all required fields (Name, Email, & Comments).");
                    builder.setCancelable(false);
                    builder.setTitle("Missing Info");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    // Name and email are committed before sending, so they are restored next time
                    // even if the request fails.
                    saveValues();
                    submitRequest();
                }
            }
        });

        takePictureButton = findViewById(R.id.takePictureButton);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareCameraActivity();
            }
        });

        attachPictureFromGalleryButton = findViewById(R.id.attachPictureFromGalleryButton);

        attachPictureFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageFromGallery();
            }
        });

        // Only name and email are restored; comments always start empty.
        populateValues();

        // Without storage permission no MediaStore row exists yet. Both branches ask the same way,
        // and onRequestPermissionsResult inserts the row once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Declined once before: asked again, so a picture can still be taken.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                // The callback method gets the result of the request.
            }
        } else {
            setImageUri();
        }

    }

    /**
     * Runs once storage permission is held, from onCreate or from the permission callback.
     */
    private void setImageUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        // Inserts an empty MediaStore row when the screen opens, so the camera can write the
        // full-size picture into it. onDestroy removes it if no picture was taken.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onDestroy() {
        // Deletes the row only when the screen is closing for good and no camera picture was
        // loaded; a recreated screen keeps it.
        if (isFinishing() && imageUri != null && !mPictureTaken) {
            getContentResolver().delete(imageUri, null, null);
        }
        super.onDestroy();
    }

    private void prepareCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera saves the full-size photo to imageUri instead of returning
        // it, which is why onActivityResult reads from that URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void chooseImageFromGallery() {
        // ACTION_PICK on the images collection returns the chosen item's content URI in the result
        // data.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_LOAD);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setImageUri();
                }
                return;
            }
        }
    }

    private boolean validEmail(){
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        // The pattern carries both anchors, so find still requires the whole string to match.
        return matcher.find();
    }

    private void populateValues(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String name = prefs.getString(getResources().getString(R.string.prefs_name), "");
        String email = prefs.getString(getResources().getString(R.string.prefs_email), "");
        nameEditText.setText(name);
        emailEditText.setText(email);
    }

    private void saveValues(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        // The keys come from string resources, the same ones populateValues reads; commit writes
        // them synchronously before submitRequest runs.
        edit.putString(getString(R.string.prefs_name), name);
        edit.putString(getString(R.string.prefs_email), email);
        edit.commit();
    }

    private void submitRequest(){
        String latitude = AppPreferences.getInstance(this).getLatitude();
        String longitude = AppPreferences.getInstance(this).getLongitude();
        String elevation = AppPreferences.getInstance(this).getElevation();

        // byteArray is null when no picture was attached.
        DrDendroContactRequest drDendroContactRequest = new DrDendroContactRequest(this,name, email, comments, latitude, longitude, elevation, byteArray);

        Gson gson = new Gson();

        // Gson builds the JSON from the request object's fields.
        String requestJson = gson.toJson(drDendroContactRequest);

        Utility.makePostRequest(requestJson, this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera returns no data here; the picture is read back from imageUri, whose file path
        // is also used for EXIF. mPictureTaken is set only once that read succeeds.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                String filePath = "";
                try {
                    Bitmap thePictureTaken = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    mPictureTaken = true;
                    filePath = getRealPathFromURI(imageUri);
                    scaleRotateAndDisplayBitmap(thePictureTaken, filePath);
                } catch (Exception e) {
                    Toast.makeText(this, "The picture could not be loaded.", Toast.LENGTH_LONG).show();
                }
            }

        } else if (requestCode == REQUEST_IMAGE_LOAD) {
            // A cancelled pick has no data and leaves the current photo in place.
            if (resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                // A picked image without a row or a file-path column has no path, and decoding
                // it fails below with a notice.
                String filePath = getRealPathFromURI(selectedImage);

                Bitmap thePictureTaken = BitmapFactory.decodeFile(filePath);
                scaleRotateAndDisplayBitmap(thePictureTaken, filePath);
            }
        }
    }

    private void scaleRotateAndDisplayBitmap(Bitmap thePictureTaken, String filePath) {
        try {
            int scaleTo = 1000;
            // Width is fixed at 1000 and height keeps the aspect ratio: a 4000x3000 image becomes
            // 1000x750. This is integer math, so a very large height times 1000 could overflow.
            int scaledHeight = thePictureTaken.getHeight() * scaleTo / thePictureTaken.getWidth();
            thePictureTaken = Bitmap.createScaledBitmap(thePictureTaken, scaleTo, scaledHeight, true);

            Matrix matrix = new Matrix();
            try{
                ExifInterface exif = new ExifInterface(filePath);
                // The default 0 matches no rotation case, so a missing tag leaves the picture as
                // it is.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                    default:
                        // A full 360-degree turn, so normal and unknown orientations keep the
                        // image upright as stored.
                        matrix.postRotate(360);
                        break;
                }
            }catch(Exception e){

            }

            // Rotation runs after scaling, so a 90-degree photo scaled to 1000x750 ends up
            // 750x1000. When EXIF cannot be read, the matrix stays identity and the size is
            // unchanged.
            thePictureTaken = Bitmap.createBitmap(thePictureTaken, 0, 0, thePictureTaken.getWidth(), thePictureTaken.getHeight(), matrix, true);

            treeImageView.setImageBitmap(thePictureTaken);
            treeImageView.setVisibility(View.VISIBLE);
            // byteArray is replaced only after the new picture is shown.
            compressImage(thePictureTaken);

        } catch (Exception e) {
            e.printStackTrace();
            // The photo shown, if any, is still the one that will be sent.
            Toast.makeText(this, "The picture could not be loaded.", Toast.LENGTH_LONG).show();
        }
    }

    private void compressImage(Bitmap thePictureTaken) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 35 of 100 trades detail for a smaller request body.
        thePictureTaken.compress(Bitmap.CompressFormat.JPEG, 35, stream);
        byte[] jpegBytes= stream.toByteArray();

        byteArray = new int[jpegBytes.length];

        // store the bytes as unsigned values
        for(int index=0;index<jpegBytes.length;index++){
            // Masking undoes sign extension: byte -1 (0xFF) becomes 255.
            int unsignedByte = jpegBytes[index]&0xff;
            byteArray[index] = unsignedByte;
        }

    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Takes only the top-left quarter in each dimension before rotating: a 1000x750 source
        // uses the 250x187 region at (0,0).
        return Bitmap.createBitmap(source, 0, 0, source.getWidth()/4, source.getHeight()/4,
                matrix, true);
    }

    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        // Returns null when the query finds no row or the provider has no file path column.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // Only the first row's path is used, and only after moveToFirst succeeds.
        if(cursor.moveToFirst() && column_index >= 0){
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

}
