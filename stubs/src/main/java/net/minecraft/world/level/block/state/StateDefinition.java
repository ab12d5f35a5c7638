// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.level.block.Block;

public class StateDefinition {
    private final ImmutableList<BlockState> states;

    /**
     * Properties here are plain names with value strings, not Minecraft's Property objects; each
     * combination of values becomes one state, with properties taken in name order.
     */
    public StateDefinition(Block owner, Map<String, List<String>> properties) {
        List<Map<String, String>> combinations = List.of(Map.of());
        for (Map.Entry<String, List<String>> property : new TreeMap<>(properties).entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> c : combinations) for (String value : property.getValue()) { Map<String, String> m = new TreeMap<>(c); m.put(property.getKey(), value); next.add(m); }
            combinations = next;
        }
        states = combinations.stream().map(values -> new BlockState(owner, values)).collect(ImmutableList.toImmutableList());
    }

    public ImmutableList<BlockState> m_61056_() { return states; }
}
