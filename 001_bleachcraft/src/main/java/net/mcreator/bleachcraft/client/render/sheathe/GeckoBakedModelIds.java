/*
 * Normalizes model resource ids to GeckoLib baked-model cache keys. It strips at most one
 * directory prefix and the .geo.json suffix, and keeps the namespace.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import net.minecraft.resources.Identifier;

/**
 * Converts model asset ids into GeckoLib's baked-model cache ids, e.g.
 * {@code bleachcraft:geckolib/models/player_model.geo.json} becomes
 * {@code bleachcraft:player_model}.
 */
public final class GeckoBakedModelIds {
    private static final String AUTHORED_MODEL_PREFIX = "geo/";
    private static final String RUNTIME_MODEL_PREFIX = "geckolib/models/";
    private static final String MODEL_FILE_SUFFIX = ".geo.json";

    private GeckoBakedModelIds() {
    }

    public static Identifier cacheKey(Identifier modelResource) {
        if (modelResource == null) {
            return null;
        }
        String path = modelResource.getPath();
        // The runtime prefix is checked first and only one prefix is removed. So both
        // geckolib/models/x.geo.json and geo/x.geo.json become x.
        if (path.startsWith(RUNTIME_MODEL_PREFIX)) {
            path = path.substring(RUNTIME_MODEL_PREFIX.length());
        } else if (path.startsWith(AUTHORED_MODEL_PREFIX)) {
            path = path.substring(AUTHORED_MODEL_PREFIX.length());
        }
        if (path.endsWith(MODEL_FILE_SUFFIX)) {
            path = path.substring(0, path.length() - MODEL_FILE_SUFFIX.length());
        }
        // An id that is already in short form comes back as the same instance, without building a
        // new Identifier.
        if (path.equals(modelResource.getPath())) {
            return modelResource;
        }
        return Identifier.fromNamespaceAndPath(modelResource.getNamespace(), path);
    }
}
