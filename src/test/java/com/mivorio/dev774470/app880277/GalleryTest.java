/*
 * Drives the photo grid screen under Robolectric and checks what each of its actions produces: the
 * thumbnails and their column count, the pager a tap opens, the share and set-as-wallpaper context
 * items, the storage permission flow, and the content provider that hands photos to other apps.
 * setUp builds and shows the grid before each test, then registers ScannedMedia under the "media"
 * authority so the wallpaper path can look up a copied file. Context items are built by
 * contextItem from a group and an id. In these tests group 3 shares and group 1 sets the
 * wallpaper, and the id picks the photo, so id 1 shares photo_2.jpg.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset-relative folder of the three photos. Joined to PROVIDER it forms the content URI the
     * app shares; joined to src/main/assets it gives the file on disk that the provider must
     * match.
     */
    static final String PHOTOS = "Gallery181739/gallery_880277_774470_181739/";
    /**
     * Base of the provider's content URIs; the path after it is the asset path, as the share and
     * provider tests show.
     */
    static final String PROVIDER = "content://com.mivorio.dev774470.app880277.provider.FileAssetProvider/";

    private Gallery181739 grid;
    private RecyclerView recycler;

    // Runs the main looper until the condition holds, for work that finishes on other threads.
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times. Each pass sleeps 20 ms of real time so worker threads progress,
        // then advances the main looper 20 ms so their posted results are delivered, which gives
        // about five seconds before the final assertion fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds the MenuItem a context menu would pass to onContextItemSelected, so a test picks an
     * action by group and a photo by id without going through an inflated menu.
     */
    static RoboMenuItem contextItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // RecyclerView is laid out and its children exist when tests read them.
        grid = Robolectric.buildActivity(Gallery181739.class).setup().get();
        recycler = grid.findViewById(R.id.recycler);
        // Runs work the activity posted while starting, such as adapter binding, before any test
        // looks at the grid.
        shadowOf(Looper.getMainLooper()).idle();
        // Registering after the activity is built is enough, because only the wallpaper paths
        // query this authority and they run later, inside the tests.
        Robolectric.setupContentProvider(ScannedMedia.class, "media");
    }

    /**
     * MediaStore as Android 11 and up keeps it, indexing each file written to shared storage: a
     * row, id 42, for every file that exists. Robolectric's own MediaStore indexes no files.
     */
    public static final class ScannedMedia extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_id" });
            if (new File(args[0]).exists())
                cursor.addRow(new Object[] { 42 });
            return cursor;
        }
        /**
         * The other operations return null or 0 because the code under test only queries.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Child index equals adapter position here because all three photos fit in one row of four
     * columns, so nothing is scrolled away or recycled.
     */
    private ImageView thumbnail(int position) {
        return recycler.getChildAt(position).findViewById(R.id.thumbnail);
    }

    @Test
    public void gridShowsAThumbnailPerPhotoInTheColumnsTheWidthGives() throws Exception {
        assertEquals(3, recycler.getAdapter().getItemCount());
        // 320 px wide: a third of the shorter side is 106, which leaves a remainder, so 4 columns of 80.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(80, thumbnail(0).getLayoutParams().width);
        // Thumbnails decode off the main thread, so both drawables are polled for before any pixel
        // is read.
        idleUntil(() -> thumbnail(0).getDrawable() != null && thumbnail(2).getDrawable() != null);
        int red = ((BitmapDrawable) thumbnail(0).getDrawable()).getBitmap().getPixel(10, 10);
        int blue = ((BitmapDrawable) thumbnail(2).getDrawable()).getBitmap().getPixel(10, 10);
        // In an ARGB int, shifting by 16 and masking with 0xff gives the red channel, and masking
        // alone gives blue. Both above 150 means the first photo is mostly red and the third
        // mostly blue.
        assertTrue((red >> 16 & 0xff) > 150 && (blue & 0xff) > 150);
    }

    @Test
    public void aTapOpensThePagerAtThatPhoto() {
        // A tap on the second cell starts the pager with that position, 1, in index_position, the
        // same extra PhotoPagerTest opens the pager with.
        recycler.getChildAt(1).performClick();
        Intent pager = shadowOf(grid).getNextStartedActivity();
        assertEquals(Gallery181739_Content.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("index_position", -1));
    }

    @Test
    public void shareSendsTheProviderStreamThroughAChooser() {
        // A long press on a thumbnail opens the context menu.
        assertTrue(recycler.getChildAt(1).showContextMenu());
        // Group 3 with id 1 is the share action for the second photo; the activity returns true
        // when it handles the item.
        assertTrue(grid.onContextItemSelected(contextItem(3, 1)));
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT. Its stream is the provider URI,
        // not a file path, so the receiving app reads the photo through the provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse(PROVIDER + PHOTOS + "photo_2.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersTheAttachDataChooser() {
        // Granted up front so the copy runs at once instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Copies land in this named folder under the public Pictures directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shiv Chalisa and More");

        grid.onContextItemSelected(contextItem(1, 0));
        // The copy's length only has to fall within 200 bytes of the expected size.
        assertEquals(1829, new File(folder, "wallpaper.jpg").length(), 200);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach intent carries the media-store URI that ScannedMedia returns for the copied
        // file, not the provider URI.
        assertEquals("content://media/external/images/media/42", attach.getDataString());

        // A second copy is numbered, so the first is kept.
        grid.onContextItemSelected(contextItem(1, 2));
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void theStoragePermissionIsAskedForWithItsRationale() {
        // With the rationale flag set, the screen first shows an explanation dialog, and only
        // pressing its positive button requests the permission, with request code 2.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        grid.onContextItemSelected(contextItem(1, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
        // Takes the intent the permission request left in the started-activity queue, so the
        // checks below see only what the result itself starts.
        shadowOf(grid).getNextStartedActivity();

        // Denied: nothing is copied or offered.
        grid.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
        assertNull(shadowOf(grid).getNextStartedActivity());

        // A result of 0, PERMISSION_GRANTED, lets the screen go on with the copy and start the
        // chooser.
        grid.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        assertNotNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void withNoAppToSetItTheWallpaperIsWrittenAndItsChangeToasted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, an intent that no installed app resolves cannot be started, so
        // the screen falls back to writing the wallpaper through WallpaperManager, checked here on
        // the system flag.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.onContextItemSelected(contextItem(1, 2));
        assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(grid)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));

        // The toast follows the system's change broadcast, not the write. Sending the broadcast by
        // hand stands for it, and idling delivers it to the screen's receiver.
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grid.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    // Registers an app for the system's wallpaper picker and none for ATTACH_DATA.
    static void onlyAWallpaperPicker() {
        // Same setup as the no-app case, plus one resolvable activity for ACTION_SET_WALLPAPER, so
        // the screen picks the system picker over writing the wallpaper itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.example.wallpapers";
        picker.activityInfo.name = "com.example.wallpapers.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
    }

    @Test
    public void withOnlyAWallpaperPickerThePickerIsStarted() {
        onlyAWallpaperPicker();
        // Group 1 with id 2 takes the wallpaper path for the third photo; with the picker
        // resolvable, the started intent is ACTION_SET_WALLPAPER.
        assertTrue(grid.onContextItemSelected(contextItem(1, 2)));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(grid).getNextStartedActivity().getAction());
    }

    @Test
    public void theProviderServesThePhotosToOtherApps() throws Exception {
        Uri photo = Uri.parse(PROVIDER + PHOTOS + "photo_1.jpg");
        // Querying a photo's URI returns one row with its columns in this order: display name,
        // size, MIME type, _data.
        try (Cursor cursor = grid.getContentResolver().query(photo, null, null, null, null)) {
            assertArrayEquals(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type", "_data" },
                    cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(0));
            // Size must equal the asset file's length. The path is relative to the working
            // directory, so the test must run from the module folder.
            assertEquals(new File("src/main/assets/" + PHOTOS + "photo_1.jpg").length(), cursor.getLong(1));
            assertEquals("image/jpeg", cursor.getString(2));
        }
        assertEquals("image/jpeg", grid.getContentResolver().getType(photo));
        // The stream must match the asset byte for byte, so the provider passes the file through
        // unaltered.
        try (InputStream in = grid.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(new File("src/main/assets/" + PHOTOS + "photo_1.jpg").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aMissingPhotoHasNoSizeColumnAndCannotBeOpened() {
        Uri missing = Uri.parse(PROVIDER + PHOTOS + "nothing.jpg");
        try (Cursor cursor = grid.getContentResolver().query(missing, null, null, null, null)) {
            // A file that does not exist still gets a row with its display name, but the SIZE
            // column is left out entirely; getColumnIndex returns -1 for an absent column.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("nothing.jpg", cursor.getString(0));
        }
        try {
            grid.getContentResolver().openInputStream(missing);
            throw new AssertionError("opened a missing photo");
        } catch (FileNotFoundException e) {
            // The exception message is the app's unable_to_open_file string formatted with the
            // URI, so the caller sees which URI failed.
            assertEquals(grid.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void aLoadedThumbnailGoesOnlyToTheViewStillWaitingForIt() {
        // ImageLoadCallback compares the view's tag with the path it loaded. A tag of other.jpg
        // means the view was rebound to another photo while loading, so the result is dropped. A
        // matching tag gets the drawable, and the tag is then cleared.
        ImageView view = new ImageView(grid);
        BitmapDrawable drawable = new BitmapDrawable(grid.getResources(), android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        view.setTag("other.jpg");
        new ImageLoadCallback(view, "mine.jpg").onImageLoaded(drawable);
        assertNull(view.getDrawable());

        view.setTag("mine.jpg");
        new ImageLoadCallback(view, "mine.jpg").onImageLoaded(drawable);
        assertEquals(drawable, view.getDrawable());
        assertNull(view.getTag());
    }

    @Test
    public void theGridLetsGoOfItsAdapterWhenDetached() {
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the RecyclerView from its parent detaches it from the window, and at that point
        // the grid sets its adapter to null.
        assertNull(recycler.getAdapter());
        assertFalse(recycler.isAttachedToWindow());
    }
}
