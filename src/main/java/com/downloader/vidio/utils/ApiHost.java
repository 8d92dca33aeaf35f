package com.downloader.vidio.utils;

/**
 * Base address of the vidio.com API. The system property vidio.host points the app at another
 * server; it is read on every call.
 */
public class ApiHost {

    public static String get() {
        return System.getProperty("vidio.host", "https://www.vidio.com");
    }
}
