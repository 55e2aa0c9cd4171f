/*
 * Shows a grid of photo thumbnails drawn from bundled assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to share a photo or use it as wallpaper. onCreate sizes
 * square thumbnails from the display and hands that size to PhotoAdapter, whose ThumbnailHolder
 * builds the context menu with the item's position as the menu-item id. onContextItemSelected then
 * routes on the group id. For wallpaper, the position is kept in pendingItemPosition while storage
 * permission is requested, and onRequestPermissionsResult resumes applyPhoto with it. applyPhoto
 * either streams the asset to WallpaperManager or copies it to the public Pictures folder and
 * offers an attach-data chooser, while wallpaperPending lets the receiver registered in onCreate
 * confirm success once.
 */
package com.mivorio.dev774470.app880277;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery181739 extends MivorioActivity implements ItemClickListener {
	
	//  framework-enabled properties (set in Mivorio app configuration)
	int colorScheme = -1;
	/**
	 * Static so that the static nested ThumbnailHolder can read it when deciding whether to offer
	 * a context menu.
	 */
	static private boolean shareEnabled = true;
	/**
	 * Evaluated once, when the class loads, and shared by the activity and ThumbnailHolder.
	 */
	static private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();

	// Determines if the parent activity can be reached
    static private ThemeChecker parentChecker = new ThemeChecker();

	// parent class is public so that this object can determine if
	//   it is accessible
	@Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	// Analytics
	@Override protected String getActivityTypeForAnalytics() { return "Photo Index"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery181739_activity_title); }

	// ------------------------------------------------------------------------
    //  Override MivorioActivity methods to add behavior
	// ------------------------------------------------------------------------

    // Don't handle custom window color here--let base class do it
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only while the checker reports the "material"
		// theme enabled for this activity.
		return parentChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

	@Override
    public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver is not left registered after
		// the activity is gone.
		unregisterReceiver(wallpaperReceiver);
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
    protected void onPause() {
	    super.onPause();
	}

	@Override
    protected void onResume() {
	    super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before any wallpaper action can run, so the change broadcast caused by
		// applyPhoto reaches wallpaperReceiver.
		registerReceiver(wallpaperReceiver, filter);
		
		// -1 marks the scheme as not yet set, so it is resolved once, here.
		if (colorScheme == -1)
			colorScheme = NavigationIdResolver.resolve(Gallery181739.this);
		
		setToolbarTitle(R.string.Gallery181739_activity_title);

		recyclerView = findViewById(R.id.recycler);
		// Thumbnails start at a third of the shorter display side, then the column count is
		// rounded up and the width recomputed to fill the row exactly. For a 1000x1920 display:
		// min(333, 640) = 333, 1000/333 = 3 but 3.003 is exact, so 4 columns and a width of 1000/4
		// = 250. For 1080x1920 the width stays 360 across 3 columns. Without the recycler view,
		// none of the list is set up, but the ad still loads.
		if (recyclerView != null) {
			// Computing optimal column sizes and column counts to use
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Pick a minimum width and height for the photos, based on the screen
			thumbWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
			// Find out how many photos can, at this default size, fit across the screen
			columnCount = display.getWidth()/thumbWidth;
			// Exact (fractional) number of photos that fit across the screen
			double exactColumnCount = (double)display.getWidth()/thumbWidth;

			// If the width doesn't divide evenly, add one more column
			if (columnCount < exactColumnCount) 
				columnCount++;
			// Now, find out exactly what photo width will fit the available space
			thumbWidth = display.getWidth()/columnCount;

			recyclerView.setHasFixedSize(true);

			// The number of columns and the padding between items. The
			//   padding is used in the ItemDecoration
			switch (layoutType) {
				// layoutType is initialised to GRID_LAYOUT_MANAGER and never reassigned here, so
				// the grid branch is the one taken. Any unknown value falls back to a
				// single-column list.
				case LINEAR_LAYOUT_MANAGER:
					layoutManager = new LinearLayoutManager(this);
					break;
				case GRID_LAYOUT_MANAGER:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			
			recyclerView.setLayoutManager(layoutManager);

			// The adapter receives the computed width for square cells and this activity as its
			// click listener.
			adapter = new PhotoAdapter(this, thumbWidth, this);
			// Spacing decoration is added only for the grid, matching the choice of layout manager
			// above.
			if (layoutType == GRID_LAYOUT_MANAGER)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			recyclerView.setAdapter(adapter);
		}

		AdBanner.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdLocation.CONTENT);
    }
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * Both thumbWidth and columnCount stay 0 until onCreate computes them from the display.
	 */
	private int thumbWidth = 0;
	private int columnCount = 0;
	private static final int LINEAR_LAYOUT_MANAGER = 0;
	private static final int GRID_LAYOUT_MANAGER = 1;
	private int layoutType = GRID_LAYOUT_MANAGER;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again in the same content slot once the delayed ad signal arrives.
		AdBanner.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdLocation.CONTENT);
	}

	/**
	 * The menu-item id carries the adapter position, and the group id selects the action. Handled
	 * groups return true even when the action does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// get the ID of the selected item
		int index = item.getItemId();

		// "index" will be -1 if the context menu is not from the recycler
		if (index != -1) {

			// get the group id (ID used on add(groupID, ...)
			switch (item.getGroupId()) {
				// The action and position are stored before asking for permission, because the
				// answer arrives later in onRequestPermissionsResult, which needs the position to
				// resume.
				case GROUP_WALLPAPER:
					if (wallpaperEnabled) {
						pendingAction = REQUEST_WRITE_WALLPAPER;
						pendingItemPosition = index;
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								// add a dialog explaining why the file is needed
								DialogInterface.OnClickListener explanationDialogListener = new DialogInterface.OnClickListener() {
									public void onClick (DialogInterface dialog, int which) {
										switch(which) {
											case DialogInterface.BUTTON_POSITIVE: {
												// pendingAction was set to REQUEST_WRITE_WALLPAPER
												// just above, so the result is routed to the same
												// case as the direct request below.
												ActivityCompat.requestPermissions(Gallery181739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
												break;
											}
											// On cancel nothing is requested, so applyPhoto never
											// runs for this selection.
											case DialogInterface.BUTTON_NEGATIVE: {
												// User cancelled the dialog
												break;
											}
										}
									}
								};

								new android.support.v7.app.AlertDialog.Builder(this)
									.setMessage(getString(R.string.file_save_permission_request))
									.setPositiveButton(android.R.string.ok, explanationDialogListener)
									.setNegativeButton(android.R.string.cancel, explanationDialogListener)
									.create()
									.show();
							} else {
								// no explanation is needed, so request the permissions immediately
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_WALLPAPER);
							}
						} else {
							// Permission is already granted, so the photo is applied straight
							// away.
							applyPhoto(pendingItemPosition);
						}
					}
					break;
				case 2:
					break;
				case GROUP_SHARE:
					if (shareEnabled) {
						// Share through the asset content provider
					    Intent shareIntent = null;
						// An empty asset path leaves shareIntent null, so nothing starts, yet the
						// selection is still reported as handled.
						if (shareEnabled) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String assetPath = getAssetPath(index);
							if (!"".equals(assetPath)) {
								// The shared stream is a content URI whose path is the asset path,
								// so the receiving app reads the photo through that content
								// provider rather than a file.
								Uri uri = Uri.parse("content://com.mivorio.dev774470.app880277.provider.FileAssetProvider/" + assetPath);
								shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
								shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							} else {
								shareIntent = null;
							}
						}
						
						if (shareIntent != null)
							startActivity(shareIntent);
						
						return true;
					}
					// With sharing disabled the selection falls through to the shared return true
					// below.
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		// An id of -1 means the item is not from the list, or the holder had no adapter position,
		// so the base class handles it.
		return super.onContextItemSelected(item);
	}

	int pendingAction = 0;
	private int pendingItemPosition;
	/**
	 * GROUP_WALLPAPER and GROUP_SHARE must match the group ids used in
	 * ThumbnailHolder.onCreateContextMenu. REQUEST_WRITE_WALLPAPER is the request code matched in
	 * onRequestPermissionsResult.
	 */
	private static final int GROUP_WALLPAPER = 1;
	private static final int GROUP_SHARE = 3;
	private static final int REQUEST_WRITE_WALLPAPER = 2;

    /**
     * Maps a list position to an asset path through the photo_files array, while the adapter
     * counts photo_index_files, so the two arrays must line up index for index. An empty entry
     * yields "", which every caller treats as nothing to act on. A position outside the array
     * throws.
     */
    private String getAssetPath (int itemPosition) {
        String [] aPhotoFiles = getResources().getStringArray(R.array.Gallery181739_photo_files);

        if (!"".equals(aPhotoFiles[itemPosition]))
            return "Gallery181739/gallery_880277_774470_181739/" + aPhotoFiles[itemPosition];
        else
            return "";
    }
	
	@Override
	public final void onItemClick(int position) {
		try {
			// The detail screen is looked up by name. If the class is not found, the exception is
			// swallowed and the tap does nothing.
			Class<?> detailClass = Class.forName("com.mivorio.dev774470.app880277.Gallery181739_Content");
			Intent intent = new Intent(this, detailClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The detail screen gets the tapped position under "index_position". CLEAR_TOP reuses
			// an existing instance of that screen in the task.
			intent.putExtra("index_position", position);
			ActivityStarter.start(this, intent);
		} catch (ClassNotFoundException cnfe) {}
	}

	/**
	 * Set true just before a wallpaper stream is applied and back to false on failure, so the
	 * receiver shows its success toast only for changes this activity started.
	 */
	boolean wallpaperPending = false;
	private void applyPhoto(int position) {
	    
	    if (wallpaperEnabled) {
            // The direct WallpaperManager path is used only below Gingerbread when the helper does
            // not prefer a chooser. Otherwise the photo is saved and offered through an
            // attach-data chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperCompat.prefersSetAsChooser())
            {
                String assetPath = getAssetPath(position);
                if ("".equals(assetPath))
                    return;

                InputStream in;
                try {
                    wallpaperPending = true;
                    in = getResources().getAssets().open(assetPath);
                    // setStream reads the whole asset stream and throws IOException on failure,
                    // which resets the pending flag and shows the failure toast.
                    WallpaperManager.getInstance(Gallery181739.this).setStream(in);
                    in.close();

                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
                    Analytics.logSummary("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(Gallery181739.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            } else {
                if (!wallpaperEnabled)
                    return;

                String assetPath = getAssetPath(position);
                if ("".equals(assetPath))
                    return;

                // The asset is copied to the public Pictures folder first, because the chooser
                // needs a media-store URI and a bundled asset has none.
                Uri fileUri = saveToPictures(position, wallpaperEnabled);
                if (fileUri == null) {
                    Toast.makeText(Gallery181739.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                // Find or register the saved file in the media store
                File file = new File(fileUri.getPath());
                String fileAbsolutePath = file.getAbsolutePath();
                Uri setAsUri = null;

                ContentResolver cr = getContentResolver();
                // Looks up an existing media-store row whose DATA column equals the saved file's
                // absolute path, to reuse its id instead of adding a duplicate.
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{ MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{ fileAbsolutePath }, null);

                // if we found a hit in the content provider, retrieve the content
                if (cursor != null && cursor.moveToFirst()) {
                    // The row id is appended to the images URI, for example id 42 gives
                    // EXTERNAL_CONTENT_URI/42.
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    setAsUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
                // otherwise, add the file to the content provider
                else if (file.exists()) {
                    // No row was found, so one is inserted with only the file path, and insert
                    // returns the new row's URI.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, fileAbsolutePath);
                    setAsUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The cursor is closed whether or not it held a row.
                if (cursor != null)
                    cursor.close();

                // If the row was neither found nor inserted, nothing further happens and no toast
                // is shown.
                if (setAsUri != null) {
                    // ATTACH_DATA with an image type lets the user pick an app to use the picture,
                    // such as a wallpaper or contact-photo handler. The grant flags let that app
                    // open the media-store URI.
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(setAsUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setAsIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // tracking
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set picture as", assetPath);
                    Analytics.logSummary("Photo", "Set picture as", null);

                    try {
                        startActivity(setAsIntent);
                        return;     // just to make sure it doesn't drop past into "catch"
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the chooser, a fallback helper takes precedence over
                        // setting the stream directly.
                        if (WallpaperCompat.hasWallpaperFallback()) {
                            WallpaperCompat.showWallpaperFallback(Gallery181739.this);
                            return;
                        }
                        // No handler for the chooser: set the wallpaper stream directly
                        try {
                            // The same direct WallpaperManager path as the early-SDK branch, used
                            // only when no chooser handler and no fallback exist.
                            if (!"".equals(assetPath)) {
                                InputStream in;
                                try {
                                    wallpaperPending = true;
                                    in = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(Gallery181739.this).setStream(in);
                                    in.close();

                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
                                    Analytics.logSummary("Photo", "Set as wallpaper", null);
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(Gallery181739.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } // if (!"".equals(assetPath))
                        } catch (NullPointerException npe) {
                        }
                    }     // catch (ActivityNotFoundException e)
                }   // if (setAsUri != null)
            }
        }     // if (wallpaperEnabled)
	}

	/**
	 * Inner rather than static so it can read and clear the activity's wallpaperPending. Clearing
	 * the flag limits the toast to one per wallpaper set, and changes made elsewhere produce none.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	private Uri saveToPictures(int position, boolean wallpaper) {
		String assetPath = getAssetPath(position);
		if ("".equals(assetPath))
			return null;
		
		Uri toUri = null;
		Uri assetUri = Uri.parse(assetPath);

		if (assetUri != null) {
			String lastSegment = assetUri.getLastPathSegment();
			// The extension keeps its dot, so "a.jpg" gives ".jpg".
			String extension = lastSegment.substring(lastSegment.lastIndexOf("."));

			String filenamePrefix = lastSegment;
			String filenameSuffix = extension;

			// Wallpaper copies are named "wallpaper" plus the asset's extension, so "a.jpg"
			// becomes "wallpaper.jpg", then "wallpaper1.jpg" and so on once uniqueFileUri finds
			// clashes.
			if (wallpaper) {
				filenamePrefix = "wallpaper";
				if (lastSegment != null && !"".equals(lastSegment)) {
					filenameSuffix = lastSegment.substring(lastSegment.lastIndexOf("."));
				} else {
					filenameSuffix = ".jpg";
				}
			} else if (lastSegment == null || "".equals(lastSegment)) {
				filenamePrefix = "image";
				filenameSuffix = ".jpg";
			}

			File pathDir;

			// getExternalStoragePublicDirectory exists from API level 8, and older releases build
			// the same Pictures path by hand.
			if (Build.VERSION.SDK_INT >= 8) {
				// use the appropriate API to get the Pictures directory
				pathDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						File.separator + "Shiv Chalisa and More");
			} else {
				pathDir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Pictures"
						+ File.separator + "Shiv Chalisa and More");
			}

			// The result of mkdirs is not checked. If the folder cannot be made, opening the
			// output file throws IOException, which the copy's catch turns into a null result.
			if (!pathDir.exists()) {
				pathDir.mkdirs();
			}

			String uri = pathDir.getAbsolutePath();

			if (uri != null) {
				uri = uniqueFileUri(uri, filenamePrefix, filenameSuffix);
			}

			if (uri != null) {
				toUri = Uri.parse(uri);

				File toFile = null;
				if (toUri != null) {
					toFile = new File(toUri.getPath());
				}

				if (toFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the package. A
						// compressed asset throws an IOException, which is handled like a failed
						// copy.
						AssetFileDescriptor assetFd =  getResources().getAssets().openFd(assetPath);
						copyStream(assetFd, toFile);
						// Asks the media scanner to index the new file so gallery apps can list
						// it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toUri));
					} catch (IOException e) {
						e.printStackTrace();
						// A failed copy leaves no file behind, and null tells the caller.
						toFile.delete();
						toUri = null;
					}
				}
			}
		}

		return toUri;
	}

	private static String uniqueFileUri(String uri, String prefix, String suffix) {
		String filename = prefix + suffix;
		File file = new File(uri, filename);

		int i = 0;
		while (file.exists()) {
			filename = prefix + ++i + suffix;
			file = new File(uri, filename);
		}
		uri = "file://" + uri + File.separator + filename;
		return uri;
	}

	/**
	 * Copies through an 8 KB buffer until read returns -1, then closes both streams in finally.
	 * Errors are printed and rethrown, and an exception thrown while closing replaces any earlier
	 * one, as Java does for exceptions thrown from finally.
	 */
	private static void copyStream(AssetFileDescriptor assetFd, File toFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(toFile));

			byte[] buffer = new byte[8192];
			int len;

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Static nested adapter: it keeps its own Resources and listener instead of reaching into the
	 * activity. The item count is the length of photo_index_files, whose positions are the ones
	 * the activity later uses to index photo_files.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private ImageLoader imageLoader = null;
        int photoIndexArrayId = R.array.Gallery181739_photo_index_files;
        Resources resources;
        String [] photoFiles;

		private final LayoutInflater inflater;

		public PhotoAdapter(Context context, int thumbSize, ItemClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);

			this.thumbSize = thumbSize;
			this.clickListener = clickListener;
		}

		/**
		 * Forwards taps and builds the long-press menu using the holder's current adapter
		 * position. The menu listener is attached only when wallpaper or sharing is enabled.
		 */
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;

			public ThumbnailHolder(View view, int thumbSize, ItemClickListener clickListener) {
				super(view);
				listener = clickListener;

				view.setOnClickListener(this);

				if (wallpaperEnabled || shareEnabled)
					view.setOnCreateContextMenuListener(this);

				thumbnail = view.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Each thumbnail is forced to a square of the size computed in onCreate.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
					thumbnail.setLayoutParams(lp);
				}
			}

			@Override
			public final void onClick(View view) {
				if (listener != null) {
					// A holder that is no longer bound reports NO_POSITION, which is -1.
					int position = getAdapterPosition();
					listener.onItemClick(position);
				}
			}

			private ItemClickListener listener;

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Gets the position in the adapter
				int position = getAdapterPosition();

				// Each menu item uses the action as its group id and the position as its item id.
				// A -1 position is later passed to the base class by onContextItemSelected.
				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled) {
					menu.add(GROUP_WALLPAPER, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}

				if (shareEnabled) {
					menu.add(GROUP_SHARE, position, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}
		
		private ItemClickListener clickListener;
		private int thumbSize;

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
			if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
    			// Uses the same asset folder prefix as getAssetPath, but names come from the
    			// index-files array.
    			String path = "Gallery181739/gallery_880277_774470_181739/" + photoFiles[position];

				ImageLoadCallback callback = new ImageLoadCallback(thumbnailHolder.thumbnail, path);

				// The view is tagged with the requested path while a load may be pending. When
				// load returns a drawable at once, it is set directly and the tag is cleared.
				thumbnailHolder.thumbnail.setTag(path);

				BitmapDrawable d = imageLoader.load(path, callback);

				if (d != null) {
					thumbnailHolder.thumbnail.setImageDrawable(d);
					thumbnailHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView attaches item views itself.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(view, this.thumbSize, this.clickListener);
		}
	}

	/**
	 * Resumes the stored wallpaper action only when the first result is granted. An empty result
	 * array, as with an interrupted request, and a denial both do nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_WALLPAPER: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyPhoto(pendingItemPosition);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
