/*
 * Hands out SLF4J loggers under a shared prefix; forArea("Relay") gives "TunnelCraft/Relay", and
 * COMMON is the logger for the area "Common".
 */
package de.solvolor.tunnelcraft.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TunnelLogger {

    private static final String PREFIX = "TunnelCraft";

    public static final Logger COMMON = LoggerFactory.getLogger(PREFIX + "/Common");

    private TunnelLogger() {
    }

    public static Logger forArea(String area) {
        return LoggerFactory.getLogger(PREFIX + "/" + area);
    }
}
