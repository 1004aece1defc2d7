package de.solvolor.tunnelcraft.common;

import java.util.Locale;
import java.util.Optional;

/**
 * A relay address such as plpx-ab12cd. Host strings are trimmed, lose a ":port" suffix and are
 * lower-cased before they are matched against ADDRESS_PATTERN.
 */
public record TunnelAddress(String value) {

    public static Optional<TunnelAddress> from(String host) {
        if (host == null) {
            return Optional.empty();
        }
        String normalized = host.trim();
        int colon = normalized.indexOf(':');
        if (colon >= 0) {
            normalized = normalized.substring(0, colon);
        }
        normalized = normalized.toLowerCase(Locale.ROOT);
        if (!TunnelcraftConstants.ADDRESS_PATTERN.matcher(normalized).matches()) {
            return Optional.empty();
        }
        return Optional.of(new TunnelAddress(normalized));
    }

    public static boolean isTunnelAddress(String host) {
        return from(host).isPresent();
    }

    @Override
    public String toString() {
        return value;
    }
}
