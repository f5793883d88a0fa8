/*
 * Calls uploadImage and verifyInstAccess directly through the API client from InfoCardsTest's
 * helpers and checks the server's replies. An admin's upload of a generated PNG is then checked
 * from the follower's side: the new card appears and its image file is cached at the uploaded
 * width.
 */
package info.infoapp.tospsc;

import static info.infoapp.tospsc.InfoCardsTest.api;
import static info.infoapp.tospsc.InfoCardsTest.auth;
import static info.infoapp.tospsc.InfoCardsTest.card;
import static info.infoapp.tospsc.InfoCardsTest.cards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import info.infoapp.tospsc.data.model.ErrorModel;
import info.infoapp.tospsc.data.model.UserAccess;
import info.infoapp.tospsc.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The calls no screen makes, uploadImage and verifyInstAccess, through APIClient. */
@Config(qualifiers = "h1600dp")
public class ServerCallsTest extends AppTestBase {

    /**
     * Each form field goes as its own text/plain part, which is how the multipart call takes plain
     * values.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Only the mobile, the key and the file vary; the other fields are fixed and include the title
     * and text the later card check looks for.
     */
    private static ErrorModel upload(String mobile, String apiKey, byte[] png) throws Exception {
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", "sports.png",
                RequestBody.create(MediaType.parse("image/png"), png));
        return api().uploadImage(file, text(mobile), text(apiKey), text("0"), text("1"), text(""), text(""),
                text("1"), text("Sports day"), text("Races at 8 am on the ground."), text("1"), null).execute().body();
    }

    @Test
    public void uploadedPosterShowsOnTheCards() throws Exception {
        // A solid 200 by 100 bitmap compressed as lossless PNG gives a known width to compare
        // after the round trip.
        Bitmap poster = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        poster.compress(Bitmap.CompressFormat.PNG, 100, png);

        // The same upload by a follower is refused, so only the admin's goes through.
        assertEquals("Access denied", upload(FOLLOWER_MOBILE, FOLLOWER_KEY, png.toByteArray()).getMessage());
        ErrorModel reply = upload(ADMIN_MOBILE, ADMIN_KEY, png.toByteArray());
        assertFalse(reply.isError());
        assertEquals("Post uploaded", reply.getMessage());

        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        // Once loaded, the follower's card list must include the uploaded title.
        card(cards(activity, 5), "Sports day");
        // The card image is written to the app's image folder as 6.JPEG; decoding it at 200 pixels
        // wide shows it is the uploaded picture.
        File cached = new File(Utilities.getAppFolderImage(), "6.JPEG");
        waitFor(cached::exists);
        assertEquals(200, BitmapFactory.decodeFile(cached.getPath()).getWidth());
    }

    @Test
    public void verifyInstAccessGivesMemberTypeOrRefusesABadKey() throws Exception {
        UserAccess admin = api().verifyInstAccess(auth(ADMIN_MOBILE, ADMIN_KEY)).execute().body();
        assertFalse(admin.isError());
        assertEquals("10", admin.getMem_type());
        assertEquals(0, admin.getDisabled());

        // The follower's mobile paired with the admin's key fails, so the key is checked against
        // the mobile, not on its own.
        UserAccess stranger = api().verifyInstAccess(auth(FOLLOWER_MOBILE, ADMIN_KEY)).execute().body();
        assertTrue(stranger.isError());
        assertEquals("Invalid api key", stranger.getMessage());
    }
}
