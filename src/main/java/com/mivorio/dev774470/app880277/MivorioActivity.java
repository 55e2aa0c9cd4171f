package com.mivorio.dev774470.app880277;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate applies the detail overrides to a detail screen's
 * theme, the app's window colour unless the screen handles its own, sets the screen's layout and
 * toolbar, offers Up when the parent screen is reachable and reports the screen view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the app's configured theme (R.string.app_theme) is the one named.
     */
    public static class ThemeChecker {
        public boolean isThemeEnabled(Context context, String theme) {
            return context.getString(R.string.app_theme).equals(theme);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * False means this base applies the app's window colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * The style laid over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overrides must be in the theme before any view is inflated.
        if (isDetailActivity())
            getTheme().applyStyle(getDetailOverridesResId(), true);
        super.onCreate(savedInstanceState);
        if (!getHandleCustomWindowColor())
            getWindow().setBackgroundDrawableResource(R.color.window_color);

        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        if (isParentReachable() && getParentClass() != null && getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Analytics.logEvent("Screen view", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /**
     * The first class of getParentClassNamesArray() that exists and is not this screen, or null.
     */
    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            if (name.equals(getClass().getName()))
                continue;
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build; the next one is tried
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP goes back to the parent already on the stack instead of adding one.
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityStarter.start(this, intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
