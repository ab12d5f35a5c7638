// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.moddiscovery.BackgroundScanHandler;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileParser;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** The mod jars found in the mods directory, each with its metadata and scan. */
public final class ModList {
    private static volatile ModList instance = new ModList(List.of());
    private final List<IModFileInfo> modFiles;

    private ModList(List<IModFileInfo> modFiles) { this.modFiles = List.copyOf(modFiles); }

    public static ModList get() { return instance; }
    public List<IModFileInfo> getModFiles() { return modFiles; }
    public boolean isLoaded(String modId) { for (IModFileInfo f : modFiles) if (f.getModIds().contains(modId)) return true; return false; }

    /** Reads the mods.toml of each *.jar in modsDir, scans the jars that have one, and makes them the mod list. */
    public static void discover(Path modsDir) {
        List<IModFileInfo> found = new ArrayList<>();
        BackgroundScanHandler scanner = new BackgroundScanHandler();
        try (Stream<Path> files = Files.isDirectory(modsDir) ? Files.list(modsDir) : Stream.empty()) {
            for (Path jar : files.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
                ModFile file = new ModFile(jar);
                IModFileInfo info = ModFileParser.modsTomlParser(file);
                if (info == null) continue;
                file.setModFileInfo(info);
                found.add(info);
                scanner.submitForScanning(file);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        scanner.waitForScanToComplete();
        instance = new ModList(found);
    }
}
