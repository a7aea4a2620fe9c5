package com.mivorio.dev872461.app1074912;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lets the subclass set its layout, sets up the toolbar and navigates Up to
 * the parent screen.
 */
public class MivorioActivity extends AppCompatActivity {

    /** Decides whether an activity's parent screen can be reached by Up navigation. */
    public static class ActivityChecker {
        /**
         * The parent is the first class of the activity's getParentClassNamesArray(); it is
         * reachable when it is declared in this app and is not the activity itself. The style
         * names the Up arrow's look and does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Once the subclass has set up its views, hands it the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtils.getTextColor(toolbar.getContext()));
        }
    }

    /** Sets the subclass's layout; called by onCreate before the subclass looks up its views. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens; Up goes to the first one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called with the toolbar's background colour (-1 when it has none) and its text colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the first frame is up, for ads that load after the content. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes a subclass's options menu; the screens keep the overflow menu (false). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean overflowAsButton) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
