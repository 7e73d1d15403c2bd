// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Writes saved values into a compound tag; a value its codec cannot encode is reported and left out. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput(ProblemReporter reporter) {
        this.reporter = reporter;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        // The registries are ignored, so codecs encode with plain NbtOps, unlike the game, which
        // builds registry-aware ops from them.
        return new TagValueOutput(reporter);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> result = codec.encodeStart(NbtOps.INSTANCE, value);
        result.errorMessage().ifPresent(message -> reporter.report(() -> "Failed to encode " + key + ": " + message));
        result.result().ifPresent(encoded -> tag.put(key, encoded));
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
