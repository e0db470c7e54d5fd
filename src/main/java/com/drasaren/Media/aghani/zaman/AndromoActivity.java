package com.drasaren.Media.aghani.zaman;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/*
 * Base of the album screens: sets the screen's content through the no-argument setContentView()
 * hook, shows the toolbar (the theme's action bar) with the screen's title and an up arrow back to
 * the launcher, Activity000, when the launcher lists the screen, then gives the screen its toolbar
 * colours and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /*
     * Shared by all instances of a screen. A screen's parent is reachable when the launcher lists
     * it, that is when its class is among the names getParentClassNamesArray() gives. The key names
     * the navigation style; the toolbar up arrow ("material") is the only one here.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String key) {
            String[] names = activity.getParentClassNamesArray();
            return names != null && Arrays.asList(names).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no header image to take a palette swatch from, so the screen is told there is
        // none (-1) and colours its controls from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        // The ad is asked for once the screen is up, after the calls already queued.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen goes back to the screen it came from; the others to the launcher.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, Activity000.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The screens inflate their own menu and end here; the app has no menu items of its own to
    // add, whatever addAppItems says.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // Screens load their content ad here after calling this.
    public void onDelayedAdLoad() {
    }

    // Sets the screen's layout; called from onCreate.
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    // Whether the screen colours the window itself; no screen here does, and nothing else reads it.
    protected abstract boolean getHandleCustomWindowColor();

    // Class names of the screens the parent (the launcher) lists.
    public abstract String[] getParentClassNamesArray();

    // Names the screens give for analytics; there is no analytics service here.
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    // swatchColor and textColor are -1 when there is no swatch.
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
