// Stand-in for the host (com.geckolib.cache): the members the mods call; not the real library.
package com.geckolib.cache;

import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The baked models and animations. The stand-in host has no resource reload: a file is read from the class path
 * (assets/NAMESPACE/geckolib/models/PATH.geo.json, .../animations/PATH.animation.json) when first asked for.
 */
public final class GeckoLibResources {
    private static final BakedModelCache MODELS = new BakedModelCache(new LoadingMap<>("models/", ".geo.json",
            (id, json) -> new GeckoLibGsonLoader().bakeGeckoLibModelFile(id, json)));
    private static final BakedAnimationCache ANIMATIONS = new BakedAnimationCache(new LoadingMap<>("animations/", ".animation.json",
            (id, json) -> new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(id, json, MathParser.createWithDeduplication())));

    private GeckoLibResources() {
    }

    public static BakedModelCache getBakedModels() {
        return MODELS;
    }

    public static BakedAnimationCache getBakedAnimations() {
        return ANIMATIONS;
    }

    private static final class LoadingMap<V> extends ConcurrentHashMap<Identifier, V> {
        private final String folder;
        private final String suffix;
        private final java.util.function.BiFunction<Identifier, JsonObject, V> baker;

        LoadingMap(String folder, String suffix, java.util.function.BiFunction<Identifier, JsonObject, V> baker) {
            this.folder = folder;
            this.suffix = suffix;
            this.baker = baker;
        }

        /**
         * Only get reads files from the class path, so containsKey, size and iteration see just
         * the files already asked for, whereas the real cache holds every file once resources
         * load.
         */
        @Override
        public V get(Object key) {
            V value = super.get(key);
            if (value == null && key instanceof Identifier id) {
                String path = "/assets/" + id.getNamespace() + "/geckolib/" + this.folder + id.getPath() + this.suffix;
                try (InputStream in = GeckoLibResources.class.getResourceAsStream(path)) {
                    if (in != null) {
                        value = this.baker.apply(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                        put(id, value);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return value;
        }
    }
}
