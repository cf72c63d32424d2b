/*
 * Runs the main screen: four tabbed fragments in a ViewPager, a navigation drawer whose items open
 * settings, backup or an about dialog, and a banner ad. onCreate builds the toolbar, tabs and
 * drawer. It shows the disclaimer until the "disclaimer" preference has been stored as true. It
 * then fetches remote config, and when that completes, checkAppVersion may show a blocking or an
 * advisory update dialog. The drawerLayout and drawerToggle fields are assigned in onCreate and
 * read by the back, key, menu, configuration and post-create callbacks, so all of those rely on
 * onCreate having run first. onDestroy releases the shared rate database and the banner.
 */
package com.zalrolia.hkrate;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.data.RateDatabase;
import app.data.TabPagerAdapter;
import app.alvirel.BankRateFragment;
import app.alvirel.CurrencyRateFragment;
import app.alvirel.FavoriteFragment;
import app.alvirel.PortfolioFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import remoteconfig.RemoteConfig;

public class HKRate extends AppCompatActivity {


  /**
   * Created in onCreate; onPostCreate and onConfigurationChanged forward to it so the home icon
   * stays in step with the drawer state.
   */
  public ActionBarDrawerToggle drawerToggle;
  public DrawerLayout drawerLayout;
  public AdView adView;

  /**
   * Closes every drawer before dispatching, so no drawer stays open behind the screen or dialog
   * that opens; returns true for any item id, handled or not, which marks the tapped item as
   * selected.
   */
  public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
      getDrawerLayout(HKRate.this).closeDrawers();
      switch (menuItem.getItemId()) {
        case R.id.nav_setting:
          openSettings();
          break;
        case R.id.nav_backup:
          openBackup();
          break;
        case R.id.nav_about:
          showAboutDialog();
          break;
      }

      return true;
    }
  }

  /**
   * Static accessor that the inner listener uses to reach the outer activity's drawer field.
   */
  public static DrawerLayout getDrawerLayout(HKRate activity) {
    return activity.drawerLayout;
  }

  /**
   * Builds the message from the app name, contact lines and the suggestion, charge and disclaimer
   * strings, separated by blank lines; OK has a null listener, so it only dismisses the dialog.
   */
  public void showAboutDialog() {
    String msg = getString(R.string.app_name) + " v1.3.5" +
        "\nby Acme Apps\n\n" + getString(R.string.suggestion) +
        "\nsupport@acme.example\n\n" + getString(R.string.charge_not_included) +
        "\n\n" + getString(R.string.disclaim);

    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.about))
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  public void openBackup() {
    startActivity(new Intent(this, BackupActivity.class));
  }

  /**
   * If the dialog is dismissed without pressing either button, nothing is stored, so onCreate
   * shows it again on the next creation of this activity.
   */
  public final void showDisclaimer() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.disclaimer)
        .setMessage(R.string.disclaim)
        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // apply() writes asynchronously, and onCreate reads the same key to skip this dialog
            // later.
            SharedPreferences settings = getSharedPreferences("HKRPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("disclaimer", true);
            editor.apply();
          }
        })
        .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Disagreeing finishes this activity and every activity below it in the task, and
            // leaves the preference unset.
            finishAffinity();
          }
        })
        .show();
  }

  public void openSettings() {
    startActivity(new Intent(this, SettingActivity.class));
  }

  /**
   * An open start drawer is closed first; otherwise an open end drawer is closed, and only when
   * neither is open does back fall through to the default behavior.
   */
  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      try {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
          drawerLayout.closeDrawer(Gravity.END);
          return;
        }
      } catch (IllegalArgumentException e) {
        // nvm
      }
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initializes analytics for this context; the returned instance is not kept.
    FirebaseAnalytics.getInstance(this);

    setContentView(R.layout.main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The action bar is non-null here because setSupportActionBar has just installed the toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setElevation(0);

    TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

    // The order of the addTab calls fixes the page order: currency, bank, favorites, portfolio.
    tabPagerAdapter.addTab(getString(R.string.curr), CurrencyRateFragment.class, null);
    tabPagerAdapter.addTab(getString(R.string.bank), BankRateFragment.class, null);
    tabPagerAdapter.addTab(getString(R.string.fav), FavoriteFragment.class, null);
    tabPagerAdapter.addTab(getString(R.string.portfolio), PortfolioFragment.class, null);

    ViewPager vp = findViewById(R.id.pager);
    vp.setAdapter(tabPagerAdapter);
    TabLayout tl = findViewById(R.id.tab_layout);
    // TabLayout takes its tab titles from the adapter, so the strings passed to addTab become the
    // tab labels.
    tl.setupWithViewPager(vp);

    NavigationView nv = findViewById(R.id.navigation_view);
    nv.setNavigationItemSelectedListener(new NavigationListener());

    // Assigned after the navigation listener is registered; this is harmless because the listener
    // reads it only when an item is tapped later.
    drawerLayout = findViewById(R.id.drawer_layout);

    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

    drawerToggle = new ActionBarDrawerToggle(
        this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

      @Override
      public void onDrawerOpened(View view) {
        // Each open or close invalidates the options menu so that it is rebuilt for the new drawer
        // state.
        HKRate.this.invalidateOptionsMenu();
      }

      @Override
      public void onDrawerClosed(View view) {
        HKRate.this.invalidateOptionsMenu();
      }
    };
    drawerLayout.addDrawerListener(drawerToggle);

    // Reads the same file and key that showDisclaimer writes; the default of false means the
    // disclaimer appears until it has been accepted.
    SharedPreferences settings = getSharedPreferences("HKRPrefsFile", MODE_PRIVATE);

    adView = findViewById(R.id.adView);
    ads.AdHelper.setupMainBanner(this, adView);
    if (!settings.getBoolean("disclaimer", false)) {
      showDisclaimer();
    }

    // init remote config
    RemoteConfig remoteConfig = ((HKRateApp) getApplication()).getRemoteConfig();
    // The listener runs whether the fetch succeeded or failed; the task result is never read. An
    // activity that is finishing or gone by then shows no dialog.
    remoteConfig.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
              @Override
              public void onComplete(Task<Boolean> task) {
                if (isFinishing() || isDestroyed()) {
                  return;
                }
                handleRemoteConfig(HKRate.this, ((HKRateApp) getApplication()).getRemoteConfig());
              }
            });
  }

  public static void handleRemoteConfig(HKRate activity, RemoteConfig remoteConfig) {
    activity.checkAppVersion(remoteConfig);
  }

  /**
   * The unsupported threshold is checked first, so when both thresholds apply, only the
   * unsupported dialog appears. Example: unsupported_version 1030500 shows the unsupported dialog
   * whatever the deprecated value is; unsupported 1030499 with deprecated 1030600 shows the
   * deprecated dialog; both below 1030500 shows nothing.
   */
  public final void checkAppVersion(RemoteConfig remoteConfig) {
    long deprecatedVersion = remoteConfig.getLong("deprecated_version");
    long unsupportedVersion = remoteConfig.getLong("unsupported_version");

    if (1030500L <= unsupportedVersion) {
      // unsupported
      String msg = remoteConfig.getString("unsupported_version_message");
      // Unsupported case: OK opens the store listing, and Cancel finishes the activity and removes
      // its task.
      new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("market://details?id=com.zalrolia.hkrate"));
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.no_google_play_store,
                    Toast.LENGTH_LONG).show();
              }
            }
          }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finishAndRemoveTask();
            }
          }).show();
    } else if (1030500L <= deprecatedVersion) {
      // deprecated
      String msg = remoteConfig.getString("deprecated_version_message");
      // Deprecated case: OK opens the same store link, and Cancel only dismisses the dialog, so
      // the app keeps running.
      new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("market://details?id=com.zalrolia.hkrate"));
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.no_google_play_store,
                    Toast.LENGTH_LONG).show();
              }
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  @Override
  public void onDestroy() {
    // Releases the static rate database when this screen is destroyed.
    RateDatabase.release();

    // The null check covers a layout with no adView.
    if (adView != null) {
      adView.destroy();
    }

    super.onDestroy();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The hardware menu key opens the start drawer instead of the options menu; returning true
    // consumes the key.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      drawerLayout.openDrawer(Gravity.START);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle gets the first chance at home-button taps and opens or closes the drawer.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    drawerToggle.syncState();
  }

  @Override
  public void onResume() {
    super.onResume();

  }


}
