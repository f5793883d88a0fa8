package info.infoapp.tospsc.views.jcplayer;

import android.media.MediaPlayer;

import java.io.IOException;

/*
 * The app's own small inline player: one process-wide MediaPlayer, so only one audio plays at a
 * time.
 */
public class JcAudioPlayer {

    private static JcAudioPlayer instance;

    private final MediaPlayer mediaPlayer;
    private final JcAudio audio;

    private JcAudioPlayer(MediaPlayer mediaPlayer, JcAudio audio) {
        this.mediaPlayer = mediaPlayer;
        this.audio = audio;
    }

    /**
     * Null until something plays, and again after kill().
     */
    public static synchronized JcAudioPlayer getInstance() {
        return instance;
    }

    /**
     * Resumes the audio if it is the current one; otherwise stops the current one and starts this
     * file from the beginning. On failure nothing is left playing and the error is thrown.
     */
    public static synchronized JcAudioPlayer play(JcAudio jcAudio) throws IOException {
        if (instance != null && instance.audio.getPath().equals(jcAudio.getPath())) {
            instance.mediaPlayer.start();
            return instance;
        }
        if (instance != null) {
            instance.kill();
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(jcAudio.getPath());
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        instance = new JcAudioPlayer(player, jcAudio);
        return instance;
    }

    public JcAudio getCurrentAudio() {
        return audio;
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Stops and releases the player; getInstance() returns null afterwards.
     */
    public void kill() {
        synchronized (JcAudioPlayer.class) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
