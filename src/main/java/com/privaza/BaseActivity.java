/*
 * Base for the app's screens. It provides an optional navigation drawer with a custom toolbar, a
 * shared now-playing menu button, and service-callback registration. Subclasses call initDrawer
 * after setContentView with a layout that has the drawer, toolbar and title ids. drawerInit then
 * gates the toggle calls in onPostCreate, onConfigurationChanged, onResume and
 * onOptionsItemSelected. menu and menuItem are static, so showPlayerButton and hidePlayerButton
 * act on the menu created last by any subclass. Each activity is registered with the app's
 * ServiceHelper from onStart to onStop, and the default callback does nothing.
 */
package com.privaza;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.privaza.service.ServiceHelper;

public abstract class BaseActivity extends AppCompatActivity implements
        ServiceHelper.SFServiceCallbackListener {

    /**
     * Overwritten by every onCreateOptionsMenu, so these point at the options menu built most
     * recently, by whichever activity built it.
     */
    public static Menu menu;
    public static MenuItem menuItem;
    public static final String DRAWER_TITLE = "DRAWER_TITLE";
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected Toolbar toolbar;
    protected TextView toolbarTv;
    protected String title;
    /**
     * Stays false until initDrawer runs, letting activities without a drawer skip every toggle
     * call.
     */
    private boolean drawerInit = false;
    private LinearLayout mainHomeLL;
    public Activity activity;

    public void initDrawer() {
        drawerInit = true;
        // The current layout must contain these ids; the casts fail if the views have other types.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTv = (TextView) findViewById(R.id.toolbarTv);
        mainHomeLL = (LinearLayout) findViewById(R.id.mainHomeLL);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; toolbarTv shows the title text instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Closing restores the screen title saved in initDrawer; opening shows the app
                // name.
                getSupportActionBar().setTitle(title);
                toolbarTv.setText(title);

                // Invalidating makes onPrepareOptionsMenu run again so the player button is
                // re-evaluated.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                toolbarTv.setText(R.string.app_name);

                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Hides the soft keyboard as soon as the drawer starts moving; any exception is
                // printed and swallowed.
                View view = getCurrentFocus();
                if (view != null) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),
                                0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // With the built-in indicator off and a custom icon set, taps on the icon reach the
        // navigation click listener below, which opens or closes the drawer itself.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Captured once here; it is saved and restored across recreation under DRAWER_TITLE.
        title = getTitle().toString();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu defaultMenu) {
        menu = defaultMenu;
        getMenuInflater().inflate(R.menu.player_button, menu);

        menuItem = menu.findItem(R.id.menu_player);
        Log.d("BASE ACT","onCreateOptionsMenu..123");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu defaultMenu) {
        // Only makes the button visible while playing; hiding is done by hidePlayerButton.
        if(menuItem != null){

            if(PrivaZaApplication.getApplication()
                    .isPlaying()){

                menuItem.setVisible(true);
            }
        }

        return true;
    }

    public static void showPlayerButton(){

        if(menuItem != null) {
            if (PrivaZaApplication.getApplication()
                    .isPlaying()) {
                menuItem.setVisible(true);
            }
        }
    }
    public static void hidePlayerButton(){
        if(menuItem != null)
            menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item; the player item then opens
        // NowPlayingActivity.
        if (drawerInit && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if(item.getItemId() != R.id.menu_player) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(this, NowPlayingActivity.class);
        startActivity(intent);

        return true;
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent,
                                  int resultCode, Bundle resultData) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DRAWER_TITLE, title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        title = savedState.getString(DRAWER_TITLE);
        // Assumes initDrawer has run. The title is applied only when the drawer is closed, because
        // an open drawer shows the app name.
        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            getSupportActionBar().setTitle(title);
            toolbarTv.setText(title);
        }
    }
    public void checkQueue(){
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Closes any open drawer when the screen returns to the foreground.
        if (drawerInit)
            mDrawerLayout.closeDrawers();

        // Rebuilds the menu state so the player button matches the current playing flag.
        ActivityCompat.invalidateOptionsMenu(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator after state restoration so it matches the drawer's restored
        // position.
        if (drawerInit)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerInit)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityCompat.invalidateOptionsMenu(this);
    }

}
