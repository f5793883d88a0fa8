/*
 * Shows a list of posts as cards, choosing a text, image or audio layout from each post's type,
 * and fills each card with heading, link-enabled body, author, relative post time and a delete
 * icon that only admins see. Tapping delete opens a confirmation dialog whose OK button hands the
 * post to the delete listener. Image cards load a JPEG cached under the post id or fetch the
 * picture from its URL, fit it to the screen width and save it to that cache. Audio cards tie into
 * a download task, keyed by the hash of the audio URL, in the shared download manager. Taps queue,
 * pause, resume or retry that task, and its callbacks update the card only while the card's tag
 * still holds the same URL; a finished file shows its duration and loads into an embedded player.
 */
package info.infoapp.tospsc;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.downloadmanager.download.DownloadManager;
import info.infoapp.tospsc.downloadmanager.download.DownloadTask;
import info.infoapp.tospsc.downloadmanager.download.DownloadTaskListener;
import info.infoapp.tospsc.downloadmanager.download.TaskStatus;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.PostDeleteListener;
import info.infoapp.tospsc.utils.Utilities;
import info.infoapp.tospsc.views.jcplayer.JcAudio;
import info.infoapp.tospsc.views.jcplayer.JcPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The view type returned by getItemViewType decides which of the three holder classes
 * onCreateViewHolder builds, and onBindViewHolder casts the holder back by that same type.
 */
public class InfoCardRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed to the constructor is stored as is, so the caller's later changes to it are
     * what this adapter reads for counts and binding.
     */
    private List<InfoPost> infoCardList;
    private Activity activity;
    /**
     * Receives the post whose deletion the user confirmed in showAlert; the adapter does not
     * remove the item from its own list.
     */
    private PostDeleteListener postDeleteListener;
    /**
     * Shared instance from DownloadManager.getInstance(); task lookups, status checks and file
     * paths for audio cards all go through it.
     */
    private DownloadManager mDownloadManager;

    /**
     * All three values are needed before binding starts: the activity for layouts, Glide, dialogs,
     * toasts and screen width, the list for data, and the listener for deletes.
     */
    public InfoCardRecyclerViewAdapter(Activity activity, List<InfoPost> infoCardList, PostDeleteListener postDeleteListener) {
        this.infoCardList = infoCardList;
        this.activity = activity;
        this.postDeleteListener = postDeleteListener;
        mDownloadManager = DownloadManager.getInstance();
    }


    /**
     * Inflates one of three layouts for the view type: text, image or audio.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case AppConfig.TXT_CARD:
                View textPostView = inflater.inflate(R.layout.card_item, parent, false);
                viewHolder = new TextViewHolder(textPostView);
                break;

            case AppConfig.IMG_CARD:
                View imagePostView = inflater.inflate(R.layout.card_item_image, parent, false);
                viewHolder = new ImageViewHolder(imagePostView);
                break;

            case AppConfig.AUD_CARD:
                View audioPostView = inflater.inflate(R.layout.card_item_audio, parent, false);
                viewHolder = new AudioViewHolder(audioPostView);
                break;

            // Any type other than the three known ones still gets the plain text layout and a
            // TextViewHolder.
            default:
                View defaultTextPostView = inflater.inflate(R.layout.card_item, parent, false);
                viewHolder = new TextViewHolder(defaultTextPostView);
                break;
        }

        return viewHolder;

    }

    /**
     * The value returned here is the same one onBindViewHolder switches on, so it must match one
     * of the AppConfig card types for the card to be filled in.
     */
    @Override
    public int getItemViewType(int position) {
        // A missing post or a missing type falls back to the text layout.
        if (infoCardList.get(position) != null && infoCardList.get(position).getPostType() != null) {
            return infoCardList.get(position).getPostType();
        }
        return AppConfig.TXT_CARD;
    }

    /**
     * Each branch checks the fields its layout needs, fills the views and wires click handlers.
     * Any exception inside a branch is caught and printed, so one bad post leaves its card partly
     * filled instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        // A new PrefManager is built on every bind; its isAdmin result decides whether the delete
        // icon shows.
        PrefManager prefManager = new PrefManager(activity);

        switch (viewType) {
            case AppConfig.TXT_CARD:
                try {
                    TextViewHolder textViewHolder = (TextViewHolder) holder;
                    // A text card needs a non-empty heading and body and a non-null post id. If
                    // any of these is missing, only the "not available" message is set and the
                    // rest of the card is left unfilled.
                    InfoPost objTextPost = infoCardList.get(position);
                    if (objTextPost.getPostHeading() != null && !objTextPost.getPostHeading().isEmpty()
                            && objTextPost.getPostBody() != null && !objTextPost.getPostBody().isEmpty()
                            && objTextPost.getPostId() != null) {

                        // Visibility is set in both directions because a holder's view may carry
                        // the state from an earlier bind.
                        if (prefManager.isAdmin()) {
                            textViewHolder.ivDelete.setVisibility(View.VISIBLE);
                        } else {
                            textViewHolder.ivDelete.setVisibility(View.GONE);
                        }

                        // Marks the holder as not recyclable, so RecyclerView does not hand this
                        // view to another position while this post is shown.
                        textViewHolder.setIsRecyclable(false);
                        textViewHolder.tvHeading.setText(objTextPost.getPostHeading());
                        textViewHolder.tvMessage.setText(objTextPost.getPostBody());
                        // LinkMovementMethod makes the spans that Linkify adds clickable;
                        // Linkify.ALL turns web addresses, emails, phone numbers and map addresses
                        // in the body into links.
                        textViewHolder.tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        Linkify.addLinks(textViewHolder.tvMessage, Linkify.ALL);

                        textViewHolder.tvPostman.setText("\u2022 Posted by " + objTextPost.getPostMan());

                        Date currentDate = new Date();
                        // The time is set only when the timestamp is present and converts to
                        // non-zero millis. DateUtils formats it against now with minute
                        // resolution, so a post made 5 minutes ago reads as 5 minutes ago.
                        if (objTextPost.getPostTs() != null && Utilities.getDateInMillis(objTextPost.getPostTs()) != 0) {
                            textViewHolder.tvPostTime.setText(DateUtils.getRelativeTimeSpanString(Utilities.getDateInMillis(objTextPost.getPostTs()), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS));
                        }

                        // The listener captures this post, so the dialog opened from it deletes
                        // exactly the post shown on the card.
                        textViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlert(objTextPost);
                            }
                        });
                    } else {
                        // Only the message is replaced; heading, author and time stay as they
                        // were.
                        textViewHolder.tvMessage.setText(R.string.card_not_available);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case AppConfig.IMG_CARD:
                try {
                    final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                    final InfoPost objImagePost = infoCardList.get(position);

                    // An image card also needs a non-empty image URL on top of the heading, body
                    // and post id that text cards require.
                    if (objImagePost.getImgUrl() != null && !objImagePost.getImgUrl().isEmpty()
                            && objImagePost.getPostHeading() != null && !objImagePost.getPostHeading().isEmpty()
                            && objImagePost.getPostBody() != null && !objImagePost.getPostBody().isEmpty()
                            && objImagePost.getPostId() != null) {


                        if (prefManager.isAdmin()) {
                            imageViewHolder.ivDelete.setVisibility(View.VISIBLE);
                        } else {
                            imageViewHolder.ivDelete.setVisibility(View.GONE);
                        }

                        imageViewHolder.setIsRecyclable(false);
                        imageViewHolder.tvHeading.setText(objImagePost.getPostHeading());
                        imageViewHolder.tvMessage.setText(objImagePost.getPostBody());
                        imageViewHolder.tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        Linkify.addLinks(imageViewHolder.tvMessage, Linkify.ALL);

                        imageViewHolder.tvPostman.setText("\u2022 Posted by " + objImagePost.getPostMan());


                        // The cache file is named after the post id, so a post with id 42 maps to
                        // 42.JPEG in the app image folder. saveBitmap writes under the same name,
                        // which is what lets a later bind find it.
                        String mFileName = objImagePost.getPostId() + ".JPEG";
                        File myFile = new File(Utilities.getAppFolderImage(), mFileName);
                        // A cached file is loaded straight from disk, and the view height is not
                        // changed in this branch.
                        if (myFile.exists()) {
                            Uri imageUrl = Uri.fromFile(myFile);
                            Glide.with(activity).load(imageUrl).into(imageViewHolder.ivPost);
                        } else {
                            // Without a cached file the picture is fetched as a Bitmap so its size
                            // can be read before it is shown and then written to the cache.
                            Glide.with(activity)
                                    .asBitmap()
                                    .load(objImagePost.getImgUrl())
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            int height = resource.getHeight();
                                            int width = resource.getWidth();

                                            // The callback runs after the download, so the
                                            // activity reference is checked before it is used to
                                            // measure the screen.
                                            if (activity == null) {
                                                return;
                                            }
                                            int display_width = Utilities.getWidth(activity);
                                            // Scales the height to keep the aspect ratio at full
                                            // screen width. For example, an 800 by 600 bitmap on a
                                            // 1080 wide screen gives 600 × 1080 / 800 = 810.
                                            int change_height = (height * display_width) / width;
                                            imageViewHolder.ivPost.getLayoutParams().height = change_height;
                                            imageViewHolder.ivPost.setImageBitmap(resource);
                                            // Saving after display means the next bind of this
                                            // post takes the cached branch above.
                                            saveBitmap(resource, "" + objImagePost.getPostId());
                                        }
                                    });
                        }

                        Date currentDate = new Date();
                        if (objImagePost.getPostTs() != null && Utilities.getDateInMillis(objImagePost.getPostTs()) != 0) {
                            imageViewHolder.tvPostTime.setText(DateUtils.getRelativeTimeSpanString(Utilities.getDateInMillis(objImagePost.getPostTs()), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS));
                        }

                        imageViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlert(objImagePost);
                            }
                        });

                        // Fullscreen view works only when the hosting activity is MainActivity;
                        // from any other activity the tap does nothing.
                        imageViewHolder.ivPost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).showImageFullscreenPopup(objImagePost.getPostId());
                                }
                            }
                        });

                    } else {
                        // Only the message is replaced; the picture and other fields are not
                        // loaded.
                        imageViewHolder.tvMessage.setText(R.string.card_not_available);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case AppConfig.AUD_CARD:
                try {
                    final AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
                    final InfoPost objInfoPost = infoCardList.get(position);

                    // The audio URL is only checked for null, not for being empty. When a check
                    // fails there is no else branch, so the card gets none of its fields set.
                    if (objInfoPost.getAudUrl() != null && objInfoPost.getPostHeading() != null && !objInfoPost.getPostHeading().isEmpty()
                            && objInfoPost.getPostBody() != null && !objInfoPost.getPostBody().isEmpty() && objInfoPost.getPostId() != null) {

                        if (prefManager.isAdmin()) {
                            audioViewHolder.ivDelete.setVisibility(View.VISIBLE);
                        } else {
                            audioViewHolder.ivDelete.setVisibility(View.GONE);
                        }

                        Date currentDate = new Date();
                        if (objInfoPost.getPostTs() != null && Utilities.getDateInMillis(objInfoPost.getPostTs()) != 0) {
                            audioViewHolder.tvPostTime.setText(DateUtils.getRelativeTimeSpanString(Utilities.getDateInMillis(objInfoPost.getPostTs()), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS));
                        }

                        audioViewHolder.setIsRecyclable(false);
                        audioViewHolder.tvHeading.setText(objInfoPost.getPostHeading());
                        audioViewHolder.tvMessage.setText(objInfoPost.getPostBody());
                        audioViewHolder.tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        Linkify.addLinks(audioViewHolder.tvMessage, Linkify.ALL);

                        audioViewHolder.tvPostman.setText("\u2022 Posted by " + objInfoPost.getPostMan());

                        // The stored size is parsed as a long before formatting; text that does
                        // not parse is caught here and the size label keeps its earlier text.
                        if (objInfoPost.getAudSize() != null && !objInfoPost.getAudSize().isEmpty()) {
                            try {
                                String audioSize = Utilities.getStringSizeLengthFile(Long.parseLong(objInfoPost.getAudSize()));
                                audioViewHolder.audioSizeLength.setText(audioSize);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The cover image is optional for audio posts; when present it is fitted
                        // to screen width, saved under the post id and opens fullscreen on tap
                        // like an image card.
                        if (objInfoPost.getImgUrl() != null && !objInfoPost.getImgUrl().isEmpty()) {
                            audioViewHolder.ivPost.setVisibility(View.VISIBLE);
                            Glide.with(activity)
                                    .asBitmap()
                                    .load(objInfoPost.getImgUrl())
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            int height = resource.getHeight();
                                            int width = resource.getWidth();

                                            if (activity == null) {
                                                return;
                                            }
                                            int display_width = Utilities.getWidth(activity);
                                            int change_height = (height * display_width) / width;
                                            audioViewHolder.ivPost.getLayoutParams().height = change_height;
                                            audioViewHolder.ivPost.setImageBitmap(resource);

                                            saveBitmap(resource, "" + objInfoPost.getPostId());
                                        }
                                    });

                            audioViewHolder.ivPost.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).showImageFullscreenPopup(objInfoPost.getPostId());
                                    }
                                }
                            });
                        }

                        // The tag is the URL that every download callback compares against, so
                        // callbacks meant for another post leave this card alone.
                        audioViewHolder.itemView.setTag(objInfoPost.getAudUrl());
                        // The same URL always gives the same id, which lets a later bind or tap
                        // find the task the manager already holds for this post.
                        final String taskId = String.valueOf(objInfoPost.getAudUrl().hashCode());
                        final DownloadTask task = mDownloadManager.getTask(taskId);

                        // A finished task marks the post model itself as finished. The tap
                        // handler reads that status from the post, not from the task.
                        if (mDownloadManager.isFinishTask(objInfoPost.getTaskId())) {
                            objInfoPost.setTaskStatus(TaskStatus.TASK_STATUS_FINISH);
                        }
                        // With no task yet the bar is reset to zero, and the icon and player keep
                        // whatever state the view already had.
                        if (task == null) {
                            audioViewHolder.progressBar.setProgress(0);
                        } else {
                            InfoPost taskEntity = task.getTaskEntity();
                            int status = taskEntity.getTaskStatus();
                            // Rebinding attaches a listener for this holder, so progress from a
                            // running task keeps reaching the card currently showing it.
                            responseUIListener(task, audioViewHolder);

                            // Percent is text from getPercent; for example 512 of 2048 bytes gives
                            // "25", and a total of zero gives "0", so the parseInt calls below
                            // always receive digits.
                            String percent = getPercent(taskEntity.getCompletedSize(), taskEntity.getTotalSize());
                            switch (status) {
                                // INIT with a finished task shows the play icon and loads the
                                // player when a file path is known. Otherwise it shows the
                                // download icon.
                                case TaskStatus.TASK_STATUS_INIT:
                                    boolean isFinish1 = mDownloadManager.isFinishTask(taskEntity.getTaskId());
                                    audioViewHolder.ivDownload.setImageResource(isFinish1 ? R.drawable.ic_play : R.drawable.ic_file_download);
                                    audioViewHolder.progressBar.setProgress(Integer.parseInt(percent));
                                    if (isFinish1 && mDownloadManager.getFilepath(taskId) != null) {
                                        audioViewHolder.audioSizeLength.setText(getAudioLength(mDownloadManager.getFilepath(taskId)));
                                        playAudio(audioViewHolder, mDownloadManager.getFilepath(taskId));
                                    }
                                    break;
                                // Queued and paused tasks only update the bar value; its
                                // visibility and the icon are left as they were.
                                case TaskStatus.TASK_STATUS_QUEUE:
                                    audioViewHolder.progressBar.setProgress(Integer.parseInt(percent));
                                    break;
                                // Connecting shows the bar but keeps the current icon, while
                                // downloading also switches the icon to cancel.
                                case TaskStatus.TASK_STATUS_CONNECTING:
                                    audioViewHolder.progressBar.setVisibility(View.VISIBLE);
                                    audioViewHolder.progressBar.setProgress(Integer.parseInt(percent));
                                    break;
                                case TaskStatus.TASK_STATUS_DOWNLOADING:
                                    audioViewHolder.ivDownload.setImageResource(R.drawable.ic_cancel);
                                    audioViewHolder.progressBar.setVisibility(View.VISIBLE);
                                    audioViewHolder.progressBar.setProgress(Integer.parseInt(percent));
                                    break;
                                case TaskStatus.TASK_STATUS_PAUSE:
                                    audioViewHolder.progressBar.setProgress(Integer.parseInt(percent));
                                    break;
                                // Both error states hide the bar and leave the icon unchanged.
                                case TaskStatus.TASK_STATUS_REQUEST_ERROR:
                                    audioViewHolder.progressBar.setVisibility(View.GONE);
                                    break;
                                case TaskStatus.TASK_STATUS_STORAGE_ERROR:
                                    audioViewHolder.progressBar.setVisibility(View.GONE);
                                    break;
                                // FINISH hides progress and, when the file path is known, shows
                                // the real duration in place of the size and loads the player.
                                case TaskStatus.TASK_STATUS_FINISH:
                                    audioViewHolder.progressBar.setVisibility(View.GONE);
                                    if (mDownloadManager.getFilepath(taskId) != null) {
                                        audioViewHolder.audioSizeLength.setText(getAudioLength(mDownloadManager.getFilepath(taskId)));
                                        playAudio(audioViewHolder, mDownloadManager.getFilepath(taskId));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }


                        audioViewHolder.ivDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The id is recomputed from the URL on each tap, so it matches the
                                // key used when the card was bound.
                                String taskId = String.valueOf(objInfoPost.getAudUrl().hashCode());
                                boolean isFinish = mDownloadManager.isFinishTask(taskId);
                                Logger.debug("download clicked taskid", taskId);
                                int status = objInfoPost.getTaskStatus();
                                Logger.debug("status", "" + status);
                                // Playback on tap needs both the post's own status set to FINISH
                                // and the manager reporting the task finished. Any other
                                // combination goes to the download toggle below.
                                if (status == TaskStatus.TASK_STATUS_FINISH && isFinish) {
                                    if (mDownloadManager.getFilepath(taskId) != null) {
                                        playAudio(audioViewHolder, mDownloadManager.getFilepath(taskId));
                                    }
                                } else {
                                    // A fresh lookup is needed because a tap may come after the
                                    // task was created by an earlier tap on this or another card
                                    // for the same URL.
                                    DownloadTask task = mDownloadManager.getTask(taskId);

                                    if (task == null) {
                                        // A new task carries only the audio URL; the listener is
                                        // attached first so the card is already listening when the
                                        // manager starts reporting.
                                        task = new DownloadTask(new InfoPost.Builder()
                                                .url(objInfoPost.getAudUrl())
                                                .build());
                                        responseUIListener(task, audioViewHolder);
                                        mDownloadManager.addTask(task);
                                    } else {
                                        responseUIListener(task, audioViewHolder);
                                        // A tap on an existing task toggles it by its status.
                                        // QUEUE, CONNECTING and DOWNLOADING pause, PAUSE resumes,
                                        // and INIT, CANCEL and both errors add the task again.
                                        // FINISH cancels the task and then plays the file if the
                                        // manager still has a path for it. Unknown statuses do
                                        // nothing.
                                        switch (task.getTaskEntity().getTaskStatus()) {
                                            case TaskStatus.TASK_STATUS_INIT:
                                                mDownloadManager.addTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_QUEUE:
                                                mDownloadManager.pauseTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_CONNECTING:
                                                mDownloadManager.pauseTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_DOWNLOADING:
                                                mDownloadManager.pauseTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_CANCEL:
                                                mDownloadManager.addTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_PAUSE:
                                                mDownloadManager.resumeTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_REQUEST_ERROR:
                                                mDownloadManager.addTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_STORAGE_ERROR:
                                                mDownloadManager.addTask(task);
                                                break;
                                            case TaskStatus.TASK_STATUS_FINISH:
                                                mDownloadManager.cancelTask(task);
                                                if (mDownloadManager.getFilepath(taskId) != null) {
                                                    playAudio(audioViewHolder, mDownloadManager.getFilepath(taskId));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        });

                        audioViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlert(objInfoPost);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Each call gives the task a new listener tied to this holder. Every callback first checks
     * that the holder's tag still equals the task's URL, then updates only that holder's icon,
     * bar, player and size text.
     */
    private void responseUIListener(DownloadTask task, final AudioViewHolder holder) {
        // The entity is read once here, and callbacks read its sizes, id, path and URL at the time
        // they fire.
        final InfoPost taskEntity = task.getTaskEntity();

        task.setListener(new DownloadTaskListener() {
            @Override
            public void onQueue(DownloadTask task) {
                // Queue and connecting callbacks both switch the icon to cancel and show the bar,
                // so the user can pause from the first moment.
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_cancel);
                    Logger.debug("onQueue", "" + taskEntity.getTaskId());
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onConnecting(DownloadTask task) {
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_cancel);
                    Logger.debug("onConnecting", "" + taskEntity.getTaskId());
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStart(DownloadTask task) {
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_cancel);
                    Logger.debug("onStart", "" + taskEntity.getTaskId());
                    // Progress is rounded to a whole percent; for example 1 of 3 units completed
                    // gives 33.
                    holder.progressBar.setProgress(Integer.parseInt(getPercent(taskEntity.getCompletedSize(), taskEntity.getTotalSize())));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    Logger.debug("onStart", "" + taskEntity.getCompletedSize() + "/" + taskEntity.getTotalSize());

                    boolean isFinish = mDownloadManager.isFinishTask(taskEntity.getTaskId());
                    // The download counts as complete only when completed size is at least the
                    // total and the manager also reports the task finished. Then the entity is set
                    // to FINISH, the bar hides and the file plays, if the entity has a path.
                    if ((taskEntity.getCompletedSize() == taskEntity.getTotalSize() || taskEntity.getCompletedSize() > taskEntity.getTotalSize()) && isFinish) {
                        taskEntity.setTaskStatus(TaskStatus.TASK_STATUS_FINISH);
                        holder.progressBar.setVisibility(View.GONE);
                        if (taskEntity.getFilePath() != null) {
                            playAudio(holder, taskEntity.getFilePath());
                        }
                    }
                }
            }

            @Override
            public void onPause(DownloadTask task) {
                // Pausing restores the download icon so the next tap resumes, while the bar keeps
                // its last value.
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_file_download);
                    Logger.debug("onPause", "" + taskEntity.getTaskId());
                }
            }

            @Override
            public void onCancel(DownloadTask task) {
                // Cancelling restores the download icon and hides the bar.
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_file_download);
                    Logger.debug("onCancel", "" + taskEntity.getTaskId());
                    holder.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish(DownloadTask task) {
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    // The toast is shown only when the holder still shows this task's URL, so a
                    // finished download for a scrolled-away card stays silent.
                    Toast.makeText(activity, R.string.finished, Toast.LENGTH_SHORT).show();
                    Logger.debug("onFinish", "" + taskEntity.getTaskId());
                    holder.progressBar.setVisibility(View.GONE);
                    // The file path comes from the manager by task id; when it is known, the file
                    // is loaded into the player and its duration replaces the size text.
                    if (taskEntity.getTaskId() != null && mDownloadManager.getFilepath(taskEntity.getTaskId()) != null) {
                        playAudio(holder, mDownloadManager.getFilepath(taskEntity.getTaskId()));
                        if (getAudioLength(mDownloadManager.getFilepath(taskEntity.getTaskId())) != null) {
                            holder.audioSizeLength.setText(getAudioLength(mDownloadManager.getFilepath(taskEntity.getTaskId())));
                        }
                    }
                }
            }

            @Override
            public void onError(DownloadTask task, int e) {
                // Every error resets the icon to download, so the next tap reaches the error cases
                // in the tap handler, which add the task again.
                if (holder.itemView.getTag().equals(taskEntity.getUrl())) {
                    holder.ivDownload.setImageResource(R.drawable.ic_file_download);
                    // Only request and storage errors hide the progress bar and show a message.
                    // Other codes just reset the icon and leave the bar as it is.
                    switch (e) {
                        case TaskStatus.TASK_STATUS_REQUEST_ERROR:
                            holder.progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            break;
                        case TaskStatus.TASK_STATUS_STORAGE_ERROR:
                            holder.progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, R.string.storage_error, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }


    /**
     * Returns completed over total as a whole-number percent string, rounded by DecimalFormat with
     * pattern "0". When total is zero or negative it returns "0", which avoids division by zero
     * and keeps the result parseable.
     */
    private String getPercent(long completed, long total) {
        String percent = "0";
        if (total > 0) {
            double d = (double) completed / total * 100;
            DecimalFormat df = new DecimalFormat("0");
            percent = df.format(d);
        }
        return percent;
    }

    /**
     * Count comes straight from the shared list, so the caller must notify the adapter after
     * changing it.
     */
    @Override
    public int getItemCount() {
        return infoCardList.size();
    }

    /**
     * Reads a file's duration by briefly opening it in a MediaPlayer and formats it as minutes and
     * leftover seconds. Any failure, such as create returning null for an unreadable file, is
     * caught and gives an empty string.
     */
    private String getAudioLength(String filePath) {
        try {
            MediaPlayer mp = MediaPlayer.create(activity, Uri.parse(filePath));
            int duration = mp.getDuration();
            // The player is released at once because it is used only to read the duration.
            mp.release();
            // Seconds are total seconds minus whole minutes; for example 125000 ms gives 2 minutes
            // and 125 − 120 = 5 seconds, shown as 2 min, 5 sec.
            String durationMinSec = String.format(Locale.getDefault(), "%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            );
            return durationMinSec;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens a non-cancelable confirmation dialog titled with the app name, so it closes only
     * through OK or Cancel. Any exception while building or showing it is caught and printed.
     */
    protected void showAlert(final InfoPost infoCard) {
        try {

            new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.app_name))
                    .setMessage(R.string.delete_confirmation).setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // The dialog is dismissed before the listener runs; the listener gets
                            // the post and the literal "1".
                            postDeleteListener.onPostDelete(infoCard, "1");
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the views of the text card layout, found once when the holder is created.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {

        TextView tvHeading, tvMessage, tvPostTime, tvPostman;
        ImageView ivDelete;

        public TextViewHolder(View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvPostTime = itemView.findViewById(R.id.tvPostTime);
            tvPostman = itemView.findViewById(R.id.tvPostman);
            ivDelete = itemView.findViewById(R.id.ivDelete);
        }
    }

    /**
     * Same views as the text card plus the post image; the ivDownload reference is looked up but
     * not used by the image branch.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        TextView tvHeading, tvMessage, tvPostTime, tvPostman;
        ImageView ivPost, ivDownload, ivDelete;

        public ImageViewHolder(View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvPostTime = itemView.findViewById(R.id.tvPostTime);
            ivDownload = itemView.findViewById(R.id.ivDownload);
            tvPostman = itemView.findViewById(R.id.tvPostman);
            ivPost = itemView.findViewById(R.id.ivPost);
            ivDelete = itemView.findViewById(R.id.ivDelete);
        }
    }

    /**
     * Adds the size or duration label, the progress bar, the download button and the embedded
     * player to the shared card views.
     */
    static class AudioViewHolder extends RecyclerView.ViewHolder {

        TextView tvHeading, tvMessage, tvPostTime, tvPostman, audioSizeLength;
        ImageView ivPost, ivDownload, ivDelete;
        JcPlayerView jcplayerView;
        ProgressBar progressBar;

        public AudioViewHolder(View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            ivDownload = itemView.findViewById(R.id.ivDownload);
            audioSizeLength = itemView.findViewById(R.id.audioSizeLength);
            tvPostman = itemView.findViewById(R.id.tvPostman);
            ivPost = itemView.findViewById(R.id.ivPost);
            tvPostTime = itemView.findViewById(R.id.tvPostTime);
            progressBar = itemView.findViewById(R.id.list_item_progress_bar);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            jcplayerView = itemView.findViewById(R.id.jc_player);
        }
    }


    /**
     * Writes the bitmap to the app image folder as fileName.JPEG, replacing any file of that name.
     * Failures to open or write the file are caught and only printed.
     */
    private void saveBitmap(Bitmap bitmap, String fileName) {
        try {
            File mFile = new File(Utilities.getAppFolderImage(), fileName + ".JPEG");
            FileOutputStream outputStream = new FileOutputStream(mFile);
            // Quality 100 is the highest JPEG quality setting, trading file size for fidelity.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            Logger.debug(mFile.toString(), "saved");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the download button for the player and loads a one-item playlist built from the given
     * file path. It runs on each bind of a finished card, so the playlist is set up again every
     * time the card is shown.
     */
    private void playAudio(AudioViewHolder holder, String songUrl) {
        try {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the card does
            // not shift when the player appears.
            holder.ivDownload.setVisibility(View.INVISIBLE);
            holder.jcplayerView.setVisibility(View.VISIBLE);
            ArrayList<JcAudio> jcAudios = new ArrayList<>();
            jcAudios.add(JcAudio.createFromFilePath(songUrl));
            holder.jcplayerView.initPlaylist(jcAudios);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
