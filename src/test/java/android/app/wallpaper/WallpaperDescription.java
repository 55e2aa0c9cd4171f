// Test-side stand-in for an Android 16 class that android-all 15 lacks: Robolectric 4.18.1's
// ShadowWallpaperManager names it in a method signature, so WallpaperManager cannot load at SDK 35
// without a class of this name on the test class path. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
