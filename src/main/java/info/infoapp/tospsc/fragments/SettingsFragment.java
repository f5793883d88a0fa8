/*
 * Shows the stored name, email and mobile number in an editable form, reading them once from
 * PrefManager when the view is set up. The update button hides the soft keyboard and shows a short
 * toast. submitForm runs the three validators in order, name then email then mobile, and stops at
 * the first failure, which sets that field's error and moves focus to it. Only when all three pass
 * does it check connectivity, showing an alert if there is none.
 */
package info.infoapp.tospsc.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import info.infoapp.tospsc.R;
import info.infoapp.tospsc.base.BaseFragment;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.utils.Utilities;

public class SettingsFragment extends BaseFragment {
    public static String TAG = SettingsFragment.class.getSimpleName();
    private TextInputLayout inputLayoutName, inputLayoutMobile, inputLayoutEmail;
    private EditText inputName, input_mobile, inputEmail;

    public SettingsFragment() {
        layoutId = R.layout.settings_layout;
    }

    @Override
    public void setUpUI(Bundle savedInstanceState) {
        Button btn_update = rootView.findViewById(R.id.btn_update);
        inputLayoutName = rootView.findViewById(R.id.input_layout_name);
        inputLayoutEmail = rootView.findViewById(R.id.input_layout_email);
        inputLayoutMobile = rootView.findViewById(R.id.input_layout_phone);

        inputName = rootView.findViewById(R.id.input_name);
        inputEmail = rootView.findViewById(R.id.input_email);
        input_mobile = rootView.findViewById(R.id.input_mobile);

        // A PrefManager is built from the host activity and the three fields are filled once here,
        // so the form starts with whatever was last saved for the user.
        PrefManager pref = new PrefManager(getActivity());
        inputName.setText(pref.getName());
        inputEmail.setText(pref.getEmail());
        input_mobile.setText(pref.getMobileNumber());

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                Toast.makeText(getActivity(), "Work in progress", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitForm(String name, String email, String mobile) {
        // Only the name and email errors are cleared up front; the mobile error is turned off by
        // validateMobile when that check passes.
        inputLayoutName.setError(null);
        inputLayoutEmail.setError(null);
        if (!validateName(name)) {
            return;
        }
        if (!validateEmail(email)) {
            return;
        }
        if (!validateMobile(mobile)) {
            return;
        }

        if (!Utilities.isConnected()) {
            showAlert(getString(R.string.internet_not_available));
        }
    }

    private boolean validateName(String name) {
        if (name.isEmpty()) {
            inputLayoutName.setError(getString(R.string.err_msg_name));
            requestFocus(inputName);
            return false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateEmail(String email) {
        if (email.isEmpty() || !isValidEmail(email)) {
            inputLayoutEmail.setError(getString(R.string.err_msg_email));
            requestFocus(inputEmail);
            return false;
        } else {
            inputLayoutEmail.setErrorEnabled(false);
        }
        return true;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean validateMobile(String mobile) {
        // Only a lower bound is checked: "98765" (5 characters) fails, while any text of 10 or
        // more characters passes, with no check that it holds digits.
        if (mobile.length() < 10) {
            inputLayoutMobile.setError(getString(R.string.err_msg_mobile));
            requestFocus(input_mobile);
            return false;
        } else {
            inputLayoutMobile.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually takes focus; getActivity() is
     * called directly, so this needs the fragment attached.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
