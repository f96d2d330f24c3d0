/*
 * Template for the app's screens: subclasses supply their layout, toolbar switch and flags through
 * abstract methods, and the base calls them in a fixed order. onCreate sets the subclass layout
 * and installs the toolbar as the action bar. onPostCreate runs after the subclass's own onCreate,
 * resolves the toolbar colour and hands it to onToolbarSwatchReady. setToolbarTitle then works
 * whether or not an action bar was installed.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content and the toolbar, and tells the screen the toolbar's
 * colour once its layout is complete.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colour is known: -1 for none. The theme -1 asks the screen to take
     * its accent from its toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int theme);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The toolbar lookup must follow setContentView, because the view exists only once the
        // subclass layout is set; a layout without R.id.toolbar leaves the support action bar
        // unset.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflates there exist
        int color = isToolbarEnabled() ? ThemeAttrs.resolveColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(color, -1);
    }

    /**
     * Falls back to the activity's own title when there is no support action bar, for example when
     * isToolbarEnabled returned false.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /** Called when an ad that could not load with the screen may load now. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's own onCreateOptionsMenu; the screen has added its items already. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Passes the already-filled menu to the platform's onCreateOptionsMenu, whose result
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    static class ThemeHelper {
        /** Whether the app's theme is named after that theme family, such as "material". */
        boolean usesTheme(Context context, String family) {
            // A theme id of 0 means the application declares no theme, so no family can match.
            int theme = context.getApplicationInfo().theme;
            if (theme == 0)
                return false;
            try {
                String name = context.getResources().getResourceEntryName(theme);
                // Both sides are lowercased in Locale.US so the match does not depend on the
                // device's locale; an entry name "AppMaterialDark" with family "Material" gives
                // "appmaterialdark", which contains "material", so the result is true.
                return name.toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
