/*
 * Stand-in for the OpenConnect library's VpnProfile (app.openconnect): a profile for one server host,
 * known by its UUID.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    private final String name;

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
