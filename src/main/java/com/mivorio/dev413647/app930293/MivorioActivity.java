package com.mivorio.dev413647.app930293;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate sets the subclass's layout through the setContentView()
 * hook, makes the layout's Toolbar (R.id.toolbar) the action bar and shows Up when a parent
 * activity is reachable. Once the subclass's onCreate has run, the Toolbar's colour goes to
 * onToolbarSwatchReady, and onDelayedAdLoad runs once the screen is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final int NO_COLOR = -1;

    private Toolbar toolbar;

    /**
     * Finds a parent screen: the first class of getParentClassNamesArray() that is one of this
     * app's activities.
     */
    public static class ParentReachabilityChecker {
        /**
         * The variant names the look of the parent screen; the parent is found by its class
         * alone.
         */
        public boolean isReachable(MivorioActivity activity, String variant) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(MivorioActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    packageManager.getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; it must hold a Toolbar with the id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    /** Receives the Toolbar's colour and a theme colour; -1 means none. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int themeColor);

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Runs once the screen is shown; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A view that is not attached yet runs what is posted to it once it is attached, that is
        // once the window is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so that its views (the music controls) exist.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), NO_COLOR);
        }
    }

    /** Up (the home button, through onSupportNavigateUp) goes to the reachable parent. */
    @Override
    public Intent getSupportParentActivityIntent() {
        ComponentName parent = ParentReachabilityChecker.findParent(this);
        return parent == null ? null : new Intent().setComponent(parent);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends the subclasses' onCreateOptionsMenu(Menu), which has already inflated their menu with
     * the inflater; the base adds no items of its own. Every caller passes false for the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }
}
