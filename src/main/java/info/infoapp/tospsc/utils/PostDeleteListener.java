package info.infoapp.tospsc.utils;

import info.infoapp.tospsc.data.model.InfoPost;

/**
 * Called when the user confirms deleting a post; type is the server's del_flag.
 */
public interface PostDeleteListener {

    void onPostDelete(InfoPost infoPost, String type);
}
