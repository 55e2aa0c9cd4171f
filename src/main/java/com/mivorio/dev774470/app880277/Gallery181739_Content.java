/*
 * Shows the photos named in a string-array resource in a swipeable pager, and lets the user toggle
 * captions, share the current photo or set it as wallpaper. PhotoPagerAdapter builds one
 * PhotoViewerFragment per position from the asset path, title and caption arrays, and keeps weak
 * references so caption changes can reach live pages. captionState is the caption flag shared by
 * all of this: the options menu flips it, page callbacks push it to fragments, and instance state
 * saves it. The wallpaper flow goes from a menu item through the storage-permission request to
 * setPhotoAs, which copies the asset to public Pictures and hands a MediaStore Uri to a chooser.
 * For the direct WallpaperManager path, wallpaperPending lets the receiver registered in onCreate
 * toast success.
 */
package com.mivorio.dev774470.app880277;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail screen that pages through the photos in R.array.Gallery181739_photo_files and offers
 * captions, share and set-as-wallpaper. It is the pager's listener through onPageSelected and
 * onPageScrolled below.
 */
public class Gallery181739_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance shares one checker; isParentReachable uses it to ask whether the
     * "material" theme is enabled.
     */
    private static ThemeChecker themeHelper = new ThemeChecker();

    /**
     * Created in onCreate; applyCaptionState and the caption toggle read its fragmentRefs and
     * getCount, so they assume onCreate has run.
     */
    PhotoPagerAdapter pagerAdapter;
    /**
     * Assigned from R.id.pager in onCreate; the menu handlers and permission callback use its
     * current item as the photo to act on.
     */
    PhotoViewPager viewPager;
    int lastPosition = -1;
    /**
     * When true, onCreate opens the pager at the page given by the launching intent's
     * "index_position" extra.
     */
    private boolean useIntentIndex = true;

    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entries and the whole of
     * setPhotoAs.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    private boolean shareEnabled = true;

    /**
     * While false, onCreateOptionsMenu removes the captions item, and a fresh start (no saved
     * state) begins with captions off.
     */
    private boolean captionsAvailable = false;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * lives exactly as long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on IOException; the receiver
     * toasts success only while it is true, then clears it.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in declaration order, so this copies captionsAvailable (false)
     * declared above; onCreate overwrites it anyway.
     */
    private boolean captionState = captionsAvailable;
    /**
     * Null until onCreate fetches the instance; getItem passes it to every new fragment, so pages
     * must not be built before onCreate.
     */
    private PreferenceStore preferenceStore = null;

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        String assetFileName = getPhotoAssetPath(position);

        // An empty path means the position is out of range or its array entry is blank (see
        // getPhotoAssetPath).
        if ("".equals(assetFileName)) {
            return null;
        }

        Uri assetUri = Uri.parse(assetFileName);
        Uri destUri = null;
        File destPath = null;

        if (assetUri != null) {
            String assetFileNameFromURI = assetUri.getLastPathSegment();
            // The extension keeps its dot and is taken from the last ".", so "photo.v2.jpg" gives
            // ".jpg".
            String outputFileExtension = assetFileNameFromURI.substring(assetFileNameFromURI.lastIndexOf("."));
            String outputFileName = "image";

            if (isWallpaper) {
                if (assetFileNameFromURI != null && !"".equals(assetFileNameFromURI)) {
                    outputFileExtension = assetFileNameFromURI.substring(assetFileNameFromURI.lastIndexOf("."));
                }
                else {
                    outputFileExtension = ".jpg";
                }
                outputFileName = "wallpaper";
            }
            else {
                if (assetFileNameFromURI != null && !"".equals(assetFileNameFromURI)) {
                    outputFileExtension = assetFileNameFromURI.substring(assetFileNameFromURI.lastIndexOf("."));
                    outputFileName = assetFileNameFromURI;
                }
                else {
                    outputFileExtension = ".jpg";
                }
            }

            File imagePath = null;
            // getExternalStoragePublicDirectory exists from API 8; older releases get the same
            // Pictures path built by hand from the storage root.
            if(Build.VERSION.SDK_INT >= 8) {
                imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Shiv Chalisa and More");
            }
            else {
                imagePath = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Shiv Chalisa and More");
            }
            if (!imagePath.exists())
            {
                // mkdirs also creates any missing parent folders.
                imagePath.mkdirs();
            }
            String destFile = imagePath.getAbsolutePath();
            if (destFile != null) {
                destFile = uniqueFileUrl(destFile, outputFileName, outputFileExtension);
            }
            if (destFile != null) {
                destUri = Uri.parse(destFile);
                if (destUri != null) {
                    destPath = new File(destUri.getPath());
                }
            }
            if (destPath != null) {
                try {
                    // openFd needs the asset to be stored uncompressed in the APK; otherwise it
                    // throws an IOException. A failed copy leaves no file and returns null.
                    copyAsset(getResources().getAssets().openFd(assetFileName), destPath);
                    // Send intent that we added the file so media scanner will pick it up.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));

                } catch (IOException e) {
                    e.printStackTrace();
                    destPath.delete();
                    destUri = null;
                }
            }
        }
        return destUri;
    }

    private static String uniqueFileUrl(String mediaDir, String filename, String extension) {
        int i = 0;
        String name = filename + extension;

        File file = new File(mediaDir, name);
        while(file.exists()) {
            name = filename + (++i) + extension;
            file = new File(mediaDir, name);
        }
        return "file://" + mediaDir + File.separator + name;
    }

    // Requests the storage permission, then sets the current photo as wallpaper
    private int permissionRequestCode; // Unique identification for our permission request
    private void requestStoragePermissionAndSave() {
        // This code must match the case in onRequestPermissionsResult; the direct request below
        // passes the same value as a literal 2.
        permissionRequestCode = 2;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide rationale if appropriate
                String message = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener; only BUTTON_POSITIVE starts the
                // request, so Cancel just closes the dialog and nothing is saved.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE : // OK
                            {
                                ActivityCompat.requestPermissions(Gallery181739_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .create()
                        .show();
            }
            else {
                // No need to provide rationale, proceed with permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            // Permission is already held, so the wallpaper flow runs at once; otherwise it resumes
            // from onRequestPermissionsResult.
            setPhotoAs(viewPager.getCurrentItem());
        }
    }

    // Applies the caption state to the fragment at the given pager position, if it exists.
    private void applyCaptionState(int pagerPosition, boolean state, boolean animate) {
        // The bounds check lets onPageScrolled pass position+1 on the last page.
        // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for the
        // position, or builds one through getItem; either way the override records it in
        // fragmentRefs.
        if (pagerPosition >= 0 && pagerPosition < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = ((PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, pagerPosition));
            if (frag != null) {
                frag.setCaptionState(state, animate);
            }
        }
    }

    /**
     * Streams the asset into destFile in 8 KB chunks. Both streams are closed in finally, input
     * first, and any IOException from copying or closing is printed and rethrown so
     * copyPhotoToPictures can remove the file.
     */
    private static void copyAsset(AssetFileDescriptor sourceFile, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(sourceFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int read;
            // read returns -1 at end of stream; only the bytes actually read are written, because
            // the last chunk is usually shorter than the buffer.
            while( ( read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent whose EXTRA_STREAM points at the provider
     * authority followed by the asset path. It returns null when sharing is off or the position
     * has no asset.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                Uri uri = null;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoAssetPath(position);
                if (!"".equals(photoPath)) {
                    uri = Uri.parse("content://com.mivorio.dev774470.app880277.provider.FileAssetProvider/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                }
                else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                String chooserTitle = getString(R.string.share_using);
                shareIntent = Intent.createChooser(shareIntent, chooserTitle);
            }
        }
        return shareIntent;
    }

    /**
     * Maps a pager position to the asset path used by copy, share and wallpaper. It returns "" for
     * a negative or too-large position or a blank entry, and callers test that with "".equals. The
     * folder prefix must stay the same as the one getItem gives fragments.
     */
    private String getPhotoAssetPath(int position) {
        String path = "";

        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery181739_photo_files);
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            path = "Gallery181739/gallery_880277_774470_181739/" + photoFiles[position];
        }
        return path;
    }

    /**
     * On API 9+ (or where WallpaperCompat prefers the chooser), copies the asset to Pictures, finds or
     * creates its MediaStore row and offers an ACTION_ATTACH_DATA chooser. If no activity handles
     * that, it uses WallpaperCompat's fallback or writes the asset straight to WallpaperManager.
     */
    private void setPhotoAs(int position) {
        // Disabled wallpaper ends the flow before any file is copied.
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersSetAsChooser()) {

            if (wallpaperEnabled) {
                String pathStr = getPhotoAssetPath(position);
                if (!"".equals(pathStr)) {
                    // wallpaperEnabled is always true at this point, so the copy is named
                    // "wallpaper…".
                    Uri uri = copyPhotoToPictures(position, wallpaperEnabled);
                    if (uri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File destPath = new File(uri.getPath());
                    String path = destPath.getAbsolutePath();

                    Uri setAsUri = null;
                    // The scanner broadcast sent after the copy may not have indexed the file yet.
                    // If no row matches this path, the else branch inserts one itself, provided
                    // the file exists.
                    Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{path}, null);
                    if (cur != null && cur.moveToFirst()) {
                        // MediaColumns._ID and ImageColumns._ID name the same "_id" column that
                        // the query requested.
                        int imageId = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                        setAsUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else {
                        if (destPath.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.ImageColumns.DATA, path);
                            setAsUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    if (cur != null)
                        cur.close();
                    // Without a MediaStore Uri there is nothing to attach, and the method ends
                    // silently.
                    if (setAsUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        String mime = "image/*";
                        intent.setDataAndType(setAsUri, mime);
                        intent.putExtra("mimeType", mime);
                        // The grant flags let whichever app the user picks open the MediaStore
                        // Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The returned title is not used here.
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set picture as", pathStr);
                        Analytics.logSummary("Photo", "Set picture as", null);

                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperCompat.hasWallpaperFallback()) {
                                WallpaperCompat.showWallpaperFallback(this);
                            }
                            else {
                                // No app handles "set as", so set the wallpaper directly.
                                try {
                                    if (!"".equals(pathStr)) {
                                        try {
                                            // The flag is set before setStream so that the
                                            // WALLPAPER_CHANGED broadcast triggered by the write
                                            // finds it true and shows the success toast.
                                            wallpaperPending = true;
                                            // This writes from the original asset, not the copy in
                                            // Pictures.
                                            InputStream wallpaperStream = getResources().getAssets().open(pathStr);
                                            WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                            wallpaperStream.close();

                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Photo", "Set as wallpaper", pathStr);
                                            Analytics.logSummary("Photo", "Set as wallpaper", null);

                                        } catch (IOException ioe) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ne) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Below API 9 where WallpaperCompat does not prefer the chooser, the asset stream goes straight to
            // WallpaperManager with no copy and no chooser.
            String pathStr = getPhotoAssetPath(position);
            if (!"".equals(pathStr)) {
                try {
                    // This has the same ordering as the fallback above: the flag must be set
                    // before setStream triggers the change broadcast.
                    wallpaperPending = true;
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    InputStream wallpaperStream = getResources().getAssets().open(pathStr);
                    wallpaperManager.setStream(wallpaperStream);
                    wallpaperStream.close();

                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set as wallpaper", pathStr);
                    Analytics.logSummary("Photo", "Set as wallpaper", null);

                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stop listening for the scroll to finish animation after the user swipes
        viewPager.pageListener = null;

        // A newly selected page gets the current caption flag at once, without animation.
        this.applyCaptionState(position, captionState, false);
    }

    /**
     * Updates the page at position and the one after it. applyCaptionState ignores an index past the
     * end.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.applyCaptionState(position, captionState, false);
        this.applyCaptionState(position+1, captionState, false);
    }

    /**
     * Scroll state changes need no action here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // This title string is shared with the toolbar title set in onCreate.
        return getString(R.string.Gallery181739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * If the DetailOverrides selected is unpinned, and this is a content activity, we should return the pinned theme.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        // Each unpinned variant is swapped for its pinned counterpart; any other style id from
        // super is returned unchanged.
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    /**
     * Returns whether to handle this activity's custom window color or not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only while the "material" theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id given in onCreateContextMenu: 1 starts the wallpaper flow, 3
     * shares the current page, and 2 is consumed with no action. Other groups, or a pager with no
     * current item, fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentItemIndex = viewPager.getCurrentItem();

        if (currentItemIndex != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // This re-checks wallpaperEnabled because the handler can be reached for
                        // any item in group 1.
                        requestStoragePermissionAndSave();
                    }
                    handled = true;
                    break;
                case 2:
                    // Do nothing.
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        // A null intent means the current position has no asset, so nothing is
                        // started.
                        Intent shareIntent = createShareIntent(currentItemIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery181739_activity_title);

        if (savedInstanceState != null) {
            // A saved bundle without the key gives true, so captions default to on after restore,
            // unlike a fresh start.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionState = captionsAvailable;
        }
        preferenceStore = PreferenceStore.getInstance(this);

        // This registration pairs with unregisterReceiver in onDestroy; both must stay in these
        // callbacks.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px; the cast drops any fraction,
        // e.g. 1.5×16=24 stays 24.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        // The activity receives page events and so keeps the caption flag applied while swiping.
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int activeIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra, or a -1 value, leaves the pager on its first page.
                activeIndex =  extras.getInt("index_position", -1);
            }
            if (activeIndex != -1) {
                // false jumps straight to the page without a smooth-scroll animation.
                viewPager.setCurrentItem(activeIndex, false);
            }
        }
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdBanner.load(this, adLayout, AdConfig.AdLocation.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids, not item ids, tell the actions apart; onContextItemSelected switches on 1
            // and 3.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions and wallpaper items come from the inflated XML and are removed when the
            // feature is off.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Share is added at runtime with id R.id.share, the id onOptionsItemSelected matches,
            // and is always shown as a toolbar action.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // This uses the same layout and ad location as onCreate.
        AdBanner.load(this, adLayout, AdConfig.AdLocation.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.captions:
            {
                // Flip first, then push the new value: the current page animates and other live
                // pages switch instantly.
                captionState = !captionState;

                int currentItem = viewPager.getCurrentItem();
                applyCaptionState(currentItem, captionState, true);

                // Just in case the ViewPager is swiped we need to set the captions
                // state for other items.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    PhotoViewerFragment frag = null;
                    // Positions never instantiated have no entry, and destroyed ones hold a
                    // cleared reference; both give null and are skipped. Pages created later get
                    // captionState through getItem or onPageSelected.
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        frag = (PhotoViewerFragment)fragRef.get();
                    }

                    if (i != currentItem && frag != null) {
                        // The other pages are updated without animation.
                        frag.setCaptionState(captionState, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper:
            {
                // This is the same entry point as the context-menu wallpaper item.
                requestStoragePermissionAndSave();
                return true;
            }
            case R.id.share:
            {
                // The share intent is built for the page showing now.
                Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 comes from requestStoragePermissionAndSave; an empty or denied result does
        // nothing, and other codes go to super.
        switch (requestCode) {
            case 2 :
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set the current photo as wallpaper.
                    setPhotoAs(viewPager.getCurrentItem());

                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState!= null) {
            // This reads the same key and default (true) as onCreate.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // "CaptionState" is the key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Inner class, so it reads and clears the activity's wallpaperPending. Wallpaper changes this
     * activity did not start through WallpaperManager leave the flag false and get no toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter saves and drops fragments for distant pages. fragmentRefs maps
     * each position to its latest fragment through a WeakReference, so the caption toggle can
     * reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays but its referent is cleared, so later lookups see null instead
            // of a destroyed fragment.
            WeakReference<Fragment> fragRef =  fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is read from resources on each call. The titles and captions arrays must
            // be at least this long, because getItem indexes all three with the same position.
            Resources res = getResources();
            return res.getStringArray(R.array.Gallery181739_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {

                String[] photoFiles = res.getStringArray(R.array.Gallery181739_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery181739_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery181739_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The fragment gets the full asset path (the same prefix as
                    // getPhotoAssetPath), its title and caption, and the caption flag as it is at
                    // creation time.
                    fragment = PhotoViewerFragment.newInstance("Gallery181739/gallery_880277_774470_181739/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, preferenceStore);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragItem = super.instantiateItem(container, position);
            if (fragItem != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) fragItem;
                // Any earlier reference for this position is cleared before the new one is stored,
                // so each position maps to one fragment at a time.
                WeakReference<Fragment> fragRef =  fragmentRefs.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return fragItem;
        }
    }
}
