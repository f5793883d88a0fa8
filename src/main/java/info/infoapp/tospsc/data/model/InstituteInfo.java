/*
 * Gson maps the institute contact reply into a small tree: two officials with name and phone, plus
 * the official name, email, address, photo link, social links and coordinates. Because the cached
 * text is this object's toString, a change to any @SerializedName changes both what is parsed and
 * what is written back.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * contacts.php reply. toString is cached and read back by ModelManager.getInstituteInfoJson.
 */
public class InstituteInfo {

    @SerializedName("officials")
    @Expose
    private Officials officials;
    @SerializedName("official_name")
    @Expose
    private String officialName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("photo_url")
    @Expose
    private String photoUrl;
    @SerializedName("social")
    @Expose
    private Social social;
    /**
     * Gson leaves a nested object null when its key is missing, so callers should test each level,
     * e.g. getOfficials() before getPresident().
     */
    @SerializedName("gps_location")
    @Expose
    private GpsLocation gpsLocation;

    public Officials getOfficials() {
        return officials;
    }

    public String getOfficialName() {
        return officialName;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Social getSocial() {
        return social;
    }

    public GpsLocation getGpsLocation() {
        return gpsLocation;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class Officials {

        @SerializedName("president")
        @Expose
        private Official president;
        @SerializedName("secretary")
        @Expose
        private Official secretary;

        public Official getPresident() {
            return president;
        }

        public Official getSecretary() {
            return secretary;
        }
    }

    public static class Official {

        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("phone")
        @Expose
        private String phone;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * Social links; "" when none.
     */
    public static class Social {

        @SerializedName("fb")
        @Expose
        private String fb;
        @SerializedName("gp")
        @Expose
        private String gp;
        @SerializedName("tw")
        @Expose
        private String tw;

        public String getFb() {
            return fb;
        }

        public String getGp() {
            return gp;
        }

        public String getTw() {
            return tw;
        }
    }

    /**
     * Coordinates as strings; "long" is a Java keyword, so the field is lng.
     */
    public static class GpsLocation {

        /**
         * Kept as text; turning it into a number is left to the caller, and a non-numeric value
         * passes through unchecked.
         */
        @SerializedName("lat")
        @Expose
        private String lat;
        @SerializedName("long")
        @Expose
        private String lng;

        public String getLat() {
            return lat;
        }

        public String getLong() {
            return lng;
        }
    }
}
