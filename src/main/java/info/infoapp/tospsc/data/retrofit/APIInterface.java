/*
 * Declares the Retrofit calls the app makes to its backend. Each call is a POST to a script path,
 * resolved against the base URL of the Retrofit instance that creates this interface. All calls
 * but the upload send a caller-built string map as a form-encoded body. The JSON reply is parsed
 * into the model named in the Call type. Each method returns an unstarted Call, which runs only
 * through execute or enqueue.
 */
package info.infoapp.tospsc.data.retrofit;

import info.infoapp.tospsc.data.model.ErrorModel;
import info.infoapp.tospsc.data.model.InfoCard;
import info.infoapp.tospsc.data.model.InstituteInfo;
import info.infoapp.tospsc.data.model.LoginData;
import info.infoapp.tospsc.data.model.UserAccess;
import info.infoapp.tospsc.data.model.UserData;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface APIInterface {

    @FormUrlEncoded
    @POST("contacts.php")
    Call<InstituteInfo> getContactDetails(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("verify_otp.php")
    Call<LoginData> verifyOtp(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("user_list.php")
    Call<UserData.User> getUserList(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("user_mem_inst.php")
    Call<ErrorModel> updateUserAccess(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("request_sms.php")
    Call<ErrorModel> requestSms(@FieldMap HashMap<String, String> params);

    /**
     * The reply's error, message, mem_type and disabled keys land in the matching UserAccess
     * fields.
     */
    @FormUrlEncoded
    @POST("verify_inst_access.php")
    Call<UserAccess> verifyInstAccess(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("post_fetch.php")
    Call<InfoCard> getInfoCards(@FieldMap HashMap<String, String> params);

    /**
     * Multipart, not form-encoded. Each RequestBody goes out as a part named by its annotation.
     * The file and thumbnail parts carry the names and headers the caller built into them.
     */
    @Multipart
    @POST("post_mp_poster.php")
    Call<ErrorModel> uploadImage(
            @Part MultipartBody.Part filePart,
            @Part("mobile")  RequestBody mobile,
            @Part("apikey")  RequestBody apiKey,
            @Part("grp_id")  RequestBody grpId,
            @Part("post_notif_flag")  RequestBody postNotifFlag,
            @Part("post_schedule")  RequestBody postSchedule,
            @Part("post_expiry")  RequestBody postExpiry,
            @Part("post_type")  RequestBody postType,
            @Part("heading")  RequestBody heading,
            @Part("message")  RequestBody message,
            @Part("inst_id")  RequestBody instId,
            @Part MultipartBody.Part thumbPart
    );

    @FormUrlEncoded
    @POST("post_delete.php")
    Call<ErrorModel> deletePost(@FieldMap HashMap<String, String> params);

}
