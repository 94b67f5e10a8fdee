package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: a framework Activity with an AppCompat action bar. Its onCreate
 * sets the screen's content and the bar up before the screen goes on; once the screen is made,
 * it hands the bar's colours to onToolbarSwatchReady, and Up leads to the parent screen when the
 * screen names one.
 */
public abstract class AndromoActivity extends Activity implements AppCompatCallback
{
    /**
     * Created in onCreate; every lifecycle override below uses it, so none of them may run before
     * onCreate.
     */
    private AppCompatDelegate delegate;

    /**
     * Tells whether a screen's parent, the first class its getParentClassNamesArray names, is
     * another screen of the app that Up can go to.
     */
    public static class ParentReachability
    {
        public boolean isReachable(Activity activity, String themeName)
        {
            // The theme name plays no part. The cast means only AndromoActivity screens may be
            // passed; any other Activity throws ClassCastException.
            return getParentClassName((AndromoActivity) activity) != null;
        }

        static String getParentClassName(AndromoActivity activity)
        {
            // Names are tried in order and the first one the package manager knows wins. The
            // screen's own class is skipped, so Up never reopens the same screen.
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app.
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // AppCompat needs the delegate made and its view factory installed before super.onCreate,
        // so views inflated from then on become AppCompat widgets.
        delegate = AppCompatDelegate.create(this, this);
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView();
        // The bar is read only once the content is set. It is null when the theme gives no bar,
        // and then nothing is changed.
        ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the subclass reports the parent as reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The delegate follows the framework's onPostCreate, as in the other lifecycle calls.
        delegate.onPostCreate(savedInstanceState);
        // 0 means the theme names no toolbar theme; the foreground colour is then passed as -1.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
        // Posted to the decor view's queue, so onDelayedAdLoad runs after creation has returned
        // rather than during it.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the toolbar's colours are known; -1 stands for a colour that isn't. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {}

    /** Called after the screen is first laid out, for the ads that load late. */
    public void onDelayedAdLoad() {}

    /**
     * Does nothing when the screen has no bar.
     */
    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * This default adds no items and always lets the menu show; addCommonItems is not read here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the Up item is handled here, and only when a parent resolves. That starts the
        // parent and finishes this screen; everything else goes to the framework.
        String parent = item.getItemId() == android.R.id.home ? ParentReachability.getParentClassName(this) : null;
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is kept across a configuration change unless a subclass overrides this; the
     * framework's hook below returns its result.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void setContentView(int layoutResId)
    {
        // Content goes through the delegate so it is placed under the AppCompat bar.
        delegate.setContentView(layoutResId);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return delegate.getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        delegate.invalidateOptionsMenu();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The delegate is told of each lifecycle step after the framework.
        delegate.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {}

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {}

    /**
     * Returning null lets the platform start the action mode itself.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback)
    {
        return null;
    }
}
