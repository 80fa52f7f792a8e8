package com.zenbevio.www;

/**
 * The ad network's ids for this game, and the seconds of play between two native ads.
 */
public class Constants {
    public static String appid = "3000101";
    public static String splashID = "100201";
    public static String videoID = "100202";
    public static String nativeID = "100203";
    /**
     * Counted in seconds; the ids are kept as strings.
     */
    public static int adShowTime = 60;
}
