package org.galrefen.agps21;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.galrefen.agps21.utility.TreesUpdater;
import org.galrefen.agps21.utility.Utility;
import org.galrefen.agps21.utility.database.DatabaseHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * Runs each test against the servers' replacement in stubs/ and a fresh app: the app's
 * singletons keep their first context, so they are cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected File storage;

    @Before
    public void setUpApp() throws Exception {
        // Started before anything in the app can send a request.
        startStubServer();
        app = RuntimeEnvironment.getApplication();
        // The singletons keep their first context, so they are cleared here and rebuilt against
        // this test's application.
        Utility.utility = null;
        // The field is not visible from here, so it is cleared through reflection.
        Field helper = DatabaseHelper.class.getDeclaredField("sDatabaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // This folder stands in for the storage folder a user would choose.
        storage = app.getExternalFilesDir(null);
        PlaceGeocoder.knowPlaces();
    }

    static final Path STUB_DATA = Paths.get("stubs/data");
    /**
     * Each request the stub receives is added as a line here. DrDendroTest counts these lines and
     * reads them back.
     */
    static final Path STUB_RECORDS = Paths.get("target/drdendro-requests.log");
    private static HttpServer server;

    static void startStubServer() throws IOException {
        // Static, so the server is started once and reused by later tests in the same run.
        if (server == null) {
            try {
                server = StubServer.start(STUB_DATA, StubServer.DEFAULT_PORT, STUB_RECORDS);
            } catch (BindException startedByHand) {
                // the README's start command runs it already
            }
        }
    }

    private static boolean stubChanged;

    /** Serves other data, or none at all with null, until the test ends. */
    protected static void restartStub(Path data) throws IOException {
        if (server != null) {
            server.stop(0);
        }
        // null data leaves no server, so every request fails to connect.
        server = data == null ? null : StubServer.start(data, StubServer.DEFAULT_PORT, STUB_RECORDS);
        stubChanged = true;
    }

    @After
    public void restoreStub() throws IOException {
        if (stubChanged) {
            restartStub(STUB_DATA);
            stubChanged = false;
        }
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s, polling every 20 ms. fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs queued main-thread work, such as onPostExecute, which Robolectric holds until
            // the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Loads the species list from the stub server, as the app's first start does. */
    protected void loadSpecies() {
        TreesUpdater updater = new TreesUpdater(app);
        updater.execute();
        // The status becomes FINISHED only after onPostExecute has run on the idled looper.
        waitFor(() -> updater.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** Stores the storage folder, as choosing an option does. */
    protected AppPreferences useStorage() {
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.setStorageFilePathPref(storage.getAbsolutePath());
        return preferences;
    }

    /** Puts the stub server's grid files and thumbnails where the necessary download puts them. */
    protected void installMapFiles() throws IOException {
        for (String folder : new String[]{"Grid", "leaf_thumbs"}) {
            File target = new File(storage, "vTree/" + folder);
            target.mkdirs();
            // The stub folder must exist. listFiles returns null otherwise, and the loop throws.
            for (File file : STUB_DATA.resolve("vtree/" + folder).toFile().listFiles()) {
                Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Puts a species' photos from the stub server on disk, but for those named. */
    protected void installPhotos(String species, String... missing) throws IOException {
        File target = new File(storage, "vTree/VT_Assets/Fact_Sheets/images/" + species);
        target.mkdirs();
        for (File photo : STUB_DATA.resolve("vtree/images/" + species).toFile().listFiles()) {
            // missing holds plain file names, such as "map.jpg".
            if (!java.util.Arrays.asList(missing).contains(photo.getName())) {
                Files.copy(photo.toPath(), new File(target, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Types a place into EnterLocationActivity and presses Enter, with the species and map files in place. */
    protected void typePlace(EnterLocationActivity activity, String place) throws IOException {
        // The species, storage path and map files must be in place before Enter starts the search.
        loadSpecies();
        useStorage();
        installMapFiles();
        EditText destination = activity.findViewById(R.id.destination);
        destination.setText(place);
        destination.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits for the latest progress dialog to close. If the latest dialog is not a progress
        // dialog, the wait ends at once.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the intent off the queue, so a second call returns the next one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks an item of the activity's own options menu, as a tap does. */
    protected static void chooseMenuItem(Activity activity, int itemId) {
        // The PopupMenu only supplies a Menu to inflate into. It is never shown.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** Every text the view shows, in layout order, for reading a screen. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // Hidden TextViews are skipped, but the children of hidden groups are still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
