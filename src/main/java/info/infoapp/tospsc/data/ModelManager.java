/*
 * Turns JSON strings into model objects, using a new Gson for each call, behind a lazily created
 * shared instance. One method yields InstituteInfo and the other a UserData.User; a null or empty
 * string gives null.
 */
package info.infoapp.tospsc.data;

import com.google.gson.Gson;

import info.infoapp.tospsc.data.model.InstituteInfo;
import info.infoapp.tospsc.data.model.UserData;

public class ModelManager {

    private static ModelManager instance;

    public static ModelManager getInstance() {
        if ( instance == null ) {
            instance = new ModelManager();
        }
        return instance;
    }

    public InstituteInfo getInstituteInfoJson(String instituteInfoJson) {
        Gson gson = new Gson();
        return gson.fromJson(instituteInfoJson, InstituteInfo.class);
    }

    public UserData.User getUserListJson(String userListJson) {
        Gson gson = new Gson();
        return gson.fromJson(userListJson, UserData.User.class);
    }
}
