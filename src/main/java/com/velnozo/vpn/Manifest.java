/*
 * Holds the REMOTE_API permission name as a string constant.
 */
package com.velnozo.vpn;

public final class Manifest {

    public static final class permission {
        public static final String REMOTE_API = "app.openconnect.vpn.farabin.REMOTE_API";
    }
}
