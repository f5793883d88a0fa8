/*
 * Shows an institute's contact screen: the names of two officials, the institute name, email,
 * address and photo, with tap targets that call, send mail, open a map or open social links.
 * getInfo runs during setup and first shows any cached copy stored under REQ_ID_INSTITUTE. When
 * connected, it then calls requestInstituteDetails, which fetches fresh data for the institute id
 * held in PrefManager, caches its string form and calls setValues. The instituteInfo field is the
 * state every click handler reads; it stays null until a cache read or a response fills it.
 * Outbound actions go through a confirmation dialog first, and phone calls also go through the
 * CALL_PHONE runtime permission flow.
 */
package info.infoapp.tospsc.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import info.infoapp.tospsc.R;
import info.infoapp.tospsc.base.BaseFragment;
import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.ModelManager;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.InstituteInfo;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.Utilities;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * setUpUI reads rootView straight away, so it relies on the view built from layoutId being ready
 * before it runs.
 */
public class InstInfoFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = InstInfoFragment.class.getSimpleName();

    private TextView tvContact1, tvContact2,tvInstituteName,tvMail,tvAddress;
    private SwipeRefreshLayout swipe_details;
    private PrefManager prefManager;
    private InstituteInfo instituteInfo;
    private ImageView imgBusiness;
    /**
     * Set only when Glide delivers the institute photo; the image tap does nothing while this is
     * null.
     */
    private Bitmap instituteImgBmp;
    /**
     * These four keys are passed to showAppOpenAlert and compared there with equals to pick the
     * action, so only their being distinct matters; GP's value still routes to openGPlus.
     */
    private String FB = "facebook";
    private String GP = "instagram";
    private String MAP = "map";
    private String EMAIL = "email";
    /**
     * Sent with every CALL_PHONE request made from this fragment.
     */
    private int PERMISSIONS_CALL_PHONE = 102; // Request_code for Calling permission

    public InstInfoFragment() {
        layoutId = R.layout.institute_details;
    }

    @Override
    public void setUpUI(Bundle savedInstanceState) {

        prefManager = new PrefManager(getActivity());
        swipe_details = rootView.findViewById(R.id.swipe_details);
        tvContact1 = rootView.findViewById(R.id.tvContact1);
        tvContact2 = rootView.findViewById(R.id.tvContact2);
        tvInstituteName = rootView.findViewById(R.id.tvInstituteName);
        tvMail = rootView.findViewById(R.id.tvMail);
        tvAddress = rootView.findViewById(R.id.tvAddress);
        imgBusiness = rootView.findViewById(R.id.imgBusiness);
        rootView.findViewById(R.id.imgFb).setOnClickListener(this);
        rootView.findViewById(R.id.imgGP).setOnClickListener(this);
        rootView.findViewById(R.id.imgMap).setOnClickListener(this);
        rootView.findViewById(R.id.imgPresCall).setOnClickListener(this);
        rootView.findViewById(R.id.imgSectyCall).setOnClickListener(this);
        rootView.findViewById(R.id.rl_mail).setOnClickListener(this);
        // Must run after the lookups above, because getInfo uses swipe_details and setValues
        // writes into the text and image views.
        getInfo();
        swipe_details.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // When offline, the spinner is stopped at once, because no request will come back
                // to stop it.
                if (Utilities.isConnected()) {
                    requestInstituteDetails();
                } else {
                    swipe_details.setRefreshing(false);
                    showAlert(getString(R.string.no_net));
                }
            }
        });
        imgBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size dialog opens only after the bitmap has arrived.
                if (instituteImgBmp != null) {
                    try {
                        if (getActivity() != null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            View view1 = getActivity().getLayoutInflater().inflate(R.layout.image_layout, null);
                            alertDialog.setView(view1);
                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            final ImageView dialogImage = view1.findViewById(R.id.DialogImage);
                            final int height = instituteImgBmp.getHeight();
                            final int width = instituteImgBmp.getWidth();
                            int phoneWidth = Utilities.getWidth(getActivity());

                            // Scales the height so the image spans the screen width and keeps its
                            // aspect ratio. For example, an 800×400 bitmap on a 1080 px wide
                            // screen gives 1080*400/800 = 540. The multiplication runs before the
                            // division, so integer division doesn't drop the fraction early. A
                            // zero width throws here, and the catch below absorbs it.
                            final int desiredheight = (phoneWidth * height / width);
                            dialogImage.getLayoutParams().height = desiredheight;
                            dialogImage.setImageBitmap(instituteImgBmp);
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getInfo() {
        try {
            if (Utilities.isConnected()) {
                // The spinner is turned on before the cached data is shown; the network callbacks
                // turn it off.
                swipe_details.setRefreshing(true);
                // REQ_ID_INSTITUTE is the cache slot for this screen. setCacheData writes the same
                // slot.
                if (getCacheData(AppConfig.REQ_ID_INSTITUTE) != null) {
                    // The cached JSON string is parsed back into a model, so stale data shows
                    // while the fresh request is in flight.
                    instituteInfo = ModelManager.getInstance().getInstituteInfoJson(getCacheData(AppConfig.REQ_ID_INSTITUTE));
                    if (instituteInfo != null) {
                        setValues();
                    }
                }
                // A fresh request is always made when connected, even after a cache hit, and its
                // response replaces the cached values on screen.
                requestInstituteDetails();
            } else {
                swipe_details.setRefreshing(false);
                // Offline, the cached copy is still shown if one exists, and the no-network alert
                // appears in either case.
                if (getCacheData(AppConfig.REQ_ID_INSTITUTE) != null) {
                    instituteInfo = ModelManager.getInstance().getInstituteInfoJson(getCacheData(AppConfig.REQ_ID_INSTITUTE));
                    if (instituteInfo != null) {
                        setValues();
                    }
                }
                showAlert(getString(R.string.no_net));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then places the call directly with ACTION_CALL if CALL_PHONE is
     * granted. If it is not granted, only the permission request is made. The grant branch of
     * onRequestPermissionsResult does nothing, so the user has to tap the call icon again after
     * granting.
     */
    private void call(final String phone) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getString(R.string.msg_redirected_phone))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_CALL_PHONE);
                            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    // ACTION_CALL needs a tel: URI; for example, a stored
                                    // "9876543210" becomes "tel:9876543210".
                                    intent.setData(Uri.parse("tel:" + phone));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    // Reached when no activity can take the call intent, so the
                                    // user gets a toast instead of a crash.
                                    Toast.makeText(getActivity(), getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on denial. An empty grantResults array, which comes from an interrupted
        // request, is treated as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            try {
                // The rationale check returns true after a plain denial, so the user sees an
                // explanation and the request is repeated. When it returns false after a denial,
                // the system will no longer prompt, so the user is sent to this app's settings
                // page instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setMessage(R.string.call_permission);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_CALL_PHONE);
                                }
                            });
                    alertBuilder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.turn_permission);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: URI built from this app's own package name opens its
                            // details page in system settings.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
        // Each target checks that the field it needs is non-null and non-empty before showing the
        // confirmation dialog; otherwise a toast tells the user the data is missing. Exceptions
        // from the nested getters are swallowed by the outer catch.
        switch (v.getId()) {

            case R.id.imgFb:
                if (instituteInfo != null && instituteInfo.getSocial().getFb() != null && !instituteInfo.getSocial().getFb().equals("")) {
                    showAppOpenAlert(FB);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.url_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgGP:
                if (instituteInfo != null && instituteInfo.getSocial().getGp() != null && !instituteInfo.getSocial().getGp().equals("")) {
                    showAppOpenAlert(GP);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.url_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgMap:
                // Only the location object is checked here; its latitude and longitude strings are
                // parsed later in openMaps.
                if (instituteInfo != null && instituteInfo.getGpsLocation() != null) {
                    showAppOpenAlert(MAP);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.url_not_available), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.imgPresCall:
                if (instituteInfo != null && instituteInfo.getOfficials().getPresident().getPhone() != null && !instituteInfo.getOfficials().getPresident().getPhone().equals("")) {
                    call(instituteInfo.getOfficials().getPresident().getPhone());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.phone_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgSectyCall:
                if (instituteInfo != null && instituteInfo.getOfficials().getSecretary().getPhone() != null && !instituteInfo.getOfficials().getSecretary().getPhone().equals("")) {
                    call(instituteInfo.getOfficials().getSecretary().getPhone());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.phone_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_mail:
                if (instituteInfo != null && instituteInfo.getEmail() != null && !instituteInfo.getEmail().equals("")) {
                    showAppOpenAlert(EMAIL);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.url_not_available), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFB() {
        try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
            // An empty id is passed, so the result depends only on the stored link and on
            // getFacebookPageURL's version check.
            intent.setData(Uri.parse(getFacebookPageURL(instituteInfo.getSocial().getFb(),"")));
                    startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First tries the app URI scheme with the stored id. If startActivity throws because nothing
     * handles that scheme, it falls back to the web profile URL built from the same id.
     */
    private void openTwitter() {
        if (instituteInfo != null && instituteInfo.getSocial().getTw() != null && !instituteInfo.getSocial().getTw().equals("")) {

            try {

                //Checks if app is present or not.
                //twitter://user?user_id=[USER_ID]
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("twitter://user?user_id="+instituteInfo.getSocial().getTw()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                //no app present then open through browser
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/"+instituteInfo.getSocial().getTw())));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the stored link as-is. The fallback repeats the same ACTION_VIEW without
     * FLAG_ACTIVITY_NEW_TASK in case the first launch throws.
     */
    private void openGPlus() {
        if (instituteInfo != null && instituteInfo.getSocial().getGp() != null && !instituteInfo.getSocial().getGp().equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instituteInfo.getSocial().getGp()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(instituteInfo.getSocial().getGp()));
                    startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks the link form by the installed app's version code. At or above the threshold, it
     * returns a facewebmodal URI that wraps the page URL. Below it, it returns a page URI built
     * from facebookId. If the package is not installed, getPackageInfo throws
     * NameNotFoundException and the URL is returned unchanged.
     */
    public String getFacebookPageURL(String facebook, String facebookId) {
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + facebook;
            } else { //older versions of fb app
                return "fb://page/" + facebookId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return facebook; //normal web url
        }
    }

    private void openMaps() {
        try {
            if (instituteInfo != null && instituteInfo.getGpsLocation() != null) {
                // Both strings must parse as doubles; a non-numeric value throws
                // NumberFormatException, which the catch absorbs, and nothing opens. For example,
                // "12.5" and "77.25" give daddr=12.5,77.25, a directions request to that point.
                double latitude = Double.parseDouble(instituteInfo.getGpsLocation().getLat());
                double longitude = Double.parseDouble(instituteInfo.getGpsLocation().getLong());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" +latitude + "," + longitude));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMail() {
        try {
            if (instituteInfo != null && instituteInfo.getEmail() != null) {
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser toward email clients, and
                // EXTRA_EMAIL must be an array even for a single recipient.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{instituteInfo.getEmail()});
                startActivity(Intent.createChooser(email, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestInstituteDetails() {
        // Skipped when the fragment is detached, because PrefManager and the later callbacks need
        // the activity.
        if (getActivity() != null) {
            // prefManager may not be set yet if this runs before setUpUI, so it is created on
            // demand.
            if (prefManager == null) {
                prefManager = new PrefManager(getActivity());
            }
            swipe_details.setRefreshing(true);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            String intId = prefManager.getInsId();
            final HashMap<String, String> params = new HashMap<>();
            params.put("inst_id", intId);
            // The call runs asynchronously. Retrofit on Android delivers these callbacks on the
            // main thread, so they can touch views directly.
            apiInterface.getContactDetails(params).enqueue(new Callback<InstituteInfo>() {
                @Override
                public void onResponse(Call<InstituteInfo> call, Response<InstituteInfo> response) {
                    swipe_details.setRefreshing(false);
                    try {
                        // Only HTTP 200 counts as success; any other code, including other 2xx
                        // codes, shows the generic error.
                        if (response.code() == 200){
                            Logger.debug("institute resp", response.body().toString());
                            instituteInfo = response.body();

                            if (instituteInfo != null) {
                                // The cache stores body().toString(), and getInfo later parses it
                                // with getInstituteInfoJson. The cache round trip therefore
                                // depends on InstituteInfo.toString producing text that parser can
                                // read.
                                String jsonData = response.body().toString();
                                setCacheData(AppConfig.REQ_ID_INSTITUTE, jsonData);
                                setValues();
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
                public void onFailure(Call<InstituteInfo> call, Throwable t) {
                    try {
                        // The spinner is stopped here too, so a failed request does not leave it
                        // running.
                        call.cancel();
                        swipe_details.setRefreshing(false);
                        showAlert(R.string.something_wrong);
                        Logger.debug("onFailure", t.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requires instituteInfo to be non-null. When getOfficials() is null, every field is skipped,
     * including the name, email and address, which don't depend on it.
     */
    private void setValues(){
        try {
            if (instituteInfo.getOfficials() != null) {
                tvContact1.setText(instituteInfo.getOfficials().getPresident().getName());
                tvContact2.setText(instituteInfo.getOfficials().getSecretary().getName());
                tvInstituteName.setText(instituteInfo.getOfficialName());
                tvMail.setText(instituteInfo.getEmail());
                tvAddress.setText(instituteInfo.getAddress());

                if ((instituteInfo.getPhotoUrl() != null) && !instituteInfo.getPhotoUrl().isEmpty()) {
                    // Glide loads the image off the main thread. The bitmap is kept both for the
                    // header image and for the full-size dialog in setUpUI.
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(instituteInfo.getPhotoUrl())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    instituteImgBmp = resource;
                                    imgBusiness.setImageBitmap(resource);
                                }
                            });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms that the user is leaving the app, then dispatches on the key passed in. A key that
     * matches none of the four constants just closes the dialog.
     */
    protected void showAppOpenAlert(final String app) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getString(R.string.msg_redirected_out_side))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if (app.equals(FB)) {
                                openFB();
                            } else if (app.equals(GP)) {
                                openGPlus();
                            } else if (app.equals(MAP)) {
                                openMaps();
                            } else if (app.equals(EMAIL)) {
                                openMail();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
