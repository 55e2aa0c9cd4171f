/*
 * Opens the full-size photo pager at the second photo and checks paging, the captions toggle and
 * its survival across recreation, the share and wallpaper actions from the toolbar and the context
 * menu, and Glide's decoding of the shown photo. setUp resets Glide, builds the pager with
 * index_position 1 and idles the main looper so the first pages are in place. The tests borrow
 * GalleryTest's path constants, contextItem, ScannedMedia and onlyAWallpaperPicker, and register
 * ScannedMedia only in the tests that take the wallpaper path.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PhotoPagerTest {
    private ActivityController<Gallery181739_Content> controller;
    private Gallery181739_Content pager;

    @Before
    public void setUp() throws Exception {
        // A fresh Glide for each test: the one before may hold a load whose result went with the
        // last test's main looper.
        java.lang.reflect.Method tearDown = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // index_position 1 is what a tap on the grid's second cell sends, so the pager opens on
        // the green photo.
        controller = Robolectric.buildActivity(Gallery181739_Content.class,
                new Intent(RuntimeEnvironment.getApplication(), Gallery181739_Content.class).putExtra("index_position", 1)).setup();
        pager = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View page(Gallery181739_Content activity, int position) {
        // Reads a page through the fragment the adapter holds for that position; this works only
        // for positions whose fragment has been created and still has a view.
        return activity.pagerAdapter.fragmentRefs.get(position).get().getView();
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int captionVisibility(Gallery181739_Content activity, int position) {
        // One second of looper time lets delayed visibility changes on the caption panel finish
        // before the panel is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return page(activity, position).findViewById(R.id.caption_panel).getVisibility();
    }

    @Test
    public void pagesThroughThePhotosFromTheTappedOneWithTitleAndCaption() {
        assertEquals(1, pager.viewPager.getCurrentItem());
        assertEquals("Green", text(page(pager, 1), R.id.photo_title));
        assertEquals("A plain green photo.", text(page(pager, 1), R.id.photo_caption));

        // Switching without smooth scrolling moves straight to page 2, and idling creates its
        // views before the title is read.
        pager.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", text(page(pager, 2), R.id.photo_title));
    }

    @Test
    public void theCaptionsItemTogglesThePanelOnEveryLivePage() {
        // Panels start hidden. One press shows the panel on all three pages: with the current page
        // at 1, ViewPager's default of one page on each side keeps pages 0 and 2 alive too.
        assertEquals(View.GONE, captionVisibility(pager, 1));
        assertTrue(pager.onOptionsItemSelected(new RoboMenuItem(R.id.captions)));
        for (int position = 0; position < 3; position++)
            assertEquals(View.VISIBLE, captionVisibility(pager, position));

        // A second press hides the panels again.
        pager.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        assertEquals(View.GONE, captionVisibility(pager, 1));
        assertEquals(View.GONE, captionVisibility(pager, 2));
    }

    @Test
    public void theCaptionStateSurvivesRecreation() {
        pager.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        // recreate() destroys and rebuilds the activity, so a visible panel on the new instance
        // shows the caption state is carried over rather than reset.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, captionVisibility(controller.get(), 1));
    }

    @Test
    public void menusShareAndSetTheCurrentPhotoAsWallpaper() {
        // The toolbar menu holds the wallpaper and share items but not the captions item.
        Menu menu = ((Toolbar) pager.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        assertNull(menu.findItem(R.id.captions));

        // Share acts on the current page, position 1, hence photo_2.jpg.
        assertTrue(pager.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse(GalleryTest.PROVIDER + GalleryTest.PHOTOS + "photo_2.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A long press on the photo opens the screen's context menu.
        assertTrue(page(pager, 1).findViewById(R.id.photo).showContextMenu());
        // The context items use the same groups as the grid, 3 to share and 1 for the wallpaper,
        // but with no item id; the photo comes from the current page.
        assertTrue(pager.onContextItemSelected(GalleryTest.contextItem(3, Menu.NONE)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(pager).getNextStartedActivity().getAction());

        // The provider is registered here because this class's setUp does not do it, and granting
        // the permission lets the copy run without the rationale dialog.
        Robolectric.setupContentProvider(GalleryTest.ScannedMedia.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(pager.onContextItemSelected(GalleryTest.contextItem(1, Menu.NONE)));
        Intent attach = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://media/external/images/media/42", attach.getDataString());
    }

    @Test
    public void withOnlyAWallpaperPickerThePickerIsStarted() {
        Robolectric.setupContentProvider(GalleryTest.ScannedMedia.class, "media");
        GalleryTest.onlyAWallpaperPicker();
        assertTrue(pager.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper)));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(pager).getNextStartedActivity().getAction());
    }

    @Test
    public void glideShowsTheFullSizePhotoInArgb8888() throws Exception {
        ImageView photo = page(pager, 1).findViewById(R.id.photo);
        // Glide decodes off the main thread, so the drawable is polled until Glide's own drawable
        // type appears.
        GalleryTest.idleUntil(() -> photo.getDrawable() instanceof GlideBitmapDrawable);
        Bitmap bitmap = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // The bitmap must be 320 wide and ARGB_8888. Shifting by 8 and masking with 0xff takes the
        // green channel, which must exceed 120 for the second photo.
        assertEquals(320, bitmap.getWidth());
        assertTrue((bitmap.getPixel(5, 5) >> 8 & 0xff) > 120);
    }
}
