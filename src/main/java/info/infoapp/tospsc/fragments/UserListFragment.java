/*
 * Shows the institute's user list on an admin screen and sends access changes for one user.
 * setUpUI fills the list from the cached JSON first, then, when online, asks the server; a good
 * answer is written back to the cache and replaces the adapter. updateUserAccess posts one change
 * and, when the server accepts it, runs the same list request again, so both the screen and the
 * cache follow the server. Every request carries the API key, mobile number and institute id from
 * PrefManager.
 */
package info.infoapp.tospsc.fragments;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import info.infoapp.tospsc.R;
import info.infoapp.tospsc.UserRecyclerViewAdapter;
import info.infoapp.tospsc.base.BaseFragment;
import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.ModelManager;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.ErrorModel;
import info.infoapp.tospsc.data.model.UserData;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.Utilities;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Admin screen: the institute's users from user_list.php, cached for offline use, with their
 * member type and disabled flag changed through user_mem_inst.php.
 */
public class UserListFragment extends BaseFragment {
    public static final String TAG = UserListFragment.class.getSimpleName();
    private RecyclerView rv_users;
    private PrefManager prefManager;

    public UserListFragment() {
        layoutId = R.layout.user_list;
    }

    @Override
    public void setUpUI(Bundle savedInstanceState) {
        // prefManager must be set before any request, since authParams reads it.
        prefManager = new PrefManager(getActivity());
        rv_users = rootView.findViewById(R.id.rv_users);

        // The cached copy shows first, as on the institute screen.
        String cached = getCacheData(AppConfig.REQ_ID_USER_LIST);
        // With no cache the list stays empty until the server answers; offline it stays empty and
        // only the alert shows.
        if (cached != null) {
            setUserList(ModelManager.getInstance().getUserListJson(cached));
        }
        if (Utilities.isConnected()) {
            requestUserList();
        } else {
            showAlert(getString(R.string.no_net));
        }
    }

    /**
     * A fresh map is built on each call, so updateUserAccess can add its own keys without
     * affecting other requests.
     */
    private HashMap<String, String> authParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey", prefManager.getApiKey());
        params.put("mobile", prefManager.getMobileNumber());
        params.put("inst_id", prefManager.getInsId());
        return params;
    }

    private void requestUserList() {
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        apiInterface.getUserList(authParams()).enqueue(new Callback<UserData.User>() {
            @Override
            public void onResponse(Call<UserData.User> call, Response<UserData.User> response) {
                UserData.User user = response.body();
                // Any status other than 200, including other 2xx codes, or a missing body gets the
                // generic alert; Retrofit leaves the body null for non-2xx answers.
                if (response.code() != 200 || user == null) {
                    showAlert(R.string.something_wrong);
                } else if (user.isError()) {
                    showAlert(user.getMessage());
                } else {
                    // The cache holds user.toString(), so that text must be JSON that
                    // getUserListJson reads back on the cached path in setUpUI.
                    setCacheData(AppConfig.REQ_ID_USER_LIST, user.toString());
                    setUserList(user);
                }
            }

            @Override
            public void onFailure(Call<UserData.User> call, Throwable t) {
                Logger.debug("user list", t.getMessage());
                showAlert(R.string.something_wrong);
            }
        });
    }

    private void setUserList(UserData.User user) {
        // The callback can arrive after the fragment has left its activity; then getActivity() is
        // null and the list is not touched.
        if (user != null && user.getUsers() != null && getActivity() != null) {
            // A new adapter is built on each call, and it is also given this fragment.
            rv_users.setAdapter(new UserRecyclerViewAdapter(getActivity(), user.getUsers(), this));
        }
    }

    /**
     * Sends either the new member type or, when memType is empty, the disabled flag.
     */
    public void updateUserAccess(String userId, boolean disabled, String memType) {
        // memType must not be null, since isEmpty is called on it; e.g. ("7", true, "") sends
        // disabled=1 and no mem_type, while ("7", false, "M") sends mem_type=M and no disabled
        // flag.
        HashMap<String, String> params = authParams();
        params.put("user_id", userId);
        if (!memType.isEmpty()) {
            params.put("mem_type", memType);
        } else {
            params.put("disabled", disabled ? "1" : "0");
        }
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        apiInterface.updateUserAccess(params).enqueue(new Callback<ErrorModel>() {
            @Override
            public void onResponse(Call<ErrorModel> call, Response<ErrorModel> response) {
                ErrorModel errorModel = response.body();
                if (errorModel == null) {
                    showAlert(R.string.something_wrong);
                    return;
                }
                // The server's message is shown whether it reports success or an error.
                showAlert(errorModel.getMessage());
                if (!errorModel.isError()) {
                    // Reloads the list, and its cached copy, as the server now holds it.
                    requestUserList();
                }
            }

            @Override
            public void onFailure(Call<ErrorModel> call, Throwable t) {
                Logger.debug("update user", t.getMessage());
                // Failures here get the retry text rather than the generic one used for the list.
                showAlert(R.string.no_internet_retry);
            }
        });
    }
}
