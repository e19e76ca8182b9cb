package com.mivorio.dev325277.app455805;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, then applies the
 * colours and sets up the ads, so a subclass finds its views right after super.onCreate. The
 * home button navigates up to the parent activity named in the manifest.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A flag worked out once and then reused, e.g. by every instance of an activity class.
     */
    static class CachedFlag {
        boolean computed;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContentView();

        ActionBar bar = getSupportActionBar();
        if (bar != null && isUpNavigationEnabled()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // -1 keeps the theme's colours
        applyColors(-1, -1);
        setupAds();
    }

    // Sets the content view; called from onCreate before anything looks up a view.
    protected abstract void inflateContentView();

    // Colours the screen once its content exists; -1 means the colour comes from the theme.
    protected abstract void applyColors(int primaryColor, int themeColor);

    // True when the action bar shows the up button.
    protected abstract boolean isUpNavigationEnabled();

    // Class names, relative to the package, of the app's activities.
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    // Called after the content view exists; the ad service itself is set up by AdManager.
    public void setupAds() {
    }

    // Options shared by every screen; there are none beyond the subclass's own, so the menu shows.
    protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = NavUtils.getParentActivityIntent(this);
            if (parent != null) {
                NavUtils.navigateUpTo(this, parent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
