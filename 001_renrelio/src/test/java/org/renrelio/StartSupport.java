package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** For the start tests: a game directory, and ./start.sh run on it in a fresh JVM. */
final class StartSupport {
    private StartSupport() {}

    /** mods/ with a companion mod (a mods.toml) and a plain library (none), a selected resource pack, and a world with a region file under saves/. */
    static Path gameDir(Path dir) throws IOException {
        jar(dir.resolve("resourcepacks/pack.zip"), "pack.mcmeta", "{\"pack\":{\"pack_format\":15,\"description\":\"test\"}}");
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/pack.zip\"]\n");
        jar(dir.resolve("mods/companion.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"companion\"\n");
        jar(dir.resolve("mods/library.jar"), "library/readme.txt", "a plain library\n");
        Files.createDirectories(dir.resolve("saves/Test World/region"));
        Files.write(dir.resolve("saves/Test World/level.dat"), new byte[64]);
        Files.write(dir.resolve("saves/Test World/region/r.0.0.mca"), new byte[16384]);
        return dir;
    }

    private static void jar(Path jar, String entry, String text) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs ./start.sh side gameDir and checks that it ran to its end by itself; returns the console output. */
    static String start(String side, Path gameDir) throws Exception {
        Path log = Files.createTempFile("start-" + side, ".log");
        Process p = new ProcessBuilder(Path.of("..", "start.sh").toAbsolutePath().toString(), side, gameDir.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = p.waitFor(2, TimeUnit.MINUTES);
        if (!ended) p.destroyForcibly().waitFor();
        String out = Files.readString(log);
        assertTrue(ended && p.exitValue() == 0, side + " start did not end cleanly:\n" + out);
        return out;
    }

    /** "missing …" for each name that does not exist under dir; a name ending in "/*.bin" needs one such file. */
    static List<String> missing(Path dir, String... names) throws IOException {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            boolean found;
            if (n.endsWith("/*.bin")) try (Stream<Path> s = Files.isDirectory(dir.resolve(n.substring(0, n.length() - 6))) ? Files.list(dir.resolve(n.substring(0, n.length() - 6))) : Stream.empty()) { found = s.anyMatch(p -> p.toString().endsWith(".bin")); }
            else found = Files.exists(dir.resolve(n));
            if (!found) out.add("missing " + n);
        }
        return out;
    }
}
