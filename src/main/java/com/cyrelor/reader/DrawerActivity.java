/*
 * Hosts the main browse screen: a navigation drawer whose main menu swaps fragments in the browse
 * container and whose user menu starts sign-in, sign-up or sign-out. onCreate builds the fixed
 * drawer items, then picks the first content from launch extras, a view deep link or the
 * configured landing defaults, and on a plain launch may start the intro, show onboarding or offer
 * a rating prompt. Menu ids map to DrawerItem factories in drawerItemsById, and selectedItemId
 * records which one fills the container so that tapping the same item again does not replace it.
 * While started, the screen observes the app config state, which adds server-defined extra items
 * once, and the user session, which refreshes the drawer header and the development item.
 * Home-screen shortcuts and update dialogs are also raised here.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.AboutFragment;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.BundledAssetProvider;
import com.cyrelor.base.browse.BrowseNavigator;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextUtils2;
import com.cyrelor.base.fragments.FragmentListener;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Navigation;
import com.cyrelor.base.ui.DialogUtils;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.drawer.DevelopmentDrawerItem;
import com.cyrelor.reader.drawer.DrawerItem;
import com.cyrelor.reader.drawer.ExtraDrawerItem;
import com.cyrelor.reader.drawer.MyBooksDrawerItem;
import com.cyrelor.reader.drawer.SettingsDrawerItem;
import com.cyrelor.reader.drawer.StoreDrawerItem;
import com.cyrelor.reader.drawer.SubscriptionDrawerItem;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Observer so that update() receives both config-state and user-session changes;
 * onStart registers it with both and onStop removes it, so changes that arrive while stopped are
 * only reflected through onResume and the next onCreate.
 */
public class DrawerActivity extends BaseActivity implements IntroFragment.DismissListener,
        OnboardingFragment.HideListener, com.cyrelor.base.navigation.DrawerHost, Observer {
    private static final String TAG = DrawerActivity.class.getSimpleName();
    /**
     * This screen's own selection, kept across recreation. Any code that swaps the browse fragment
     * must update it, or the drawer listener will skip or repeat a replace.
     */
    private AtomicInteger selectedItemId = new AtomicInteger(Menu.NONE);
    private Menu mainMenu;
    private NavigationView mainNavView;
    private Menu userMenu;
    private NavigationView userNavView;
    /**
     * Maps each main-menu item id to the DrawerItem that builds its fragment: 0 store, 11
     * subscription (only when enabled), 12 my books, 13 settings, 14 development, and 100 plus the
     * list index for server-defined extra items. It must hold an entry for every id that the main
     * menu can select.
     */
    private SparseArray<DrawerItem> drawerItemsById;
    /**
     * Guards addExtraNavItems so that the server-defined items are appended at most once per
     * instance, even when the config state notifies several times.
     */
    private AtomicBoolean extraItemsAdded = new AtomicBoolean(false);
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned in onCreate before any show method runs; showBrowse, showMyBooks and the drawer
     * listener all commit through it.
     */
    private FragmentManager fragmentManager = null;
    /**
     * When non-null, key events are offered to this fragment first and onDismiss removes it and
     * frees the orientation.
     */
    private IntroFragment dialogFragment = null;
    private OnboardingFragment onboardingFragment = null;
    /**
     * Fallback content for showBrowse when it is called with a null id; set only on a fresh start
     * in onCreate.
     */
    private String contentId;
    private String contentType;
    private String toolbarTitle;


    /**
     * Builds the extras that onCreate reads on a fresh start. The toolbar title acts as a gate:
     * drawer_item and is_from_drawer are read only when the title extra is non-null, so a null
     * title makes drawer_item fall back to 0 (browse).
     */
    public static Intent createIntent(Context context, String id, String type, String title, int drawerItemId, boolean isFromDrawer) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("toolbar_title", title);
        intent.putExtra("drawer_item", drawerItemId);
        intent.putExtra("is_from_drawer", isFromDrawer);
        return intent;
    }

    /**
     * Returns true only when the settings name an intro work and the bundled asset provider
     * reports a status for it that is ready; a missing or unready status is logged and treated as
     * not ready.
     */
    private boolean isIntroReady() {
        String introId = Application.settings.getIntroWorkId();
        if (introId != null) {
            AssetProvider.Status status = BundledAssetProvider.getInstance().getStatus(introId);
            if (status != null && status.isReady()) {
                // intro is on device and ready to go, so launch it
                return true;
            } else {
                Log.w(TAG, "intro work not on device or not ready");
            }
        }

        return false;
    }

    private boolean isOnboardingEnabled() {
        return Application.settings.isOnboardingEnabled();
    }

    /**
     * Builds the fixed main-menu items and wires every drawer listener. The third argument of
     * Menu.add is the sort order: store 0, subscription 1, my books 2, settings 3, with extra
     * items later added at 1 and development at 4. Must run before addExtraNavItems or
     * toggleDevelopmentItem, which both write into mainMenu and drawerItemsById.
     */
    private void setupNavigation() {
        drawerItemsById = new SparseArray<>();

        this.mainNavView = (NavigationView) findViewById(R.id.nav_view);
        mainMenu = mainNavView.getMenu();
        this.userNavView = (NavigationView) findViewById(R.id.user_nav_view);
        userMenu = userNavView.getMenu();

        mainMenu.add(0, 0, Menu.NONE, getString(R.string.drawer_store))
                .setIcon(R.drawable.drawer_icon_store);

        mainMenu.add(0, 12, 2, getString(R.string.my_books_title))
                .setIcon(R.drawable.drawer_icon_my_books);

        mainMenu.add(0, 13, 3, getString(R.string.settings_title))
                .setIcon(R.drawable.drawer_icon_settings);

        // The subscription item gets both a menu entry and a DrawerItem only when the settings
        // enable it, so id 11 is absent from both otherwise.
        if (Application.settings.isSubscriptionEnabled()) {
            mainMenu.add(0, 11, 1, getString(R.string.drawer_subscription))
                    .setIcon(R.drawable.google_subs_icon);
            drawerItemsById.put(11, new SubscriptionDrawerItem());
        }

        drawerItemsById.put(0, new StoreDrawerItem());
        drawerItemsById.put(12, new MyBooksDrawerItem());
        drawerItemsById.put(13, new SettingsDrawerItem());

        mainNavView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Checks and enables the tapped item so that the drawer highlights it.
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);
                drawerLayout.closeDrawers();
                final int itemId = menuItem.getItemId();
                DrawerItem drawerItem = drawerItemsById.get(itemId);
                // Replaces the browse fragment only when a different item is tapped; tapping the
                // item already shown just closes the drawer. Any other code that changes the
                // container has to set selectedItemId, or this comparison goes stale.
                if (selectedItemId.get() != itemId) {
                    fragmentManager.beginTransaction().replace(R.id.browse, drawerItem.createFragment(getBaseContext())).commit();
                    selectedItemId.set(itemId);
                }
                return true;
            }
        });

        final ImageView arrowView = (ImageView) findViewById(R.id.arrow);
        final View topSection = findViewById(R.id.top_section);
        final LinearLayout navFooter = (LinearLayout) findViewById(R.id.nav_footer);

        // Toggles the drawer between the main menu with its footer and the user menu, rotating the
        // arrow forward or backward and swapping the content description to match the state now
        // shown.
        topSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainNavView.getVisibility() == View.VISIBLE) {
                    arrowView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_forward));
                    topSection.setContentDescription(getString(R.string.close_user_menu_content_description));
                    mainNavView.setVisibility(View.GONE);
                    navFooter.setVisibility(View.GONE);
                    userNavView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_backward));
                    topSection.setContentDescription(getString(R.string.open_user_menu_content_description));
                    mainNavView.setVisibility(View.VISIBLE);
                    navFooter.setVisibility(View.VISIBLE);
                    userNavView.setVisibility(View.GONE);
                }
            }
        });

        // Handles the user menu: sign-in and sign-up open AccountActivity with an extra that
        // selects the form, and sign-out logs out through the API client factory.
        userNavView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);
                switch (menuItem.getItemId()) {
                    case R.id.nav_sign_in:
                        Intent signInIntent = new Intent(DrawerActivity.this, AccountActivity.class);
                        signInIntent.putExtra("extra_account_intent", "extra_signin");
                        startActivity(signInIntent);
                        break;
                    case R.id.nav_sign_out:
                        // Logs out only when a session is active; the header and menu visibility
                        // then follow from the UserSession observer callback rather than from code
                        // here.
                        if (UserSession.getInstance(getApplicationContext()).isLoggedIn()) {
                            ApiClientFactory.logout(getApplicationContext());
                        }
                        break;
                    case R.id.nav_sign_up:
                        Intent signUpIntent = new Intent(DrawerActivity.this, AccountActivity.class);
                        signUpIntent.putExtra("extra_account_intent", "extra_signup");
                        startActivity(signUpIntent);
                        break;
                }
                return true;
            }

        });
        // The footer, which shows the version label set in onCreate, opens the about dialog.
        navFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment dialog = new AboutFragment();
                dialog.show(getFragmentManager(), "about_fragment_tag");
            }
        });
    }

    /**
     * Uses commitAllowingStateLoss so that removal also works after the state has been saved; the
     * reference is cleared so that onDismiss does not remove it twice.
     */
    private void removeOnboarding() {
        getFragmentManager().beginTransaction().remove(onboardingFragment).commitAllowingStateLoss();
        onboardingFragment = null;
    }

    private void startIntro() {
        startActivity(new Intent(this, IntroActivity.class));
    }

    /**
     * Shows the onboarding fragment over the whole drawer layout. Any signed-in user is logged out
     * first and the action bar is hidden until onboarding is dismissed.
     */
    private void showOnboarding() {
        // clear the logged in user information
        ApiClientFactory.logout(this);

        // get rid of the action bar, we don't need it for onboarding
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Marks onboarding as seen before it is displayed, so the next fresh start skips it even
        // if the user leaves partway through.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("seen_onboarding", true)
                .apply();

        onboardingFragment = OnboardingFragment.newInstance();

        // Delegates hiding to this activity, which slides the fragment out without removing it.
        onboardingFragment.setHideListener(new OnboardingFragment.HideListener() {
            @Override
            public void hideOnboarding() {
                DrawerActivity.this.hideOnboarding();
            }
        });
        // Only dismissal has an effect: it removes the fragment and brings the action bar back.
        onboardingFragment.setFragmentListener(new FragmentListener() {
            @Override
            public void onDismissed() {
                removeOnboarding();
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }

            @Override
            public void onCreated() {
                // do nothing...
            }

            @Override
            public void onShown() {
                // do nothing...
            }

            @Override
            public void onHidden() {
                // do nothing...
            }
        });

        // The "onboarding" tag is what onCreate uses to find this fragment again after recreation.
        getFragmentManager().beginTransaction()
                .add(R.id.drawer_layout, onboardingFragment, "onboarding")
                .commit();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // createWithLayout is called instead of super.onCreate, which is why the
        // missing-super-call lint check is suppressed.
        super.createWithLayout(savedInstanceState, R.layout.activity_browse);

        // Fills the version label with the version name and code, e.g. name 2.1 and code 40 are
        // formatted into the version_label string; a package lookup failure only prints the stack
        // trace.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.version_id);
            if (version != null) {
                String ver = getString(R.string.version_label, getVersionName(pInfo), getVersionCode(pInfo));
                version.setText(ver);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // setupNavigation must come first: it creates mainMenu and drawerItemsById, which
        // addExtraNavItems writes into when the config has already arrived.
        setupNavigation();

        addExtraNavItems(Application.configState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        fragmentManager = getFragmentManager();
        // On recreation only the onboarding reference (by the tag used in showOnboarding, with this
        // screen as its hide listener again) and the drawer selection are recovered. Content
        // selection, intro, rate-us, analytics and shortcuts run only on a fresh start, so
        // contentId and contentType stay null here.
        if (savedInstanceState != null) {
            onboardingFragment = (OnboardingFragment) fragmentManager.findFragmentByTag("onboarding");
            if (onboardingFragment != null) {
                onboardingFragment.setHideListener(this);
            }
            selectedItemId.set(savedInstanceState.getInt("selected_item"));
        } else {
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();

            // use a landing screen id passed in, otherwise a deep link in the data,
            // otherwise the defaults
            toolbarTitle = getString(R.string.drawer_store);
            String defaultId = Application.settings.getLandingId();
            String defaultType = Application.settings.getLandingType();
            int drawerItemId = 0;
            boolean isFromDrawer = true;

            // Launch extras that carry a toolbar title also choose the drawer item and the
            // from-drawer flag; without one, the store title, item 0 and true are kept.
            if (intent.getStringExtra("toolbar_title") != null) {
                toolbarTitle = intent.getStringExtra("toolbar_title");
                drawerItemId = intent.getIntExtra("drawer_item", 0);
                isFromDrawer = intent.getBooleanExtra("is_from_drawer", true);
            }

            // Content comes from an explicit id extra first, then from a view deep link, and
            // otherwise from the landing defaults, which is also the only path that can start the
            // intro, onboarding or rating prompt.
            if (intent.getStringExtra("id") != null) {
                contentId = intent.getStringExtra("id");
                contentType = intent.getStringExtra("type");
            } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                List<String> pathSegments = data.getPathSegments();
                int size = pathSegments.size();
                // Picks content by the number of path segments. Example: a path of
                // /collections/abc has two segments, so the id is abc and the type is collection
                // because the first segment starts with "collection"; /genres/abc gives category.
                switch (size) {
                    case 2:
                        // the first segment tells the type, the second is the id
                        contentId = pathSegments.get(1);
                        if (pathSegments.get(0).startsWith("collection")) {
                            contentType = "collection";
                        } else {
                            contentType = "category";
                        }
                        break;
                    // With one segment, the reserved segment maps to the landing defaults; any
                    // other segment becomes the id and the type is read from the host, e.g. a host
                    // starting with "collection" and path /xyz give collection xyz.
                    case 1:
                        // we have a category or the default frontpage
                        if ("motion-books".equals(pathSegments.get(0))) {
                            contentId = defaultId;
                            contentType = defaultType;
                        } else {
                            contentId = pathSegments.get(0);
                            String host = data.getHost();
                            if (host.startsWith("collection")) {
                                contentType = "collection";
                            } else {
                                contentType = "category";
                            }
                        }
                        break;
                    // Zero segments or more than two fall back to the landing defaults.
                    default:
                        // don't recognize, use the default frontpage
                        contentId = defaultId;
                        contentType = defaultType;
                        break;
                }
            } else {
                contentId = defaultId;
                contentType = defaultType;

                // only do this if we haven't launched main activity via an intent
                if (isIntroReady() && !preferences.getBoolean("seen_intro", false)) {
                    startIntro();
                } else if (isOnboardingEnabled() && !preferences.getBoolean("seen_onboarding", false)) {
                    showOnboarding();
                } else if (preferences.getBoolean("ok_to_show_rate_us", true)) {
                    // also, only show the rate us prompt if we aren't starting an intro or onboarding
                    Application app =  (Application) getApplication();
                    maybeShowRateUs(app.launchCount, app.firstLaunchTime);
                }
            }

            // some analytics reporting
            // Only category and collection types are reported; other types are not tracked.
            switch (contentType) {
                case "category":
                    Analytics.getInstance().trackCategory(contentId, intent);
                    break;
                case "collection":
                    Analytics.getInstance().trackCollection(contentId, intent);
                    break;
            }

            // add shortcut for MyBooks
            addMyBooksShortcut();

            // The shortcut extras are checked after the shortcut is registered; either one returns
            // early, so the drawerItemId switch below is skipped.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Set by the My Books dynamic shortcut built in addMyBooksShortcut.
                if (extras.containsKey("is_shortcut_my_books")) {
                    showMyBooks();
                    return;
                }
                if (extras.containsKey("shortcut_new_releases")) {
                    // Delayed by 500 ms rather than run at once. The extra is the drawer id of an
                    // extra item (100 + index), which only exists in drawerItemsById after
                    // addExtraNavItems has posted its runnables. showFragmentForItem shows the
                    // store for an id still unknown then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFragmentForItem(intent.getIntExtra("shortcut_new_releases", 0));
                        }
                    }, 500L);

                    return;
                }
            }

            // Only 0 (browse) and 12 (my books) place a fragment here; any other drawer item id
            // leaves the container as it is.
            switch (drawerItemId) {
                case 0:
                    showBrowse(contentId, contentType, toolbarTitle, isFromDrawer);
                    break;
                case 12:
                    showMyBooks();
                    break;
            }
        }
    }

    /**
     * Removes whichever overlay is present, preferring the intro dialog fragment; after that
     * removal the orientation lock is released.
     */
    @Override
    public void onDismiss() {
        if (dialogFragment != null) {
            getFragmentManager().beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            dialogFragment = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (onboardingFragment != null) {
            removeOnboarding();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // let the shown fragment handle key events first
        if (dialogFragment != null) {
            // The fragment gets the key first; if it does not consume it, the default activity
            // handling runs.
            return dialogFragment.handleKey(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // let the shown fragment handle key events first
        if (dialogFragment != null) {
            // On key up only volume keys are offered to the fragment before falling back to the
            // default handling.
            return dialogFragment.handleVolumeKey(keyCode, event) || super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the drawer selection so that onCreate can restore it after recreation.
        outState.putInt("selected_item", selectedItemId.get());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header on every resume, covering session changes made while the observer
        // was unregistered.
        updateUserHeader(UserSession.getInstance(getApplicationContext()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so a required update is shown each time the screen returns to
        // the foreground.
        showUpdateDialog(this);
        // Observers are added here and removed in onStop, keeping update() calls limited to the
        // started period.
        Application.configState.addObserver(this);
        UserSession.getInstance(this).addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Application.configState.deleteObserver(this);
        UserSession.getInstance(this).deleteObserver(this);
    }

    /**
     * UI work in both branches is posted with runOnUiThread, so notifications may come from any
     * thread.
     */
    @Override
    public void update(Observable observable, Object object) {

        if (observable instanceof Application.ConfigState) {
            addExtraNavItems((Application.ConfigState) observable);
        }

        if (observable instanceof UserSession) {
            updateUserHeader((UserSession) observable);
        }
    }

    /**
     * Reads the session and finds the views on the calling thread, then posts the view and menu
     * changes to the UI thread. Logged out, the email line shows the sign-in/sign-up label and the
     * name is empty.
     */
    private void updateUserHeader(final UserSession loginInfo) {
        boolean isLoggedIn = loginInfo.isLoggedIn();
        final int iconRes = isLoggedIn ? R.drawable.ic_user_on : R.drawable.ic_user_off;
        final String emailText = isLoggedIn ? loginInfo.getEmail() : getString(R.string.sign_in_sign_up_label);
        final String nameValue = isLoggedIn ? loginInfo.getName() : "";
        final ImageView logoView = (ImageView) findViewById(R.id.user_logo);
        final TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        final TextView emailLabel = (TextView) findViewById(R.id.emailLabel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logoView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), iconRes));
                nameLabel.setText(nameValue);
                emailLabel.setText(emailText);
                // Exactly one state is visible: sign-out when logged in, or sign-in and sign-up
                // when logged out.
                if (isLoggedIn) {
                    userMenu.findItem(R.id.nav_sign_in).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(true);
                } else {
                    userMenu.findItem(R.id.nav_sign_in).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(false);
                }
            }
        });

        // show or hide the "Development" item
        toggleDevelopmentItem(loginInfo);
    }

    /**
     * On API 25 and above, registers a dynamic launcher shortcut with the fixed id my_books;
     * re-adding the same id on each fresh start updates the existing shortcut rather than adding
     * another. Its extra key matches the one onCreate checks to open My Books.
     */
    private void addMyBooksShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent shortcutMyBooksIntent = new Intent(getBaseContext(), MainActivity.class);
            shortcutMyBooksIntent.putExtra("is_shortcut_my_books", true);
            shortcutMyBooksIntent.setAction(Intent.ACTION_VIEW);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutForMyBooks = new ShortcutInfo.Builder(getBaseContext(), "my_books")
                    .setShortLabel(getString(R.string.my_books_title))
                    .setLongLabel(getString(R.string.my_books_title))
                    .setIcon(Icon.createWithResource(getBaseContext(), R.drawable.empty_icon))
                    .setIntent(shortcutMyBooksIntent)
                    .build();


            if (shortcutManager != null) {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutForMyBooks));
            }
        }
    }

    /**
     * Gives MyBooksFragment the extras of the launching intent and replaces the browse container;
     * the selection is recorded as 12 only if that menu item exists, so that a later tap on My
     * Books is ignored.
     */
    public void showMyBooks() {
        MyBooksFragment myBooksFragment = new MyBooksFragment();
        myBooksFragment.setArguments(getIntent().getExtras());
        fragmentManager.beginTransaction().replace(R.id.browse, myBooksFragment).commit();

        MenuItem menuItem = mainMenu.findItem(12);
        if (menuItem != null) {
            menuItem.setChecked(true);
            menuItem.setCheckable(true);
            menuItem.setEnabled(true);
            selectedItemId.set(12);
        }
    }

    /**
     * Carries only id and type, so onCreate keeps the default title and drawer item 0 and shows
     * browse for the landing content.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("id", Application.settings.getLandingId());
        intent.putExtra("type", Application.settings.getLandingType());
        return intent;
    }

    private String getVersionName(PackageInfo packageInfo) {
        return packageInfo.versionName;
    }

    private String getVersionCode(PackageInfo packageInfo) {
        return String.valueOf(packageInfo.versionCode);
    }

    /**
     * Same mechanism as the My Books shortcut, under the id new_releases; the extra carries the
     * drawer id of the extra item (100 plus its index), which onCreate later hands to
     * showFragmentForItem.
     */
    private void addNewReleasesShortcut(String title, Integer menuItemId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent shortcutNewReleasesIntent = new Intent(getBaseContext(), MainActivity.class);
            shortcutNewReleasesIntent.putExtra("shortcut_new_releases", menuItemId);
            shortcutNewReleasesIntent.setAction(Intent.ACTION_VIEW);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutForNewReleases = new ShortcutInfo.Builder(getBaseContext(), "new_releases")
                    .setShortLabel(title)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithResource(getBaseContext(), R.drawable.empty_icon))
                    .setIntent(shortcutNewReleasesIntent)
                    .build();


            if (shortcutManager != null) {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutForNewReleases));
            }
        }
    }

    /**
     * Called with the toolbar of the shown layout; it assigns drawerLayout and drawerToggle, so
     * setNavigationMode and the drawer listener's closeDrawers depend on it having run first.
     */
    public void setupToolbar(Toolbar toolbar) {
        // The toolbar is set as the support action bar and wired to the drawer manually.
        setSupportActionBar(toolbar);
        // The layout's toolbar_title is the one title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    // Set drawer to disabled/locked, showing an Up arrow instead of the hamburger
    void setNavigationMode(boolean isDisabled) {
        if (isDisabled) {
            // Remove hamburger and close drawer if open
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // Show hamburger with the default click listener
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // NOTE: null means use default OnClickListener and use a regular hamburger icon.
            drawerToggle.setToolbarNavigationClickListener(null);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDisabled);
        }
    }

    /**
     * Hides rather than removes the onboarding fragment; removal happens later through its dismiss
     * callback or onDismiss.
     */
    @Override
    public void hideOnboarding() {
        FragmentTransaction ftr = getFragmentManager().beginTransaction();
        // Enter animation 0 means none; slide_down plays as the exit animation of the hidden
        // fragment.
        ftr.setCustomAnimations(0, R.animator.slide_down);
        ftr.hide(onboardingFragment);
        ftr.commitAllowingStateLoss();
    }

    /**
     * Shows a non-cancelable rating dialog once both thresholds pass; the positive and negative
     * buttons store ok_to_show_rate_us as false, which onCreate checks before calling here, while
     * "later" leaves it set.
     */
    private void maybeShowRateUs(int launchCount, long firstLaunched) {
        // require the user to launch the app at least three times
        if (launchCount < 3) {
            return;
        }

        // only prompt if it's been at least 3 days (in millis)
        long minTime = 1000 * 60 * 60 * 24 * 3;
        if (System.currentTimeMillis() < (firstLaunched + minTime)) {
            return;
        }

        final Context context = getApplicationContext();
        // Uses the configured app name when present, otherwise the built-in fallback, as the
        // argument of the title format string.
        String appName = Application.settings.getProperty("APP_NAME");
        if (appName == null) {
            appName = "Panel Reader";
        }
        String title = String.format(getString(R.string.rate_us_title), appName);
        CharSequence message = getText(R.string.rate_us_message);
        CharSequence positive = getText(R.string.rate_us_positive);
        CharSequence negative = getText(R.string.rate_us_negative);
        CharSequence neutral = getText(R.string.rate_us_later);

        // The dialog is built on a themed context so that it takes the app's dialog style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
        Dialog dialog = new AlertDialog.Builder(ctw)
                .setTitle(TextUtils2.formatTitle(title))
                .setMessage(TextUtils2.formatText(message))
                .setPositiveButton(TextUtils2.formatText(positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // never ask again
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("ok_to_show_rate_us", false)
                                .apply();
                        dialog.dismiss();
                        Application.openStorePage(context);
                    }
                })
                .setNegativeButton(TextUtils2.formatText(negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no thanks, never ask again
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("ok_to_show_rate_us", false)
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(TextUtils2.formatText(neutral), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ask again later
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        // Styling runs after show because an AlertDialog creates its title and button views only
        // when shown.
        dialog.show();
        DialogUtils.styleDialog(ctw, dialog);
    }

    /**
     * A null id selects the stored contentId, contentType and toolbarTitle, e.g.
     * showFragmentForItem's fallback shows the landing content chosen in onCreate. The selection
     * is set to 0 even when the store menu item is not found.
     */
    @Override
    public void showBrowse(String id, String type, String title, Boolean isFromDrawer) {
        if (id == null) {
            fragmentManager.beginTransaction().replace(R.id.browse, ItemListFragment.newInstance(
                    contentId, contentType, toolbarTitle, isFromDrawer)).commit();
        } else {
             fragmentManager.beginTransaction().replace(R.id.browse, ItemListFragment.newInstance(
                    id, type, title, isFromDrawer)).commit();
        }

        MenuItem menuItem = mainMenu.findItem(0);
        if (menuItem != null) {
            menuItem.setChecked(true);
            menuItem.setCheckable(true);
            menuItem.setEnabled(true);
        }
        selectedItemId.set(0);
    }

    /**
     * Shows the store when the id has no DrawerItem (yet). The selection is only recorded if the
     * menu item is also found.
     */
    private void showFragmentForItem(Integer itemId) {
        // SparseArray.get returns null for an id with no entry, such as an extra item whose
        // runnable has not run yet.
        DrawerItem drawerItem = drawerItemsById.get(itemId);

        if (drawerItem != null) {
            fragmentManager.beginTransaction().replace(R.id.browse, drawerItem.createFragment(getBaseContext())).commit();
            MenuItem menuItem = mainMenu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);
                selectedItemId.set(itemId);
            }
        } else {
            // Unknown ids fall back to the store with the stored content, marked as opened from
            // the drawer.
            showBrowse(null, null, null, true);
        }
    }

    /**
     * Appends one menu item and DrawerItem per server-defined extra item, called from onCreate and
     * on each config update. Returns early when there is no config yet, when the items were
     * already added, or when the config has no navigation or item list. Example: three items get
     * ids 100, 101 and 102.
     */
    private void addExtraNavItems(Application.ConfigState appInfo) {
        // do nothing if we don't have a manifest yet
        final AppConfig manifest = appInfo.appConfig;
        if (manifest == null) {
            return;
        }

        // do nothing if we have already added the extra items
        if (extraItemsAdded.get()) {
            return;
        }

        Navigation navigation = manifest.navigation;
        final List<Navigation.ExtraItem> items =
                navigation == null ? null : navigation.extraItems;

        if (items == null) {
            return;
        }

        for ( int i = 0; i < items.size(); i++ ) {
            final Navigation.ExtraItem item = items.get(i);
            final int index = i;
            // Each item is added on the UI thread, since config notifications may arrive on
            // another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sort order 1 places the extra items with the subscription item, between
                    // store and My Books.
                    mainMenu.add(0, index + 100, 1, item.title)
                            .setIcon(R.drawable.empty_icon);
                    drawerItemsById.put(index + 100, new ExtraDrawerItem(item.type, item.id, item.title));
                    // Only an item whose title equals "New Releases" exactly gets a launcher
                    // shortcut, pointing at its own drawer id.
                    if (item.title.equals("New Releases")) {
                        addNewReleasesShortcut(item.title, index + 100);
                    }
                }
            });
        }
        // The flag is set as soon as the runnables are posted, before they necessarily run, so a
        // second notification cannot post them again.
        extraItemsAdded.set(true);
    }

    /**
     * Adds the development item (id 14, order 4) for developer sessions and removes it otherwise.
     * The null check prevents a duplicate item on repeated refreshes, and removal when the item is
     * absent changes nothing.
     */
    private void toggleDevelopmentItem(final UserSession loginInfo) {
        if (loginInfo.isDeveloper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (drawerItemsById.get(14) == null) {
                        mainMenu.add(0, 14, 4, getString(R.string.drawer_development))
                                .setIcon(R.drawable.drawer_icon_development);
                        drawerItemsById.put(14, new DevelopmentDrawerItem(getString(R.string.drawer_development)));
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainMenu.removeItem(14);
                    drawerItemsById.remove(14);
                }
            });
        }
    }

    /**
     * Shows at most one modal, non-cancelable dialog. A required update offers only the store
     * button and reappears on every call; an available update can be declined.
     */
    public void showUpdateDialog(final Activity activity) {
        String appName = Application.settings.getProperty("APP_NAME");
        if (appName == null) {
            appName = "Panel Reader";
        }
        // The required check comes first, so a pending optional update is not shown while an
        // update is required.
        if (Application.updateRequired) {
            // app requires an update, show modal dialog with one button that opens the store
            CharSequence title = activity.getText(R.string.update_required_title);
            String message = String.format(getString(R.string.update_required_message), appName);
            CharSequence positive = activity.getText(R.string.dialog_positive);

            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            Dialog dialog = new AlertDialog.Builder(ctw)
                    .setTitle(TextUtils2.formatTitle(title))
                    .setMessage(TextUtils2.formatText(message))
                    .setPositiveButton(TextUtils2.formatText(positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Application.openStorePage(activity);
                        }
                    })
                    .setCancelable(false)
                    .create();

            dialog.show();
            DialogUtils.styleDialog(ctw, dialog);
        } else if (Application.updateAvailable) {
            // update available, show modal dialog asking to proceed
            // note: only ask once per session when the update is not required
            Application.updateAvailable = false;
            CharSequence title = activity.getText(R.string.update_available_title);
            String message = String.format(getString(R.string.update_available_message), appName);
            CharSequence negative = activity.getText(R.string.dialog_negative);
            CharSequence positive = activity.getText(R.string.dialog_positive);

            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            Dialog dialog = new AlertDialog.Builder(ctw)
                    .setTitle(TextUtils2.formatTitle(title))
                    .setMessage(TextUtils2.formatText(message))
                    .setNegativeButton(TextUtils2.formatText(negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(TextUtils2.formatText(positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Application.openStorePage(activity);
                        }
                    })
                    .setCancelable(false)
                    .create();

            dialog.show();
            DialogUtils.styleDialog(ctw, dialog);
        }
    }
}
