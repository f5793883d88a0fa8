package info.infoapp.tospsc.data.model;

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
     * The user_list.php reply: ErrorModel's status with the users. Its toString (ErrorModel's, which
     * writes the users too) is cached and read back by ModelManager.getUserListJson.
     */
    public static class User extends ErrorModel {

        @SerializedName("users")
        @Expose
        private ArrayList<UserData> users;

        public ArrayList<UserData> getUsers() {
            return users;
        }
    }
}
