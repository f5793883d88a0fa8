/*
 * Gives activities a shared start-up path: onCreate sets the layout the subclass names, runs the
 * setUpUi hook and sets the app title. It wraps the support fragment manager with helpers that
 * replace the fragment in a container while recording the step on the back stack, look fragments
 * up by tag and pop the stack. Back handling treats the fragment in home_container specially: on
 * the sign-up screen, back leaves the app instead of going to the previous screen.
 * displayBackNavigation wires a toolbar's up icon to that same back handling.
 */
package info.infoapp.tospsc.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import info.infoapp.tospsc.R;
import info.infoapp.tospsc.fragments.SignupFragment;
import info.infoapp.tospsc.utils.Utilities;

/*
This is Base Activity,all activities should extend this.
It is responsible for setting base ui like the layout, title and Navigation back button
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds the simple name of the concrete subclass, not BaseActivity, since getClass runs on the
     * instance.
     */
    public final String TAG = getClass().getSimpleName();
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpUi runs after the layout is set, so views can be found there; the title set last
        // replaces any title set in setUpUi.
        setContentView(getLayoutResourceId());
        setUpUi(savedInstanceState);
        setTitle(R.string.app_name);
    }

    //set Layout id
    protected abstract int getLayoutResourceId();

    //Use to initialize view & their clicks here
    protected void setUpUi(Bundle savedInstanceState) {

    }

    protected void showAlert(String msg) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);

            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the manager finds a fragment under the tag, which addFragment also uses as the
     * back-stack name.
     */
    protected boolean isFragmentExistsInBackStack(final String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    public void popBackStack(String tag, int flag) {
        getSupportFragmentManager().popBackStack(tag, flag);
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Replaces whatever fragment is in the container and records the step under the tag, so back
     * or popBackStack(tag, flag) returns to the earlier fragment.
     */
    public void addFragment(int containerId, final Fragment fragment, final String tag) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        getTopFragment();
        try {
            final FragmentTransaction fragmentTransaction
                    = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        } catch (Exception e) {
            try {
                // After the state was saved, the same change is committed allowing state loss.
                fragmentManager.beginTransaction().replace(containerId, fragment, tag)
                        .addToBackStack(tag).commitAllowingStateLoss();
            } catch (Exception e2) {
            }
        }
    }

    public Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    @Override
    public void onBackPressed() {

        try {
            // Back on the sign-up screen in home_container leaves the app: finishAffinity closes
            // this task's activities, and the home intent shows the launcher instead of a previous
            // screen.
            if (getTopFragment() instanceof SignupFragment) {
                finishAffinity();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        To make the back navigation visible call this method
     */

    protected void displayBackNavigation(Toolbar toolbar) {

        try {
            // The action bar is looked up once and cached, so the activity needs a support action
            // bar set, for example through setSupportActionBar, before this is called.
            if (actionBar == null) {
                actionBar = getSupportActionBar();
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            toolbar.setNavigationIcon(Utilities.getDrawable(this, R.mipmap.ic_back_white));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A navigation click hides the keyboard first, then runs the same back
                    // handling as the device back key, including the sign-up exit.
                    Utilities.hideKeyboard(BaseActivity.this);
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
