package info.infoapp.tospsc.views.jcplayer;

import java.io.File;

/*
 * The app's own small inline player: one playable local audio file and its title.
 */
public class JcAudio {

    private final String title;
    private final String path;

    private JcAudio(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /**
     * The title is the file name, e.g. "/x/Audio/talk.mp3" gives "talk.mp3".
     */
    public static JcAudio createFromFilePath(String path) {
        return new JcAudio(new File(path).getName(), path);
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
