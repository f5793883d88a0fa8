/*
 * Gson model of a response that carries an institute id, a new-post count, a list of posts, the
 * ids of deleted posts and an error flag. Each field maps to the JSON key in its SerializedName;
 * @Expose takes effect only with a Gson built to honour it.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InfoCard {

    @SerializedName("inst_id")
    @Expose
    private String instId;
    @SerializedName("new_post_cnt")
    @Expose
    private Integer newPostCnt;

    /**
     * Stays null when the JSON lacks the key, so callers must check before iterating.
     */
    @SerializedName("posts")
    @Expose
    private List<InfoPost> posts = null;
    @SerializedName("deleted_posts")
    @Expose
    private List<Integer> deletedPosts = null;
    @SerializedName("error")
    @Expose
    private Boolean error;

    public String getInstId() {
        return instId;
    }

    public void setInstId(String instId) {
        this.instId = instId;
    }

    public Integer getNewPostCnt() {
        return newPostCnt;
    }

    public void setNewPostCnt(Integer newPostCnt) {
        this.newPostCnt = newPostCnt;
    }

    public List<InfoPost> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<InfoPost> articles) {
        this.posts = articles;
    }

    public List<Integer> getDeletedPosts() {
        return deletedPosts;
    }

    public void setDeletedPosts(List<Integer> deletedPosts) {
        this.deletedPosts = deletedPosts;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
