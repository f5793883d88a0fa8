/*
 * Gson maps the OTP check reply. getProfile returns null when the key is missing, so callers must
 * test it before reading the name, mobile, email or apikey.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * verify_otp.php reply; profile is absent when the OTP was wrong.
 */
public class LoginData {

    @SerializedName("profile")
    @Expose
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }

    /**
     * Static nested, so Gson can create it without an enclosing LoginData instance.
     */
    public static class Profile {

        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("mobile")
        @Expose
        private String mobile;
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("apikey")
        @Expose
        private String apikey;

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getEmail() {
            return email;
        }

        public String getApikey() {
            return apikey;
        }
    }
}
