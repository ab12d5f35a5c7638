package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Says which installation, mod set and runtime this launch is. It reads only the game directory,
 * the data directory and the JVM, so it can run first in bootstrapPaths, and it never throws: a
 * part that cannot be read becomes blank, empty or "unknown".
 */
final class RenreLioEnvironmentIdentity {
    private static final String SCHEMA = "renrelio-environment-v1";
    private static final String INSTALLATION_SCHEMA = "renrelio-installation-v1";

    record Snapshot(String installationId, String packExactId, String packFamilyId, String sessionId,
                    String runtimeSide, String minecraftVersion, String loaderId, String loaderVersion,
                    String hardwareJvmId, int modArtifactCount, String identity) {}

    private RenreLioEnvironmentIdentity() {}

    /**
     * The exact pack id hashes each mods/*.jar's name, size and mtime, so any changed jar changes
     * it. The family id hashes the jar names reduced to their letters, so "jei-1.20.1-15.2.jar"
     * and "jei-1.20.1-15.3.jar" are one family while adding or removing a mod is another. The
     * versions come from the launch arguments (--fml.mcVersion, --fml.forgeVersion) when present.
     */
    static Snapshot capture(Path gameDir, Path dataDir, String runtimeSide) {
        String side = runtimeSide == null ? "CLIENT" : runtimeSide;
        List<Path> jars = jars(gameDir);
        StringBuilder exact = new StringBuilder();
        TreeSet<String> family = new TreeSet<>();
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            exact.append(name).append('|').append(size(jar)).append('|').append(mtime(jar)).append('\n');
            family.add(name.toLowerCase(Locale.ROOT).replaceAll("\\.jar$", "").replaceAll("[^a-z]", ""));
        }
        String command = System.getProperty("sun.java.command", "");
        String minecraftVersion = argument(command, "--fml.mcVersion"), loaderVersion = argument(command, "--fml.forgeVersion");
        String hardware = "sha256:" + GeneratedLoadingArtifacts.sha256(SCHEMA + "|hwjvm|" + System.getProperty("java.vendor", "") + "|"
                + System.getProperty("java.version", "") + "|" + System.getProperty("os.name", "") + "|"
                + System.getProperty("os.arch", "") + "|cpu=" + Runtime.getRuntime().availableProcessors()
                + "|heap=" + Runtime.getRuntime().maxMemory());
        String packExact = "sha256:" + GeneratedLoadingArtifacts.sha256(SCHEMA + "|exact|" + exact);
        String packFamily = "sha256:" + GeneratedLoadingArtifacts.sha256(SCHEMA + "|family|" + String.join("\n", family));
        String installation = installationId(dataDir);
        // The session id is left out, so the identity is the same for every launch of one setup.
        String identity = "sha256:" + GeneratedLoadingArtifacts.sha256(String.join("|", SCHEMA, installation, packExact, packFamily, side,
                minecraftVersion, "forge", loaderVersion, hardware, Integer.toString(jars.size())));
        return new Snapshot(installation, packExact, packFamily, UUID.randomUUID().toString(), side,
                minecraftVersion, "forge", loaderVersion, hardware, jars.size(), identity);
    }

    /**
     * A random id kept under dataDir. It is blank when it can be neither read nor stored, since
     * an id that is not kept would change every launch.
     */
    private static String installationId(Path dataDir) {
        try {
            Path file = dataDir.resolve("installation-v1.tsv");
            List<String> lines = Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
            if (lines.size() > 1 && lines.get(0).equals("#" + INSTALLATION_SCHEMA) && !lines.get(1).isBlank()) return lines.get(1).trim();
            String id = UUID.randomUUID().toString();
            Files.createDirectories(dataDir);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, "#" + INSTALLATION_SCHEMA + "\n" + id + "\n", StandardCharsets.UTF_8);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            return id;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static List<Path> jars(Path gameDir) {
        ArrayList<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(gameDir.resolve("mods"), "*.jar")) {
            for (Path p : ds) if (Files.isRegularFile(p)) out.add(p);
        } catch (Throwable ignored) {
        }
        // Sorted by name so the ids do not depend on directory listing order.
        out.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        return out;
    }

    private static long size(Path p) { try { return Files.size(p); } catch (Throwable ignored) { return -1L; } }
    private static long mtime(Path p) { try { return Files.getLastModifiedTime(p).toMillis(); } catch (Throwable ignored) { return -1L; } }

    private static String argument(String command, String name) {
        String[] parts = command.trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals(name) && !parts[i + 1].isBlank()) return parts[i + 1];
        return "unknown";
    }
}
