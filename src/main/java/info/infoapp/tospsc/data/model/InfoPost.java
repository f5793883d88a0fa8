/*
 * Carries one post in two roles. Gson fills the thirteen annotated fields from a reply, while the
 * ten unannotated fields hold local file and download state, passed in through the 23-argument
 * constructor or the setters. DownloadManager fills taskId from the URL's hash when it is empty,
 * keys its tasks by it, and reads taskStatus, filePath and fileName to find a finished file.
 * Builder makes an entity that holds only a URL.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One post as the server sends it (the annotated fields), plus the local download state that
 * InfoPostDao stores in download_status. Field order follows InfoPostDao.Properties.
 */
public class InfoPost {

    /**
     * Boxed, so it stays null when the reply has no post_id. Unboxing it then would throw.
     */
    @SerializedName("post_id")
    @Expose
    private Integer postId;
    @SerializedName("grp_id")
    @Expose
    private Integer grpId;
    @SerializedName("post_type")
    @Expose
    private Integer postType;
    @SerializedName("post_man_id")
    @Expose
    private Integer postManId;
    @SerializedName("post_man")
    @Expose
    private String postMan;
    /**
     * Both timestamps stay as the server's strings; nothing here parses them.
     */
    @SerializedName("post_ts")
    @Expose
    private String postTs;
    @SerializedName("post_expiry_ts")
    @Expose
    private String postExpiryTs;
    @SerializedName("post_heading")
    @Expose
    private String postHeading;
    @SerializedName("post_body")
    @Expose
    private String postBody;
    @SerializedName("img_url")
    @Expose
    private String imgUrl;
    @SerializedName("aud_url")
    @Expose
    private String audUrl;
    /**
     * Both sizes arrive as strings, unlike the long totalSize and completedSize below.
     */
    @SerializedName("img_size")
    @Expose
    private String imgSize;
    @SerializedName("aud_size")
    @Expose
    private String audSize;

    // Local state below, not sent by the server.
    private String audFilepath;
    private boolean isRemoved;
    /**
     * Boxed, so it can be null, unlike the primitive fields below, which start at 0 or false.
     */
    private Long id;
    /**
     * When this is null or empty, DownloadManager.addTask sets it to the decimal hashCode of url;
     * a URL whose hash is -12345 gets the task id "-12345". Two URLs with equal hashes would share
     * one id.
     */
    private String taskId;
    private long totalSize;
    private long completedSize;
    /**
     * The download source. Builder sets only this, and addTask calls hashCode on it, so it must be
     * non-null before the entity is queued.
     */
    private String url;
    /**
     * DownloadManager joins filePath and fileName to locate the finished file; a null fileName
     * makes it report no file.
     */
    private String filePath;
    private String fileName;
    /**
     * Compared with TaskStatus.TASK_STATUS_FINISH to decide whether a task is done; a new entity
     * starts at 0.
     */
    private int taskStatus;

    /**
     * Leaves every field at its default; Gson and Builder start from here.
     */
    public InfoPost() {
    }

    /**
     * Used by InfoPostDao.readEntity; parameters in column order.
     */
    public InfoPost(Integer postId, Integer grpId, Integer postType, Integer postManId,
            String postMan, String postTs, String postExpiryTs, String postHeading, String postBody,
            String imgUrl, String audUrl, String imgSize, String audSize, String audFilepath,
            boolean isRemoved, Long id, String taskId, long totalSize, long completedSize,
            String url, String filePath, String fileName, int taskStatus) {
        // Plain assignment with no checks, so any boxed or String argument may be stored as null.
        this.postId = postId;
        this.grpId = grpId;
        this.postType = postType;
        this.postManId = postManId;
        this.postMan = postMan;
        this.postTs = postTs;
        this.postExpiryTs = postExpiryTs;
        this.postHeading = postHeading;
        this.postBody = postBody;
        this.imgUrl = imgUrl;
        this.audUrl = audUrl;
        this.imgSize = imgSize;
        this.audSize = audSize;
        this.audFilepath = audFilepath;
        this.isRemoved = isRemoved;
        this.id = id;
        this.taskId = taskId;
        this.totalSize = totalSize;
        this.completedSize = completedSize;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.taskStatus = taskStatus;
    }

    public Integer getPostId() {
        return postId;
    }

    public void setPostId(Integer postId) {
        this.postId = postId;
    }

    public Integer getGrpId() {
        return grpId;
    }

    public void setGrpId(Integer grpId) {
        this.grpId = grpId;
    }

    public Integer getPostType() {
        return postType;
    }

    public void setPostType(Integer postType) {
        this.postType = postType;
    }

    public Integer getPostManId() {
        return postManId;
    }

    public void setPostManId(Integer postManId) {
        this.postManId = postManId;
    }

    public String getPostMan() {
        return postMan;
    }

    public void setPostMan(String postMan) {
        this.postMan = postMan;
    }

    public String getPostTs() {
        return postTs;
    }

    public void setPostTs(String postTs) {
        this.postTs = postTs;
    }

    public String getPostExpiryTs() {
        return postExpiryTs;
    }

    public void setPostExpiryTs(String postExpiryTs) {
        this.postExpiryTs = postExpiryTs;
    }

    public String getPostHeading() {
        return postHeading;
    }

    public void setPostHeading(String postHeading) {
        this.postHeading = postHeading;
    }

    public String getPostBody() {
        return postBody;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getAudUrl() {
        return audUrl;
    }

    public void setAudUrl(String audUrl) {
        this.audUrl = audUrl;
    }

    public String getImgSize() {
        return imgSize;
    }

    public void setImgSize(String imgSize) {
        this.imgSize = imgSize;
    }

    public String getAudSize() {
        return audSize;
    }

    public void setAudSize(String audSize) {
        this.audSize = audSize;
    }

    public String getAudFilepath() {
        return audFilepath;
    }

    public void setAudFilepath(String audFilepath) {
        this.audFilepath = audFilepath;
    }

    public boolean getIsRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    /**
     * Same flag as setIsRemoved.
     */
    public void setRemoved(boolean removed) {
        this.isRemoved = removed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCompletedSize() {
        return completedSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Builds a download-only entity that carries just a URL.
     */
    public static class Builder {

        private String url;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Each call returns a new entity with every field but url at its default, so taskId stays
         * null until addTask fills it.
         */
        public InfoPost build() {
            InfoPost infoPost = new InfoPost();
            infoPost.setUrl(url);
            return infoPost;
        }
    }
}
