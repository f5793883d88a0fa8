/*
 * Holds the JSON reply of the institute-access check. Gson fills each field from the key in its
 * SerializedName annotation.
 */
package info.infoapp.tospsc.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class UserAccess {

@SerializedName("error")
private boolean error = false;

@SerializedName("message")
private String message = "";

@SerializedName("mem_type")
private String mem_type = "";

/**
 * Kept as an int, as the JSON sends it, not as a boolean.
 */
@SerializedName("disabled")
private int disabled = 0;

public UserAccess(boolean error, String message, String mem_type, int disabled) {
    this.error = error;
    this.message = message;
    this.mem_type = mem_type;
    this.disabled = disabled;
}

public boolean isError() {
    return error;
}

public void setError(boolean error) {
    this.error = error;
}

public String getMessage() {
    return message;
}

public void setMessage(String message) {
    this.message = message;
}

@Override
public String toString() {
    // Builds a new Gson on each call and prints the object as JSON under the annotated key names.
    return new Gson().toJson(this);
}

    public String getMem_type() {
        return mem_type;
    }

    public void setMem_type(String mem_type) {
        this.mem_type = mem_type;
    }

    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
}
