/*
 * Holds app-wide constants in one place: the server base address, permission request codes,
 * numeric type codes for cards and screens, cache request ids, a size limit, and preference and
 * notification names.
 */
package info.infoapp.tospsc.data;

public class AppConfig {

	public static final String BASE_URL = "https://server.example/";

	public static int PERMISSION_READ_STORAGE = 103;
	public static int PERMISSION_RECORD_VOICE = 104;

	/**
	 * The type codes run from 0 through 5 with no repeats.
	 */
	public static final int TXT_CARD = 0;
	public static final int IMG_CARD = 1;
	public static final int AUD_CARD = 2;
	public static final int PROFILE  = 3;
	public static final int ADMIN_SETTINGS = 4;
	public static final int ALARM = 5;

	public static final int REQ_ID_INSTITUTE = 1;
	public static final int REQ_ID_USER_LIST = 5;

	public static final int FIFTEEN_MB = 10000000;

	public static final String SHARED_PREF = "mas_firebase";

	public static final String EXTRA = "EXTRA";

	public static final String PUSH_NOTIFICATION = "pushNotification";

	public static final String TOPIC_GLOBAL = "global";

	public static final int NOTIFICATION_ID = 100;
	public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
}
