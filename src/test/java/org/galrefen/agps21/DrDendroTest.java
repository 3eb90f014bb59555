/*
 * Robolectric tests of the question form DrDendroActivity. They fill its fields, attach a picture
 * through a ContentProvider registered under the media store authority, press submit and read what
 * the stub server logged to STUB_RECORDS. Counting the logged lines before submitting lets a test
 * find its own request at that index, or prove that none was sent. Alert dialog titles and toasts
 * show the outcome of validation and of sending.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import android.Manifest;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrDendroTest extends AppTestCase {

    /** The media store as far as the gallery's answer goes: one picture, found by its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by each test before registering the provider. When it is null, the cursor has no
         * rows.
         */
        static String picturePath;
        /**
         * Rows inserted minus rows deleted, so a test can check that a row the form adds is
         * removed again.
         */
        static int rows;

        @Override public boolean onCreate() { return true; }

        /**
         * The uri and selection are ignored: every query gets the single DATA column, so any
         * picked uri resolves to picturePath.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picturePath != null) {
                cursor.addRow(new Object[]{picturePath});
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Each insert appends the next count to the uri, starting at 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, String.valueOf(++rows)); }
        @Override public int delete(Uri uri, String selection, String[] args) { rows--; return 1; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void questionWithAGalleryPhotoIsSentWithTheSavedLocation() throws Exception {
        // The form takes its name and email defaults from the default shared preferences under
        // these resource keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefs_name), "Pat Rivera")
                .putString(app.getString(R.string.prefs_email), "pat@example.org").commit();
        // Only latitude is stored; the request is expected to carry it as the string "35.6".
        AppPreferences.getInstance(app).putLatitude(35.6);
        DrDendroActivity form = Robolectric.buildActivity(DrDendroActivity.class).setup().get();
        assertEquals("Pat Rivera", field(form, R.id.name).getText().toString());
        assertEquals("pat@example.org", field(form, R.id.email).getText().toString());

        Gallery.picturePath = picture(2000, 1500);
        // Registered under MediaStore.AUTHORITY so that the form's queries on the picked uri reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        form.findViewById(R.id.attachPictureFromGalleryButton).performClick();
        Intent pick = nextStarted(form);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The id 7 in the uri is not used by Gallery, which answers every query with picturePath.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        ImageView photo = form.findViewById(R.id.treeImageView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // From the 2000-pixel-wide picture the form shows a bitmap 1000 wide, half size.
        assertEquals(1000, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        field(form, R.id.comments).setText("Which oak has these acorns?");
        // The number of lines logged so far; the new request will be the line at this index.
        int sent = requests().size();
        form.findViewById(R.id.submitButton).performClick();
        // Sending happens off the main thread; waitFor idles the looper until the success dialog
        // shows.
        waitFor(() -> "Request sent".equals(latestDialogTitle()));

        String request = requests().get(sent);
        assertTrue(request.contains("\"Name\":\"Pat Rivera\""));
        assertTrue(request.contains("\"Email\":\"pat@example.org\""));
        assertTrue(request.contains("\"QuestionOrComment\":\"Which oak has these acorns?\""));
        assertTrue(request.contains("\"Latitude\":\"35.6\""));
        // The image is expected as a JSON array whose first element is a number.
        assertTrue(request.matches(".*\"Image\":\\[\\d+,.*"));
    }

    @Test
    public void storageIsAskedForAgainAndAPictureThatCannotBeReadIsReportedAndItsRowRemoved() {
        // With a rationale to show, the form is expected to request the storage permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        DrDendroActivity declined = Robolectric.buildActivity(DrDendroActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(declined).getLastRequestedPermission().requestedPermissions[0]);
        // Takes one started intent off the queue so that the next call gets the intent the camera
        // button starts.
        nextStarted(declined);
        declined.findViewById(R.id.takePictureButton).performClick();
        // A null result intent leaves the form no picture to read, so the toast is expected.
        shadowOf(declined).receiveResult(nextStarted(declined), Activity.RESULT_OK, null);
        assertEquals("The picture could not be loaded.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With picturePath null the query returns no rows, so the picked picture cannot be read.
        Gallery.picturePath = null;
        Gallery.rows = 0;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ActivityController<DrDendroActivity> controller = Robolectric.buildActivity(DrDendroActivity.class).setup();
        DrDendroActivity form = controller.get();
        // Setting up the form with the permission granted is expected to insert one media row.
        assertEquals(1, Gallery.rows);
        form.findViewById(R.id.attachPictureFromGalleryButton).performClick();
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));

        form.finish();
        controller.pause().stop().destroy();
        // Destroying the form deletes the row it inserted, bringing the count back to zero.
        assertEquals(0, Gallery.rows);
    }

    @Test
    public void anInvalidEmailOrAnEmptyFieldSendsNothing() throws Exception {
        DrDendroActivity form = Robolectric.buildActivity(DrDendroActivity.class).setup().get();
        int sent = requests().size();
        field(form, R.id.name).setText("Pat Rivera");
        field(form, R.id.comments).setText("Which oak?");

        // This address has no dot after the @, so it should fail the email check before anything
        // is sent.
        field(form, R.id.email).setText("pat@example");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("Invalid Email Address", latestDialogTitle());

        field(form, R.id.email).setText("pat@example.org");
        // A lone space counts as empty, so the form reports missing info.
        field(form, R.id.comments).setText(" ");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("Missing Info", latestDialogTitle());

        // Idles the looper once so that any send already started would have run before the count
        // is compared.
        waitFor(() -> true);
        assertEquals(sent, requests().size());
    }

    @Test
    public void aServerThatCannotBeReachedShowsAnError() throws Exception {
        // With the stub stopped nothing listens on the port, so the send fails and an Error dialog
        // is expected.
        restartStub(null);
        DrDendroActivity form = Robolectric.buildActivity(DrDendroActivity.class).setup().get();
        field(form, R.id.name).setText("Pat Rivera");
        field(form, R.id.email).setText("pat@example.org");
        field(form, R.id.comments).setText("Which oak?");

        form.findViewById(R.id.submitButton).performClick();

        waitFor(() -> "Error".equals(latestDialogTitle()));
    }

    private static EditText field(DrDendroActivity form, int id) {
        return form.findViewById(id);
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown or the latest has no title, so waitFor
        // conditions can compare with equals.
        return dialog == null || shadowOf(dialog).getTitle() == null ? null : shadowOf(dialog).getTitle().toString();
    }

    private static List<String> requests() throws Exception {
        File records = STUB_RECORDS.toFile();
        // The log file may not exist before the first request; an empty list then gives a count of
        // 0.
        return records.exists() ? Files.readAllLines(records.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    /**
     * Writes a solid-colour JPEG of the given size to a temporary file and returns its absolute
     * path for Gallery to hand back.
     */
    private static String picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x5D4037));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        File file = File.createTempFile("tree", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file.getAbsolutePath();
    }
}
