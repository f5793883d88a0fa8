package info.infoapp.tospsc.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One user row of user_list.php; the reply itself is UserData.User.
 */
public class UserData {

    @SerializedName("user_id")
    @Expose
    private int userId;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("user_mobile")
    @Expose
    private String userMobile;
    @SerializedName("user_email")
    @Expose
    private String userEmail;
    @SerializedName("user_created_at")
    @Expose
    private String userCreatedAt;

    /**
     * 2 follower, 4 member, 6/8/10 admin.
     */
    @SerializedName("user_mem_type")
    @Expose
    private int userMemType;
    @SerializedName("member_disabled")
    @Expose
    private int memberDisabled;

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserCreatedAt() {
        return userCreatedAt;
    }

    public int getUserMemType() {
        return userMemType;
    }

    public int getMemberDisabled() {
        return memberDisabled;
    }

    public void setMemberDisabled(int memberDisabled) {
        this.memberDisabled = memberDisabled;
    }

    /**
     * The user_list.php reply; toString is cached and read back by ModelManager.getUserListJson.
     */
    public static class User {

        @SerializedName("error")
        @Expose
        private boolean error;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("users")
        @Expose
        private ArrayList<UserData> users;

        public boolean isError() {
            return error;
        }

        public String getMessage() {
            return message;
        }

        public ArrayList<UserData> getUsers() {
            return users;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
