/*
 * Shows a swipeable list of info posts kept in a local database and keeps it in step with a
 * server. Once storage permission is granted, nextFlow binds the cached posts first. When online,
 * requestInfoCards then asks the server for changes since the last fetch, deletes posts the server
 * lists as deleted, inserts only post ids not already stored, and drops expired posts. Every
 * display path ends in setListAdapter, which requeries the database and builds a new adapter, so
 * the database is what decides what is shown. A swipe only marks a post removed locally, while a
 * delete or hide request from the adapter goes to the server through deletePost and removes the
 * post locally only when the server reports no error.
 */
package info.infoapp.tospsc.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.infoapp.tospsc.InfoCardRecyclerViewAdapter;
import info.infoapp.tospsc.R;
import info.infoapp.tospsc.base.BaseFragment;
import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.ErrorModel;
import info.infoapp.tospsc.data.model.InfoCard;
import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.downloadmanager.db.DaoManager;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.PostDeleteListener;
import info.infoapp.tospsc.utils.SwipeableRecyclerViewTouchListener;
import info.infoapp.tospsc.utils.Utilities;
import info.infoapp.tospsc.views.jcplayer.JcAudioPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PostDeleteListener so the adapter, which receives this fragment in setListAdapter,
 * can pass delete or hide requests back through onPostDelete.
 */
public class InfoCardsFragment extends BaseFragment implements PostDeleteListener {

    public static final String TAG = "InfoCardsFragment";
    /**
     * Created in setUpUI and recreated on demand in the request methods, because those methods and
     * their network callbacks check it for null before reading keys from it.
     */
    private PrefManager prefManager;
    private SwipeRefreshLayout swipe_cards;
    private RecyclerView rv_cards;
    /**
     * Replaced on every setListAdapter call. The swipe handlers index it with adapter positions,
     * so it must stay the same list that was handed to the current adapter.
     */
    private List<InfoPost> infoCardList;
    private InfoCardRecyclerViewAdapter adapter;

    /**
     * Sets the inherited layoutId before any lifecycle call; setUpUI later looks up swipe_cards
     * and rv_cards in rootView.
     */
    public InfoCardsFragment() {
        // Required empty public constructor
        layoutId = R.layout.info_cards;
    }

    //Layout,Click Event,Background Events
    @Override
    public void setUpUI(Bundle savedInstanceState) {

        prefManager = new PrefManager(getActivity());
        swipe_cards = rootView.findViewById(R.id.swipe_cards);
        rv_cards = rootView.findViewById(R.id.rv_cards);

        // Loading starts only once storage permission is held. Otherwise the system dialog is
        // shown, and onRequestPermissionsResult calls nextFlow if the user grants it.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConfig.PERMISSION_READ_STORAGE);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                nextFlow();
            }
        }

        swipe_cards.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner must be stopped here, because no network callback will run
                // to stop it.
                if (Utilities.isConnected()) {
                    requestInfoCards();
                } else {
                    swipe_cards.setRefreshing(false);
                    showAlert(getString(R.string.no_net));
                }
            }
        });

        // Both swipe directions are allowed on every row and do the same thing: mark the post
        // removed in the database and drop it from the visible list.
        SwipeableRecyclerViewTouchListener swipeTouchListener =
                new SwipeableRecyclerViewTouchListener(rv_cards,
                        new SwipeableRecyclerViewTouchListener.SwipeListener() {
                            @Override
                            public boolean canSwipeLeft(int position) {
                                return true;
                            }

                            @Override
                            public boolean canSwipeRight(int position) {
                                return true;
                            }

                            @Override
                            public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                try {
                                    // Positions come in descending order, so removing the higher
                                    // index first keeps the lower ones valid. For example, with
                                    // positions 3 then 1, removing index 3 leaves index 1 still
                                    // pointing at its original post.
                                    for (int position : reverseSortedPositions) {

                                        InfoPost infoPost = infoCardList.get(position);

                                        Toast.makeText(getActivity(),
                                                infoPost.getPostHeading() + " removed",
                                                Toast.LENGTH_LONG).show();

                                        // The post stays in the database with its removed flag set
                                        // rather than being deleted. requestInfoCards skips any
                                        // server post whose id is already stored, so this stored
                                        // row is never replaced by a fresh copy.
                                        infoPost.setRemoved(true);
                                        DaoManager.instance().update(infoPost);

                                        infoCardList.remove(position);
                                        adapter.notifyItemRemoved(position);

                                    }

                                    // Rebinds every row after the per-item removals. Any
                                    // exception, such as an out-of-range position, is logged, and
                                    // rows removed before it stay removed.
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                try {
                                    for (int position : reverseSortedPositions) {
                                        // Same steps as a left swipe, including the descending
                                        // order of positions.
                                        InfoPost infoPost = infoCardList.get(position);

                                        Toast.makeText(getActivity(),
                                                infoPost.getPostHeading() + " removed",
                                                Toast.LENGTH_LONG).show();

                                        infoPost.setRemoved(true);
                                        DaoManager.instance().update(infoPost);

                                        infoCardList.remove(position);
                                        adapter.notifyItemRemoved(position);

                                    }

                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

        rv_cards.addOnItemTouchListener(swipeTouchListener);
    }

    /*
     * Display cached data and make api call to fetch info cards.
     * */
    private void nextFlow() {

        // Cached cards are bound before the network call so the list is not empty while waiting.
        // The spinner is set here and reset by the request callbacks.
        if (Utilities.isConnected()) {
            swipe_cards.setRefreshing(true);
            getCacheCards();
            requestInfoCards();          //if internet conn then call api
        } else {
            getCacheCards();
            swipe_cards.setRefreshing(false);
            showAlert(getString(R.string.no_net));
        }
    }

    /**
     * request server for info cards
     */
    private void requestInfoCards() {
        // Skipped when the fragment is detached, since PrefManager and the callbacks need an
        // activity. In that case the spinner is left as the caller set it.
        if (getActivity() != null) {

            swipe_cards.setRefreshing(true);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

            if (prefManager == null) {
                prefManager = new PrefManager(getActivity());
            }
            String apiKey = prefManager.getApiKey();
            String instId = prefManager.getInsId();
            String mobileNumber = prefManager.getMobileNumber();
            String lastFetchDate = prefManager.getLastFetchDate();
            // A missing fetch timestamp is sent as an empty string, so the parameter map never
            // holds null for that key.
            String last_fetch_ts = lastFetchDate == null ? "" : lastFetchDate;

            HashMap<String, String> params = new HashMap<>();

            params.put("apikey", apiKey);
            params.put("inst_id", instId);
            params.put("mobile", mobileNumber);
            params.put("last_fetch_ts", last_fetch_ts);

            // Retrofit runs the request in the background and delivers onResponse or onFailure on
            // the main thread, so the views can be touched from the callbacks.
            apiInterface.getInfoCards(params).enqueue(new Callback<InfoCard>() {
                @Override
                public void onResponse(Call<InfoCard> call, Response<InfoCard> response) {
                    swipe_cards.setRefreshing(false);
                    try {
                        // Only HTTP 200 is treated as success; any other code shows the generic
                        // error alert.
                        if (response.code() == 200) {
                            if (prefManager == null) {
                                if (getActivity() != null) {
                                    prefManager = new PrefManager(getActivity());
                                }
                            }
                            if (prefManager != null) {
                                // The fetch timestamp is advanced on every 200 response, before
                                // the body is checked. A null body therefore still moves the next
                                // fetch window forward.
                                prefManager.setLastFetchDate();
                            }
                            InfoCard infoCard = response.body();

                            if (infoCard != null) {

                                Logger.debug("InfoCard", infoCard.toString());

                                List<Integer> deletedPosts = infoCard.getDeletedPosts();
                                List<InfoPost> posts = infoCard.getPosts();

                                List<InfoPost> cached_posts = DaoManager.instance().queryAll();

                                // A non-empty cache means the server's deleted ids have to be
                                // applied. When the cache is empty there is nothing to delete, so
                                // the other branch ignores the deleted list.
                                if (cached_posts != null && !cached_posts.isEmpty()) {

                                    if (deletedPosts != null && !deletedPosts.isEmpty()) {
                                        for (int i = 0; i < cached_posts.size(); i++) {
                                            InfoPost cacheInfoPost = cached_posts.get(i);
                                            for (int j = 0; j < deletedPosts.size(); j++) {

                                                Integer delPost = deletedPosts.get(j);
                                                // Compares the unboxed values, because == on two
                                                // Integer objects compares references and can fail
                                                // for equal ids outside the small cached range.
                                                if (cacheInfoPost.getPostId().intValue() == delPost.intValue()) {
                                                    DaoManager.instance().delete(cacheInfoPost);
                                                    // Removing at i shifts the next post into slot i, so
                                                    // i is decremented and the loop's i++ checks that
                                                    // slot again. The break stops checking further
                                                    // deleted ids for the post just removed.
                                                    cached_posts.remove(i);
                                                    i--;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (posts != null && !posts.isEmpty()) {

                                        for (int i = 0; i < posts.size(); i++) {  //latest posts from request

                                            InfoPost infoPost = posts.get(i);
                                            String id = Integer.toString(infoPost.getPostId());

                                            // Any stored row with this id, including one marked
                                            // removed by a swipe, blocks the insert. Only ids new
                                            // to the database are saved.
                                            InfoPost dbInfoPost = DaoManager.instance().checkAlreadyExistId(id);       //check whether post is already in db

                                            if (dbInfoPost == null) {        // if not, the user has not swiped it away, so allow it to show
                                                DaoManager.instance().insertOrReplace(infoPost);     //save to cache
                                            }
                                        }
                                    }
                                    // removeExpiredPosts deletes expired rows from the database.
                                    // setListAdapter then requeries, so the displayed list
                                    // reflects both the deletions and the inserts.
                                    cached_posts = removeExpiredPosts(DaoManager.instance().queryAll());

                                    setListAdapter();

                                } else {

                                    // With an empty cache, every post from the server that is not
                                    // already stored is inserted and shown. If the server sent no
                                    // posts either, the user is told no cards are available.
                                    if (posts != null && !posts.isEmpty()) {
                                        for (int i = 0; i < posts.size(); i++) {

                                            InfoPost infoPost = posts.get(i);
                                            String id = Integer.toString(infoPost.getPostId());

                                            InfoPost dbInfoPost = DaoManager.instance().checkAlreadyExistId(id);       //check whether post is already in db

                                            if (dbInfoPost == null) {        // if not, the user has not swiped it away, so allow it to show
                                                DaoManager.instance().insertOrReplace(infoPost);
                                            }
                                        }
                                        cached_posts = removeExpiredPosts(DaoManager.instance().queryAll());
                                        setListAdapter();

                                    } else {
                                        showAlert(R.string.no_cards_available);
                                    }
                                }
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
                public void onFailure(Call<InfoCard> call, Throwable t) {
                    // Log error here since request failed
                    call.cancel();
                    // The spinner set by requestInfoCards is stopped on failure too, so it never
                    // keeps spinning after a failed request.
                    swipe_cards.setRefreshing(false);
                    showAlert(R.string.something_wrong);
                    Logger.debug("onFailure", t.getMessage());
                }
            });
        }
    }

    /**
     * Try get info cards from cache
     *
     * @return true if available else false
     */
    private boolean getCacheCards() {

        List<InfoPost> db_cached_posts = null;
        try {
            db_cached_posts = DaoManager.instance().queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db_cached_posts != null && !db_cached_posts.isEmpty()) {
            db_cached_posts = removeExpiredPosts(db_cached_posts);
            setListAdapter();
            return true;
        } else {
            return false;
        }
    }

    /**
     * displaying all posts on adapter
     */
    private void setListAdapter() {

        try {
            // An empty result gives an empty adapter, so the last removed card goes too.
            infoCardList = DaoManager.instance().queryAll();
            if (infoCardList != null) {
                // A new adapter is built each time rather than updating the old one, and this
                // fragment is passed as its PostDeleteListener.
                adapter = new InfoCardRecyclerViewAdapter(getActivity(), infoCardList, this);

                rv_cards.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * check for expired posts on local db and remove them.
     * */
    private List<InfoPost> removeExpiredPosts(List<InfoPost> infoPostList) {

        // Rows with a null or empty expiry are kept. If the text cannot be parsed, the exception
        // is logged and the row is kept.
        for (int i = 0; i < infoPostList.size(); i++) {
            if (infoPostList.get(i).getPostExpiryTs() != null && !infoPostList.get(i).getPostExpiryTs().isEmpty()) {
                try {
                    // The expiry text is read in the device's default time zone, so whether a post
                    // counts as expired depends on the device clock and zone.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date expiryDate = dateFormat.parse(infoPostList.get(i).getPostExpiryTs());
                    Date currentDate = new Date();

                    // A post counts as expired only when the current time is strictly after the
                    // parsed expiry.
                    if (currentDate.after(expiryDate)) {
                        InfoPost infoPost = infoPostList.get(i);
                        DaoManager.instance().delete(infoPost);
                        // Same index step-back as the deleted-posts loop. For example, with
                        // [expired A, B], A is removed at i=0, i becomes -1, and the next pass
                        // reads B at index 0.
                        infoPostList.remove(i);
                        i--;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the same list it was given, with expired entries removed in place.
        return infoPostList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and the request code is not compared, so any
        // permission result reaching this fragment is treated as the storage request.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            nextFlow();

        } else {

            try {
                // True means the user refused but may still be asked, so the dialog simply asks
                // again. False after a denial usually means the system will not show the prompt
                // again, so the other branch sends the user to the app's settings page instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dailog = new AlertDialog.Builder(getActivity());
                    dailog.setMessage(R.string.storage_permission);
                    // Not cancelable, so the dialog can only be closed with its OK button, which
                    // runs the follow-up action.
                    dailog.setCancelable(false);
                    dailog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    AppConfig.PERMISSION_READ_STORAGE);
                        }
                    });
                    dailog.show();

                } else {
                    AlertDialog.Builder dailog = new AlertDialog.Builder(getActivity());
                    dailog.setMessage(R.string.turn_permission);
                    dailog.setCancelable(false);
                    dailog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's system details screen, built from a package: URI,
                            // where the user can grant the permission by hand.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    dailog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * request server for post delete or hide event
     * */
    public void deletePost(final InfoPost infoPost, String type) {

        // Does nothing when the fragment is detached. The spinner runs until the callback stops
        // it.
        if (getActivity() != null) {
            if (prefManager == null) {
                prefManager = new PrefManager(getActivity());
            }
            swipe_cards.setRefreshing(true);
            String apiKey = prefManager.getApiKey();
            String instId = prefManager.getInsId();
            String mobileNumber = prefManager.getMobileNumber();

            String post_id = Integer.toString(infoPost.getPostId());

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

            HashMap<String, String> params = new HashMap<>();

            params.put("apikey", apiKey);
            params.put("inst_id", instId);
            params.put("mobile", mobileNumber);
            params.put("post_id", post_id);
            // The type from the adapter's callback is sent unchanged as del_flag. The same local
            // removal follows whatever value it holds.
            params.put("del_flag", type);

            apiInterface.deletePost(params).enqueue(new Callback<ErrorModel>() {
                @Override
                public void onResponse(Call<ErrorModel> call, Response<ErrorModel> response) {
                    swipe_cards.setRefreshing(false);
                    try {
                        // A non-200 response only stops the spinner. No alert is shown and the
                        // post stays in the list.
                        if (response.code() == 200) {
                            ErrorModel errorModel = response.body();
                            Logger.debug("deletePost", errorModel.toString());
                            // Shows the server's message when there is one, and the generic error
                            // otherwise, whether or not the server reported an error.
                            if (!errorModel.getMessage().isEmpty()) {
                                showAlert(errorModel.getMessage());
                            } else {
                                showAlert(R.string.something_wrong);
                            }
                            // The post is removed locally only when the server reports no error,
                            // so a refused delete leaves both the database and the list unchanged.
                            if (!errorModel.isError()) {
                                //Success: delete the post from cache and from the displayed list
                                DaoManager.instance().delete(infoPost);
                                // setListAdapter requeries the database right after and binds
                                // the reloaded list.
                                infoCardList.remove(infoPost);
                                setListAdapter();
                            }
                        }
                    } catch (Exception e) {
                        showAlert(R.string.something_wrong);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ErrorModel> call, Throwable t) {
                    // Log error here since request failed
                    Logger.debug("post delete", t.getMessage());
                    swipe_cards.setRefreshing(false);
                    // A transport failure leaves the post in place and asks the user to check the
                    // connection and retry.
                    showAlert(R.string.no_internet_retry);
                }
            });
        }
    }

    /*
     * method to directly
     * receiving callback on post deletion
     */
    @Override
    public void onPostDelete(InfoPost infoPost, String type) {
        // Bridges the adapter's callback to the network request. All local removal waits for the
        // server's reply in deletePost.
        deletePost(infoPost, type);
    }

    @Override
    public void onDestroy() {
        // Kills the shared JcAudioPlayer, if one exists, when the fragment is destroyed. Any
        // exception from it is logged so the lifecycle call still finishes.
        super.onDestroy();
        try {
            if (JcAudioPlayer.getInstance() != null) {
                JcAudioPlayer.getInstance().kill();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The player is also killed on every pause, so leaving the screen ends playback even when
        // the fragment is not destroyed.
        super.onPause();
        try {
            if (JcAudioPlayer.getInstance() != null) {
                JcAudioPlayer.getInstance().kill();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
