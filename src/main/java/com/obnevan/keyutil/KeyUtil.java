package com.obnevan.keyutil;

import java.util.Locale;

public final class KeyUtil {

    private static final String SERVER_URL_PROPERTY = "license.server.url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8090";

    private KeyUtil() { }

    public static String normalizeKey(String key) {
        return key.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the licence server base URL from the system property {@code license.server.url}; the key does not choose the address.
     */
    public static AddressInfo getAddress(String key) {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL).trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return new AddressInfo(url);
    }

}
