// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** The snapshot of every bone of a model for one render pass, by bone name. */
public final class BoneSnapshots {
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    private BoneSnapshots() {
    }

    /** Base-pose snapshots of every bone of the model. */
    public static BoneSnapshots create(BakedGeoModel model) {
        BoneSnapshots snapshots = new BoneSnapshots();
        model.boneLookup().get().forEach((name, bone) -> snapshots.snapshots.put(name, BoneSnapshot.create(bone)));
        return snapshots;
    }

    public Optional<BoneSnapshot> get(String boneName) {
        return Optional.ofNullable(this.snapshots.get(boneName));
    }

    public BoneSnapshot get(GeoBone bone) {
        return this.snapshots.get(bone.name());
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
        BoneSnapshot snapshot = this.snapshots.get(boneName);
        if (snapshot != null) {
            consumer.accept(snapshot);
        }
    }

    public Map<String, BoneSnapshot> asMap() {
        return this.snapshots;
    }
}
