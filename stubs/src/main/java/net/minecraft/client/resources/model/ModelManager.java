// Stand-in for the host's ModelManager, written for this project.
package net.minecraft.client.resources.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads assets/<ns>/models/<path>.json for item models and registered standalone models; others are missing.
 * The host's own models (namespace minecraft) are always there.
 */
public class ModelManager {
    private final Set<ModelResourceLocation> additional = new HashSet<>();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public void registerAdditional(ModelResourceLocation location) { additional.add(location); }

    public BakedModel getModel(ModelResourceLocation location) {
        return models.computeIfAbsent(location, this::load);
    }

    private BakedModel load(ModelResourceLocation location) {
        if (location.variant().equals("standalone") && !additional.contains(location)) return new BakedModel(location, true, false);
        if (location.id().getNamespace().equals("minecraft")) return new BakedModel(location, false, false);
        String path = "/assets/" + location.file().getNamespace() + "/models/" + location.file().getPath() + ".json";
        try (InputStream stream = ModelManager.class.getResourceAsStream(path)) {
            if (stream == null) return new BakedModel(location, true, false);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only this file's own parent is checked; the real manager follows the whole parent
            // chain, so inheriting builtin/entity through another model counts as custom there,
            // not here.
            boolean custom = json.has("parent") && json.get("parent").getAsString().endsWith("builtin/entity");
            return new BakedModel(location, false, custom);
        } catch (IOException failure) {
            return new BakedModel(location, true, false);
        }
    }
}
