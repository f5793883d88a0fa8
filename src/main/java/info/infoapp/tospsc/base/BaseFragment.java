package info.infoapp.tospsc.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import info.infoapp.tospsc.R;
import info.infoapp.tospsc.data.CacheData;
import info.infoapp.tospsc.utils.Utilities;

/*
This is Base Fragment, all screens should extend this.
It inflates layoutId, set in the subclass constructor, into rootView and then calls setUpUI.
 */
public abstract class BaseFragment extends Fragment {
    protected int layoutId;
    protected View rootView;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpUI(savedInstanceState);
    }

    //Use to initialize view & their clicks here
    public abstract void setUpUI(Bundle savedInstanceState);

    /**
     * The same alert as BaseActivity shows; nothing shows once the fragment is detached.
     */
    protected void showAlert(String msg) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showAlert(msg);
        }
    }

    /**
     * For replies that may arrive after the user left: a detached fragment can't read the string.
     */
    protected void showAlert(int msgId) {
        if (isAdded()) {
            showAlert(getString(msgId));
        }
    }

    protected void hideSoftKeyboard() {
        if (getActivity() != null) {
            Utilities.hideKeyboard(getActivity());
        }
    }

    protected void showProgress(boolean show) {
        try {
            if (show && getActivity() != null) {
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait));
            } else if (!show && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens and closes the store on every call. Any error is swallowed and returns null, which
     * callers treat the same as "nothing cached".
     */
    public final String getCacheData(int requestId) {

        try {
            CacheData cacheData = CacheData.getInstance(getContext());
            cacheData.open(getContext());
            String data = cacheData.getCacheData(requestId);
            cacheData.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public final void setCacheData(int requestId, String myJson) {

        try {
            CacheData cacheData = CacheData.getInstance(getContext());
            cacheData.open(getContext());
            // The old row is removed before inserting, which keeps one entry per request id.
            cacheData.removeCacheDataByReqId(requestId);
            cacheData.insertCacheData(requestId, myJson);
            cacheData.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
