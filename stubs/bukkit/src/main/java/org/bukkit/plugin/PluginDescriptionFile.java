// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what a plug-in's plugin.yml
// declares. Reads the plain block-style YAML that plugin.yml files are written in: "key: value"
// lines, nested by indentation, with optional quotes around values.
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) throws IOException {
        // A missing name, version or main makes the getters below return null in this stub, unlike
        // Bukkit, which rejects such a file with InvalidDescriptionException.
        this.values = parse(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
    }

    public String getName() {
        return (String) values.get("name");
    }

    public String getVersion() {
        return (String) values.get("version");
    }

    public String getMain() {
        return (String) values.get("main");
    }

    /**
     * Command name to its settings (usage, description, ...).
     */
    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /**
     * Permission name to its settings (default, description, ...).
     */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object section = values.get(key);
        return section instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }

    /**
     * Only block-style "key: value" lines are read: list items have no colon and are dropped, and
     * a trailing "# note" stays part of the value, unlike Bukkit's full YAML parsing.
     */
    private static Map<String, Object> parse(BufferedReader reader) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        // Each open mapping with the indentation of its parent key; the root has -1.
        Deque<Map.Entry<Integer, Map<String, Object>>> open = new ArrayDeque<>();
        open.push(Map.entry(-1, root));
        String line;
        while ((line = reader.readLine()) != null) {
            String content = line.strip();
            int colon = content.indexOf(':');
            if (content.isEmpty() || content.startsWith("#") || colon < 0) {
                continue;
            }
            int indent = line.indexOf(content.charAt(0));
            while (open.peek().getKey() >= indent) {
                open.pop();
            }
            String key = unquote(content.substring(0, colon).strip());
            String value = content.substring(colon + 1).strip();
            if (value.isEmpty()) {
                Map<String, Object> child = new LinkedHashMap<>();
                open.peek().getValue().put(key, child);
                open.push(Map.entry(indent, child));
            } else {
                // Every value stays a String here, whereas YAML loading in Bukkit gives Boolean or
                // Integer for values such as true or 5.
                open.peek().getValue().put(key, unquote(value));
            }
        }
        return root;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
