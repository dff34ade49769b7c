/*
 * Holds the request endpoints as shared string constants; MainActivity posts its server lookup to
 * getOCSVpnServerURL.
 */
package com.velnozo.vpn;

public class Constant {
    public static final String host = "///";
    public static final String baseURL = "////";
    public static final String getOCSVpnServerURL = "/////";
    public static final String getOCSVpnServerListURL = "/////";
    public static final String verifyURL = "/////";
}
