/*
 * Immutable holder for one base URL string, which KeyUtil.getAddress builds.
 */
package com.obnevan.keyutil;

public final class AddressInfo {

    private final String urlString;

    public AddressInfo(String urlString) {
        this.urlString = urlString;
    }

    public String getUrlString() {
        return urlString;
    }

}
