/*
 * Runs a two-step phone sign-up. A form of name, email and phone is checked and sent to
 * requestSms, and a successful reply switches the screen to a code field. The code is then sent
 * with the device token to verifyOtp, and a profile in the reply is saved through PrefManager
 * before MainActivity starts. The verifyOtp field decides which step the single button runs, and
 * mobileNo carries the number without "+91" from one step to the next. A stored waiting flag
 * restores the code step when the view is rebuilt, and onSMSReceive fills the code field from a
 * retrieved SMS.
 */
package info.infoapp.tospsc.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import info.infoapp.tospsc.MainActivity;
import info.infoapp.tospsc.R;
import info.infoapp.tospsc.base.BaseFragment;
import info.infoapp.tospsc.base.InfoApp;
import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.ErrorModel;
import info.infoapp.tospsc.data.model.LoginData;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.utils.AppSignatureHelper;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.SmsReceive;
import info.infoapp.tospsc.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupFragment extends BaseFragment implements SmsReceive {
    public static String TAG = SignupFragment.class.getSimpleName();
    private PrefManager pref;
    private TextInputLayout inputLayoutName, inputLayoutOTP, inputLayoutMobile, inputLayoutEmail;
    private EditText inputName, input_phone, inputEmail, inputOTP;
    private View reg_layout;
    private Button btn_signup;
    /**
     * False while the registration form is shown; true once a code has been requested or the
     * stored waiting flag is found. submitForm branches on it.
     */
    private boolean verifyOtp = false;
    /**
     * Phone number with "+91" removed, set by submitForm in both steps and sent by verifyOTP.
     */
    private String mobileNo;
    private TextView tv_resend;

    public SignupFragment() {
        layoutId = R.layout.register;
    }

    @Override
    public void setUpUI(Bundle savedInstanceState) {
        tv_resend = rootView.findViewById(R.id.tv_resend);
        reg_layout = rootView.findViewById(R.id.reg_layout);
        btn_signup = rootView.findViewById(R.id.btn_signup);
        inputLayoutName = rootView.findViewById(R.id.input_layout_name);
        inputLayoutOTP = rootView.findViewById(R.id.input_layout_otp);
        inputLayoutMobile = rootView.findViewById(R.id.input_layout_phone);
        inputLayoutEmail = rootView.findViewById(R.id.input_layout_email);

        inputName = rootView.findViewById(R.id.input_name);
        inputEmail = rootView.findViewById(R.id.input_email);
        input_phone = rootView.findViewById(R.id.input_phone);
        inputOTP = rootView.findViewById(R.id.input_otp);

        pref = new PrefManager(getActivity());

        // Registers this fragment with InfoApp as the SmsReceive target, so a retrieved code can
        // reach onSMSReceive.
        InfoApp.setSmsReceiver(this);

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(InfoApp.getInstance());
        ArrayList<String> appSignatures = appSignatureHelper.getAppSignatures();

        // The app signature list from AppSignatureHelper is logged and also shown in a long toast
        // each time the view is set up.
        Logger.debug("Your hashcode:", appSignatures+"");
        Toast.makeText(getActivity(), "Your Hashcode: " + appSignatures, Toast.LENGTH_LONG).show();

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                buttonClick();
            }
        });

        tv_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the registration form so a new code can be requested; the typed code
                // is cleared and the button label reset.
                verifyOtp = false;
                reg_layout.setVisibility(View.VISIBLE);
                inputLayoutOTP.setVisibility(View.GONE);
                tv_resend.setVisibility(View.GONE);
                inputOTP.setText("");
                btn_signup.setText(R.string.register);
            }
        });

        // The stored waiting flag brings back the OTP step when the screen is rebuilt after a
        // code was requested.
        if (pref.isWaitingForSms()) {
            verifyOtp = true;
            reg_layout.setVisibility(View.GONE);
            inputLayoutOTP.setVisibility(View.VISIBLE);
            tv_resend.setVisibility(View.VISIBLE);
            btn_signup.setText(R.string.verify_otp);
        }
    }

    private void buttonClick() {
        String name = inputName.getText().toString();
        String email = inputEmail.getText().toString();
        String mobile = input_phone.getText().toString();
        // The arguments follow submitForm's order of name, mobile, email, which is not the order
        // in which the fields are read.
        submitForm(name, mobile, email);
    }

    private void submitForm(String name, String mobile, String email) {
        // First step: the validators run in order and the first failure stops the submit with its
        // field marked.
        if (!verifyOtp) {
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

            // validateMobile requires exactly 13 characters, so "+919876543210" becomes
            // "9876543210" here. The number is read again from the field rather than taken from
            // the mobile argument.
            mobileNo = input_phone.getText().toString().trim().replace("+91", "");
            if (Utilities.isConnected()) {
                requestSMS(name, email, mobileNo);
            } else {
                showAlert(getString(R.string.internet_not_available));
            }
        } else {
            // After a rebuild the restored phone field still holds the number the code went to.
            mobileNo = mobile.trim().replace("+91", "");
            inputLayoutOTP.setError(null);
            String otp = inputOTP.getText().toString();

            if (!validateOtp(otp)) {
                return;
            }

            if (Utilities.isConnected()) {
                verifyOTP(otp);
            } else {
                showAlert(getString(R.string.internet_not_available));
            }
        }
    }

    private void requestSMS(String name, String email, String mobile) {
        // Nothing is sent when the fragment is not attached to an activity.
        if (isAdded() && getActivity() != null) {
            // Inputs and the button stay locked and progress stays shown until either callback
            // restores them.
            enableView(false);
            showProgress(true);

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            HashMap<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("mobile", mobile);
            map.put("email", email);

            retrofit2.Call<ErrorModel> call = apiInterface.requestSms(map);
            // The SMS retriever is started before the call is queued, independent of how the
            // request turns out.
            setSMSRetriever();

            call.enqueue(new Callback<ErrorModel>() {
                @Override
                public void onResponse(retrofit2.Call<ErrorModel> call, Response<ErrorModel> response) {
                    showProgress(false);
                    enableView(true);
                    try {
                        // A 200 reply counts as failure only when the body flags an error and
                        // carries a non-empty message, which is then shown. A null body, or an
                        // error flag without a message, advances to the code step. Any other
                        // status gives the generic alert.
                        if (response.code() == 200) {
                            ErrorModel obj = response.body();
                            if (obj != null && obj.isError() && obj.getMessage() != null && !obj.getMessage().isEmpty()) {
                                showAlert(obj.getMessage());
                            } else {
                                // Persisting the flag lets setUpUI restore this same code step if
                                // the view is rebuilt.
                                pref.setIsWaitingForSms(true);
                                verifyOtp = true;
                                reg_layout.setVisibility(View.GONE);
                                inputLayoutOTP.setVisibility(View.VISIBLE);
                                tv_resend.setVisibility(View.VISIBLE);
                                btn_signup.setText(R.string.verify_otp);
                            }
                        } else {
                            showAlert(R.string.something_wrong);
                        }
                    } catch (Exception e) {
                        showAlert(R.string.something_wrong);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ErrorModel> call, Throwable t) {
                    try {
                        showProgress(false);
                        enableView(true);
                        showAlert(R.string.something_wrong);
                        Logger.debug("onFailure", t.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void startLoginSession(LoginData loginModel) {
        try {
            // pref is rebuilt from the current activity before the profile fields are stored; the
            // caller has already checked that getProfile is non-null. Any exception here is
            // printed and swallowed, leaving the user on this screen.
            pref = new PrefManager(getActivity());
            pref.createLogin(loginModel.getProfile().getName(), loginModel.getProfile().getMobile(), loginModel.getProfile().getEmail(), loginModel.getProfile().getApikey());
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void verifyOTP(String otp) {
        try {
            showProgress(true);
            enableView(false);
            String token;
            // A token saved in the SHARED_PREF preferences is preferred. When it is null or
            // empty, the token is taken from FirebaseInstanceId.
            String device_token = getContext().getSharedPreferences(AppConfig.SHARED_PREF, Context.MODE_PRIVATE).getString("device_token", null);
            if (!TextUtils.isEmpty(device_token)) {
                Logger.debug("Firebase device_token", device_token);
                token = device_token;
            } else {
                token = FirebaseInstanceId.getInstance().getToken();
            }

            // The device is subscribed to the global topic before the code is checked, whatever
            // the result.
            FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.TOPIC_GLOBAL);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            HashMap<String, String> map = new HashMap<>();
            map.put("otp", otp);
            // This is the number without "+91", as set in submitForm.
            map.put("mobile", mobileNo);
            map.put("device_token", token);
            // inst_id is read from PrefManager, so the request carries the code, the number, the
            // token and that id.
            map.put("inst_id", pref.getInsId());

            retrofit2.Call<LoginData> call = apiInterface.verifyOtp(map);
            call.enqueue(new Callback<LoginData>() {
                @Override
                public void onResponse(retrofit2.Call<LoginData> call, Response<LoginData> response) {
                    showProgress(false);
                    enableView(true);
                    try {
                        // Only a 200 reply whose body has a profile starts the session; every
                        // other reply gives the generic alert.
                        if (response.code() == 200) {
                            LoginData obj = response.body();
                            if (obj != null && obj.getProfile() != null) {
                                startLoginSession(obj);
                            } else {
                                showAlert(R.string.something_wrong);
                            }
                        } else {
                            showAlert(R.string.something_wrong);
                        }
                    } catch (Exception e) {
                        showAlert(R.string.something_wrong);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<LoginData> call, Throwable t) {
                    try {
                        // A transport failure here is reported as no internet, while requestSMS
                        // shows the generic message for the same case.
                        showAlert(R.string.internet_not_available);
                        showProgress(false);
                        enableView(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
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
        // The length must be exactly 13, which fits "+91" plus ten digits such as "+919876543210";
        // "9876543210" alone (10 characters) fails.
        if (mobile.length() != 13) {
            inputLayoutMobile.setError(getString(R.string.err_msg_mobile));
            requestFocus(input_phone);
            return false;
        } else {
            inputLayoutMobile.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateOtp(String otp) {
        // Empty and wrong-length codes get separate messages: "12345" shows the invalid-code
        // message and "123456" passes. Digits are not checked.
        if (otp.isEmpty()) {
            inputLayoutOTP.setError(getString(R.string.err_msg_otp));
            requestFocus(inputOTP);
            return false;
        } else if (otp.length() != 6) {
            inputLayoutOTP.setError(getString(R.string.err_msg_otp_invalid));
            requestFocus(inputOTP);
            return false;
        } else {
            inputLayoutOTP.setErrorEnabled(false);
        }
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view accepts focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Locks or unlocks all four inputs and the button together, and sets the button text to white
     * in both cases. Errors, such as a missing context, are printed and ignored.
     */
    private void enableView(boolean enable) {
        try {
            input_phone.setEnabled(enable);
            inputEmail.setEnabled(enable);
            inputName.setEnabled(enable);
            inputOTP.setEnabled(enable);
            btn_signup.setEnabled(enable);
            btn_signup.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSMSReceive(String otp) {
        // The checks cover a callback that arrives before setUpUI has found the views, or one with
        // no code. The code is only placed in the field and is not submitted.
        if (inputOTP != null && otp != null) {
            inputOTP.setText(otp);
        }
    }

    private void setSMSRetriever() {
        // Skipped when detached; the success and failure of starting the retriever are only
        // logged.
        if (getActivity() != null) {
            // Get an instance of SmsRetrieverClient, used to start listening for a matching
            // SMS message.
            SmsRetrieverClient client = SmsRetriever.getClient(getActivity());
            // Starts SmsRetriever, which waits for a matching SMS message.
            Task<Void> task = client.startSmsRetriever();

            // Listen for success/failure of the start Task.
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Successfully started retriever
                    Log.d("setSMSRetriever", "onSuccess");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failed to start retriever
                    Log.d("setSMSRetriever", "onFailure");
                }
            });
        }
    }

}
