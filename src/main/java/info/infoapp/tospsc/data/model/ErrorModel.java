/*
 * Gson maps a reply's error flag and message. toString writes the runtime object back to JSON with
 * a new Gson, so the fields of a subclass are written too.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status-only reply: error flag and message.
 */
public class ErrorModel {

    @SerializedName("error")
    @Expose
    private boolean error;
    @SerializedName("message")
    @Expose
    private String message;

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
