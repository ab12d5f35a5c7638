/*
 * Resolves the game and data directories early, from a system property or the working directory,
 * and reads a safe-mode flag from a properties file there; every failure falls back to a default
 * instead of throwing.
 */
package org.renrelio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class EarlyBootstrapSupport {
    private EarlyBootstrapSupport() {}

    /**
     * The property is used only when it names an existing directory; otherwise the absolute,
     * normalized working directory is returned.
     */
    static Path gameDir() {
        try {
            String raw = System.getProperty("renrelio.bootstrap.gameDir", "").trim();
            if (!raw.isEmpty()) {
                Path p = Path.of(raw).toAbsolutePath().normalize();
                if (Files.isDirectory(p)) return p;
            }
        } catch (Throwable ignored) {
        }
        return Path.of(".").toAbsolutePath().normalize();
    }

    /**
     * Returns null when the directory cannot be created, so callers must check.
     */
    static Path dataDir() {
        try {
            Path p = gameDir().resolve("config").resolve("renrelio");
            Files.createDirectories(p);
            return p;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing directory, file or key, or a load error, gives false; only "true" in any case
     * enables it.
     */
    static boolean safeMode() {
        Path dir = dataDir();
        if (dir == null) return false;
        Path file = dir.resolve("renrelio.properties");
        if (!Files.isRegularFile(file)) return false;
        try (var in = Files.newInputStream(file)) {
            var p = new Properties();
            p.load(in);
            return Boolean.parseBoolean(p.getProperty("safeMode", "false"));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
