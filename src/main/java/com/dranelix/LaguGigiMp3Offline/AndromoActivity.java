package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, sets up
 * the toolbar, and reports the toolbar colours and the delayed ad load to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which of the app's themes is in effect. "material" is active where the platform
     * draws material design, from Lollipop on.
     */
    public static class ThemeResolver {
        public boolean isThemeActive(Context context, String themeName) {
            return "material".equals(themeName)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    private final Handler delayedHandler = new Handler();

    protected boolean getHandleCustomWindowColor() { return false; }
    protected String getActivityTypeForAnalytics() { return ""; }
    protected String getActivityTitleForAnalytics() { return ""; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean isDetailActivity() { return false; }
    protected boolean isParentReachable() { return false; }

    /**
     * Called once the toolbar colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int background, int primaryText) {}

    public void onDelayedAdLoad() {}

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
        // The colours and the ad are handed over after the subclass has finished onCreate().
        delayedHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                int background = ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary);
                int primaryText = -1;
                int toolbarThemeRes = ThemeUtils.resolveThemeAttr(AndromoActivity.this, R.attr.toolbar_theme);
                if (toolbarThemeRes != 0) {
                    Resources.Theme theme = ThemeUtils.getThemeFromRes(AndromoActivity.this, toolbarThemeRes);
                    primaryText = ThemeUtils.getPrimaryIconColor(theme);
                }
                onToolbarSwatchReady(background, primaryText);
                onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu that the subclass has inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShared) {
        return super.onCreateOptionsMenu(menu);
    }
}
