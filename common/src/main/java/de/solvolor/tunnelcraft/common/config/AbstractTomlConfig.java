/*
 * Keeps one config value of type T in memory and mirrors it to a single flat key = value file.
 * Subclasses supply defaults, a converter from a parsed SimpleTomlTable and a map for writing.
 * reload, update and persist share one lock, while get reads the volatile field without it. Each
 * reload ends with a write, so the file is brought back to the subclass's full key set in map
 * order.
 */
package de.solvolor.tunnelcraft.common.config;

import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.UnaryOperator;

public abstract class AbstractTomlConfig<T> {
    private final Path file;
    private volatile T data;

    protected AbstractTomlConfig(Path configDirectory, String fileName) {
        this.file = configDirectory.resolve(fileName);
        // Defaults are in place before any load, so get does not return null. defaults runs during
        // super construction and must not rely on subclass fields.
        this.data = defaults();
    }

    protected abstract T defaults();

    protected abstract T convert(SimpleTomlTable table);

    protected abstract Map<String, Object> toMap(T data);

    public final synchronized void reload() {
        ensureDirectory();
        // A missing file is created and filled with the defaults.
        if (Files.notExists(file)) {
            this.data = defaults();
            persist();
            return;
        }
        // Only IOException falls back to defaults; exceptions thrown inside convert reach the
        // caller. After both a successful load and the fallback, the file is rewritten.
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            SimpleTomlTable table = SimpleTomlTable.parse(reader);
            this.data = convert(table);
        } catch (IOException ex) {
            TunnelLogger.COMMON.error("Failed to load config {}: {}", file, ex.getMessage(), ex);
            this.data = defaults();
        }
        persist();
    }

    public final synchronized void update(UnaryOperator<T> updater) {
        // The new value stays in memory even if the write that follows fails with
        // UncheckedIOException.
        this.data = updater.apply(data);
        persist();
    }

    public final synchronized void persist() {
        ensureDirectory();
        Map<String, Object> map = toMap(data);
        // The writer truncates the existing file, and the iteration order of the subclass map sets
        // the line order.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                writer.write(entry.getKey());
                writer.write(" = ");
                writer.write(encodeValue(entry.getValue()));
                writer.write(System.lineSeparator());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to write config: " + file, ex);
        }
    }

    public final T get() {
        return data;
    }

    public final Path file() {
        return file;
    }

    private void ensureDirectory() {
        Path parent = file.getParent();
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    private static String encodeValue(Object value) {
        // Null becomes an empty quoted string, and booleans and numbers stay bare. Any other value
        // is quoted after escaping, e.g. C:\x becomes "C:\\x". Backslashes are replaced before
        // quotes so the backslashes added for quotes are not doubled.
        if (value == null) {
            return "\"\"";
        }
        if (value instanceof Boolean bool) {
            return Boolean.toString(bool);
        }
        if (value instanceof Number number) {
            return number.toString();
        }
        String string = value.toString();
        string = string.replace("\\", "\\\\").replace("\"", "\\\"");
        return '"' + string + '"';
    }
}
