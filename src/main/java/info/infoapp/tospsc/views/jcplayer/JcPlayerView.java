/*
 * A horizontal bar with a play/pause button and a title, both driving the process-wide
 * JcAudioPlayer. Each constructor calls init; initPlaylist sets the audio and title, a click on
 * the button calls togglePlay, and updateIcon redraws the button from the shared player's state
 * after each of these.
 */
package info.infoapp.tospsc.views.jcplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * The app's own small inline player: a play/pause button and the title of the first audio of its
 * playlist, built in code.
 */
public class JcPlayerView extends LinearLayout {

    private ImageButton btnPlay;
    private TextView tvTitle;
    private List<JcAudio> playlist = new ArrayList<>();

    public JcPlayerView(Context context) {
        super(context);
        init(context);
    }

    public JcPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JcPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        btnPlay = new ImageButton(context);
        btnPlay.setImageResource(android.R.drawable.ic_media_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        tvTitle = new TextView(context);
        addView(btnPlay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the title take whatever space the button leaves.
        addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Only the first audio is used: its title is shown and the button plays it.
     */
    public void initPlaylist(List<JcAudio> audios) {
        // A null list becomes empty; a given list is kept as the same object, so later changes to
        // it change what plays.
        playlist = audios == null ? new ArrayList<JcAudio>() : audios;
        tvTitle.setText(playlist.isEmpty() ? "" : playlist.get(0).getTitle());
        updateIcon();
    }

    private void togglePlay() {
        if (playlist.isEmpty()) {
            return;
        }
        try {
            // isCurrent has already checked getInstance() for null, so it is used directly;
            // pausing keeps the position, and the next click resumes through play.
            if (isCurrent() && JcAudioPlayer.getInstance().isPlaying()) {
                JcAudioPlayer.getInstance().pause();
            } else {
                // play resumes when this path is already loaded; otherwise it stops whatever
                // another view was playing and starts this file.
                JcAudioPlayer.play(playlist.get(0));
            }
        } catch (Exception e) {
            // A file that cannot be played only prints the error; updateIcon then shows play
            // because nothing of this view is playing.
            e.printStackTrace();
        }
        updateIcon();
    }

    /**
     * True when the shared player holds this view's first audio.
     */
    private boolean isCurrent() {
        JcAudioPlayer player = JcAudioPlayer.getInstance();
        return player != null && !playlist.isEmpty()
                && player.getCurrentAudio().getPath().equals(playlist.get(0).getPath());
    }

    private void updateIcon() {
        // The icon is refreshed only here; when another view takes over the shared player, this
        // one keeps its old icon until initPlaylist or a click.
        boolean playing = isCurrent() && JcAudioPlayer.getInstance().isPlaying();
        btnPlay.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
