package com.zentazo.ig.utils;

/**
 * The setting that points the sign-in and licence clients at another server: the JVM system
 * property {@code zentazo.server} (scheme://host:port). When it is set, its value replaces the
 * scheme and host of a URL; unset, the URL is returned as written.
 */
public final class ServerUrl {

    private ServerUrl() {
    }

    public static String of(String url) {
        String server = System.getProperty("zentazo.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }
}
