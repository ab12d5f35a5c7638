// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/** A jar's mods.toml, given as plain values: tables as maps, arrays as lists. */
public class ModFileInfo implements IModFileInfo {
    private final IModFile file;
    private final List<String> modIds;

    public ModFileInfo(IModFile file, Map<String, Object> tree) {
        this.file = file;
        List<String> ids = new ArrayList<>();
        if (tree.get("mods") instanceof List<?> mods) for (Object mod : mods) if (mod instanceof Map<?, ?> table && table.get("modId") instanceof String id) ids.add(id);
        modIds = List.copyOf(ids);
    }

    @Override public IModFile getFile() { return file; }
    @Override public List<String> getModIds() { return modIds; }
}
