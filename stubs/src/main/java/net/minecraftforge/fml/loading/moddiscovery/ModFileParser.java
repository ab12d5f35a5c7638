// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModFileParser {
    private ModFileParser() {}

    /** The jar's META-INF/mods.toml as a ModFileInfo; null when the jar has none. */
    public static IModFileInfo modsTomlParser(IModFile file) {
        try (JarFile jar = new JarFile(file.getFilePath().toFile())) {
            JarEntry entry = jar.getJarEntry("META-INF/mods.toml");
            if (entry == null) return null;
            // Only the modId of each mods table is read, whereas Forge's ModFileInfo also checks
            // fields such as modLoader and license and rejects a file that lacks them.
            try (Reader in = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) { return new ModFileInfo(file, table(new TomlParser().parse(in))); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static Map<String, Object> table(UnmodifiableConfig config) {
        Map<String, Object> out = new LinkedHashMap<>();
        config.valueMap().forEach((k, v) -> out.put(k, value(v)));
        return out;
    }

    private static Object value(Object v) { return v instanceof UnmodifiableConfig c ? table(c) : v instanceof List<?> l ? l.stream().map(ModFileParser::value).toList() : v; }
}
