/*
 * Reads a config file line by line into a map from trimmed key to a Boolean, Long or String, which
 * the typed getters then read. A getter returns null when the key is missing or holds another
 * type. When a key repeats, the last readable value wins, and an unreadable value leaves any
 * earlier one in place.
 */
package de.solvolor.tunnelcraft.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * The flat "key = value" subset of TOML that AbstractTomlConfig writes: booleans, integers and
 * double-quoted strings with \\ and \" escapes. Comments, blank lines, table headers and lines
 * it cannot read are skipped.
 */
public final class SimpleTomlTable {

    private final Map<String, Object> values;

    private SimpleTomlTable(Map<String, Object> values) {
        this.values = values;
    }

    public static SimpleTomlTable parse(Reader reader) throws IOException {
        Map<String, Object> values = new HashMap<>();
        BufferedReader lines = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            int equals = line.indexOf('=');
            // A line without '=' gets an empty key and is skipped, which also keeps equals + 1
            // below from running on -1. A comment such as "# a = b" is skipped by its leading '#'.
            String key = equals < 0 ? "" : line.substring(0, equals).trim();
            if (key.isEmpty() || key.startsWith("#")) {
                continue;
            }
            Object value = parseValue(line.substring(equals + 1).trim());
            if (value != null) {
                values.put(key, value);
            }
        }
        return new SimpleTomlTable(values);
    }

    private static Object parseValue(String raw) {
        if (raw.equals("true") || raw.equals("false")) {
            return Boolean.parseBoolean(raw);
        }
        // Reading ends at the first unescaped quote, so anything after it, such as a trailing
        // comment, is ignored. A backslash takes the next character literally, so \n gives n. Text
        // with no closing quote gives null.
        if (raw.startsWith("\"")) {
            StringBuilder out = new StringBuilder();
            for (int i = 1; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\' && i + 1 < raw.length()) {
                    c = raw.charAt(++i);
                }
                out.append(c);
            }
            return null;
        }
        try {
            // Decimals and values outside the long range throw here and are dropped.
            return Long.parseLong(raw);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        return values.get(key) instanceof String string ? string : null;
    }

    public Boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean bool ? bool : null;
    }

    public Long getLong(String key) {
        return values.get(key) instanceof Long number ? number : null;
    }
}
