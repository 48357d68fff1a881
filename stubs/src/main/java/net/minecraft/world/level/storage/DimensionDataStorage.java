// Stand-in for the host's DimensionDataStorage, written for this project.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name; the server writes each dirty entry to data/<name>.dat when it saves. */
public final class DimensionDataStorage {
    private final Map<String, SavedData> entries = new LinkedHashMap<>();

    public void set(String name, SavedData data) { entries.put(name, data); }

    public Map<String, SavedData> entries() { return entries; }
}
