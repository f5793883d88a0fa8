/*
 * Defines one app-wide constant: a maximum thread count of fifteen.
 */
package info.infoapp.tospsc.downloadmanager.utils;

public class Constants {

    public static final int MAX_THREAD_COUNT = 15;

}
