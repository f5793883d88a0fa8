/*
 * Shows the user's stored name, mobile number and email from PrefManager in editable fields. The
 * update button is set invisible, and its tap only hides the keyboard and shows a toast.
 * submitForm runs the validators in order, name then email then mobile, and stops at the first
 * failure, marking that field with an error and focusing it. Its last step only checks
 * connectivity.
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

public class ProfileFragment extends BaseFragment {
    public static String TAG = ProfileFragment.class.getSimpleName();

    private EditText inputName, inputEmail,input_mobile;
    private TextInputLayout inputLayoutName,inputLayoutEmail, inputLayoutMobile;

    public ProfileFragment() {
        layoutId = R.layout.profile_layout;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    @Override
    public void setUpUI(Bundle savedInstanceState) {
        Button btnLogin = rootView.findViewById(R.id.btn_update);
        inputLayoutName = rootView.findViewById(R.id.input_layout_name);
        inputLayoutEmail = rootView.findViewById(R.id.input_layout_email);
        inputLayoutMobile = rootView.findViewById(R.id.input_layout_phone);
        inputName = rootView.findViewById(R.id.input_name);
        inputEmail = rootView.findViewById(R.id.input_email);
        input_mobile = rootView.findViewById(R.id.input_mobile);
        PrefManager prefManager = new PrefManager(getActivity());
        inputName.setText(prefManager.getName());
        input_mobile.setText(prefManager.getMobileNumber());
        inputEmail.setText(prefManager.getEmail());
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        btnLogin.setVisibility(View.INVISIBLE);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                Toast.makeText(getActivity(), "Work in progress", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void submitForm(String name,String email, String mobile) {
        // Reset errors.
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
    private boolean validateName(String uname) {
        if (uname.isEmpty()) {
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

    private boolean validateMobile(String mobile) {
        // Only the length is checked, so "12345" fails but any ten or more characters pass,
        // letters included.
        if (mobile.length() < 10) {
            inputLayoutMobile.setError(getString(R.string.err_msg_mobile));
            requestFocus(input_mobile);
            return false;
        } else {
            inputLayoutMobile.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced open only when the view actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
