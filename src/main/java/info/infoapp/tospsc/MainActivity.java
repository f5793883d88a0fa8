/*
 * Hosts the app's screens in R.id.home_container. setUpUi picks the first fragment from the stored
 * sign-in state and, when signed in, asks the server for the user's access. That reply writes the
 * admin flag into PrefManager, calls invalidateOptionsMenu so onCreateOptionsMenu runs again and
 * the user-list item follows the flag, and redraws any bound card list. Menu choices go through
 * openScreen, and the back-stack listener turns the toolbar's back arrow on and off as entries
 * come and go.
 */
package info.infoapp.tospsc;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import info.infoapp.tospsc.base.BaseActivity;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.UserAccess;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.fragments.InfoCardsFragment;
import info.infoapp.tospsc.fragments.InstInfoFragment;
import info.infoapp.tospsc.fragments.ProfileFragment;
import info.infoapp.tospsc.fragments.SettingsFragment;
import info.infoapp.tospsc.fragments.SignupFragment;
import info.infoapp.tospsc.fragments.UserListFragment;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.Utilities;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher. Signed out it shows the sign-up screen, signed in the info cards, with a toolbar
 * menu that opens the other screens on the back stack.
 */
public class MainActivity extends BaseActivity {
    /**
     * Kept as a field because the back-stack listener changes its navigation icon after setUpUi
     * has returned.
     */
    private Toolbar toolbar;
    private PrefManager prefManager;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected void setUpUi(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        // Makes the toolbar the action bar, which getSupportActionBar in the listener and the
        // inflated menu both depend on.
        setSupportActionBar(toolbar);
        prefManager = new PrefManager(this);
        // Every request carries the id of the institute this app serves.
        prefManager.setInstId(getString(R.string.inst_id));

        // The back arrow shows on the screens opened from the menu, which sit on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count above zero means a menu screen is showing over the first screen. At
                // zero, both the up flag and the icon are cleared, so no arrow is left behind.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    displayBackNavigation(toolbar);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    toolbar.setNavigationIcon(null);
                }
            }
        });

        // Only on a fresh start. After recreation the fragment manager restores the shown
        // fragments and the back stack itself, and a replace here would wipe them.
        if (savedInstanceState == null) {
            // The first screen is not on the back stack, so back from it leaves the app.
            Fragment first = prefManager.isLoggedIn() ? new InfoCardsFragment() : new SignupFragment();
            String tag = prefManager.isLoggedIn() ? InfoCardsFragment.TAG : SignupFragment.TAG;
            getSupportFragmentManager().beginTransaction().replace(R.id.home_container, first, tag).commit();
        }
        // Runs on every setUpUi, including after recreation, so the admin flag is fetched again
        // each time the activity is built.
        if (prefManager.isLoggedIn()) {
            verifyInstAccess();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden while signed out.
        if (!prefManager.isLoggedIn()) {
            return false;
        }
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Follows the stored admin flag, which verifyInstAccess sets before it calls
        // invalidateOptionsMenu.
        menu.findItem(R.id.action_user_list).setVisible(prefManager.isAdmin());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_inst_info:
                openScreen(new InstInfoFragment(), InstInfoFragment.TAG);
                return true;
            case R.id.action_profile:
                openScreen(new ProfileFragment(), ProfileFragment.TAG);
                return true;
            case R.id.action_settings:
                openScreen(new SettingsFragment(), SettingsFragment.TAG);
                return true;
            case R.id.action_user_list:
                openScreen(new UserListFragment(), UserListFragment.TAG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openScreen(Fragment fragment, String tag) {
        // The screen is added only when isFragmentExistsInBackStack reports its tag absent, so a
        // second tap on the same item does not stack another copy.
        if (!isFragmentExistsInBackStack(tag)) {
            addFragment(R.id.home_container, fragment, tag);
        }
    }

    /**
     * Asks the server for the signed-in user's access. The member types 6, 8 and 10 are admins;
     * the flag decides the delete icon on the cards and the user list in the menu.
     */
    private void verifyInstAccess() {
        // All three values come from PrefManager. The institute id is the one setUpUi stored from
        // R.string.inst_id.
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey", prefManager.getApiKey());
        params.put("mobile", prefManager.getMobileNumber());
        params.put("inst_id", prefManager.getInsId());

        // APIClient posts callbacks through the main looper, so the alerts, menu and adapter calls
        // below run on the UI thread.
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        apiInterface.verifyInstAccess(params).enqueue(new Callback<UserAccess>() {
            @Override
            public void onResponse(Call<UserAccess> call, Response<UserAccess> response) {
                // Retrofit gives a null body for an unsuccessful HTTP status, which ends in the
                // generic alert.
                UserAccess userAccess = response.body();
                if (userAccess == null) {
                    showAlert(getString(R.string.something_wrong));
                } else if (userAccess.isError()) {
                    showAlert(userAccess.getMessage());
                } else {
                    // For example, a reply whose mem_type equals "8" makes the user an admin, and
                    // "4" does not. The list holds strings, so the value is matched by equals
                    // against "6", "8" and "10".
                    prefManager.setAdmin(Arrays.asList("6", "8", "10").contains(userAccess.getMem_type()));
                    // The admin flag is already stored above whether or not the account is
                    // disabled. This branch only adds the server's message.
                    if (userAccess.getDisabled() == 1) {
                        showAlert(userAccess.getMessage());
                    }
                    invalidateOptionsMenu();
                    // Cards already bound show the delete icon by the new flag.
                    RecyclerView cards = findViewById(R.id.rv_cards);
                    // The list or its adapter may be missing when the reply arrives; then no
                    // redraw is done.
                    if (cards != null && cards.getAdapter() != null) {
                        cards.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserAccess> call, Throwable t) {
                // A failed call only logs. The stored admin flag keeps its earlier value and no
                // alert shows.
                Logger.debug("verifyInstAccess", t.getMessage());
            }
        });
    }

    /**
     * Shows the image cached as postId.JPEG full screen; a tap closes it.
     */
    public void showImageFullscreenPopup(Integer postId) {
        // The file name is the post id plus ".JPEG", e.g. post 42 reads 42.JPEG. A missing file
        // returns without any popup.
        File file = new File(Utilities.getAppFolderImage(), postId + ".JPEG");
        if (!file.exists()) {
            return;
        }
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.image_layout);
        ImageView image = dialog.findViewById(R.id.DialogImage);
        // decodeFile returns null for a file it cannot decode, which leaves the image blank.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
