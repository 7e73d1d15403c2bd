package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The sheer cloth zones of wearables, rendered in a separate translucent
 * layer so the body beneath reads through them.
 *
 * <p>Each registered asset lists its sheer parts in {@link #SHEER}: a bone
 * name covers every cube in it, a {@code "name#index"} entry names a single
 * cube by its position in the bone's cube list.
 */
final class WearableSheerParts {

    /** Submission order of the sheer layer. */
    static final int ORDER = 29;

    /** Which cubes a render pass is for. */
    enum Pass {
        /** The unsplit renderer: every cube, no filtering. */
        ALL,
        /** The opaque layer: every cube NOT sheer. */
        SOLID,
        /** The translucent layer: every cube that IS sheer. */
        SHEER
    }

    /** Asset id -> sheer bone names and {@code "bone#index"} cube paths. */
    private static final Map<String, Set<String>> SHEER = Map.of(
        "orihime_halloween_costume_2", Set.of("bipedHead#0", "bipedHead#1",
            "hair_back", "bipedLeftLeg", "bipedRightLeg"),

        "yoruichi_halloween_outfit", Set.of("bipedLeftLeg", "bipedRightLeg"),

        "soi_fon_halloween_outfit", Set.of("bipedRightLeg#0", "bipedLeftLeg#2"));

    /** A predicate accepting every cube - "sheer all over". */
    private static final Predicate<GeoCube> ALL_CUBES = cube -> true;

    private WearableSheerParts() {
    }

    /**
     * A null id counts as unregistered; the check must come first because a map built by Map.of
     * throws on a null key lookup.
     */
    static boolean has(String assetId) {
        return assetId != null && SHEER.containsKey(assetId);
    }

    /** The sheer entries registered for an asset, or an empty set. */
    static Set<String> spec(String assetId) {
        // Null and unknown ids both give an empty set, so callers never null-check the result.
        return assetId == null ? Set.of() : SHEER.getOrDefault(assetId, Set.of());
    }

    /**
     * Whether {@code cube} (the {@code indexInList}-th cube of {@code bone}) is
     * on the sheer layer for this asset: either the whole bone or that exact
     * cube is listed.
     */
    static boolean isSheer(String assetId, String bone, int indexInList) {
        Set<String> sheer = spec(assetId);
        // A whole-bone entry wins over cube entries. For example, "bipedHead#1" matches only the
        // cube at index 1 of bipedHead, while "hair_back" matches every cube of hair_back.
        return sheer.contains(bone) || sheer.contains(bone + "#" + indexInList);
    }

    /** Whether any entry names this bone whole or one of its cubes. */
    private static boolean boneHasSheer(String assetId, String bone) {
        // The '#' in the prefix keeps bone "hair" from matching an entry such as "hair_back#0".
        String prefix = bone + "#";
        for (String token : spec(assetId)) {
            if (token.equals(bone) || token.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The per-cube skip filter for one pass, or {@code null} to emit everything.
     */
    static Predicate<GeoCube> skip(String assetId, GeoBone bone, Pass pass) {
        if (pass == Pass.ALL) {
            return null;
        }
        if (bone instanceof CuboidGeoBone cuboid) {
            // Computed once per bone so bones with no entries never pay for the per-cube index
            // lookup.
            boolean perCube = boneHasSheer(assetId, bone.name());
            if (!perCube) {
                // Nothing in this bone is sheer: it belongs wholly to the solid layer.
                return pass == Pass.SHEER ? ALL_CUBES : null;
            }
            // The solid pass skips the sheer cubes, the sheer pass skips the rest.
            boolean skipSheer = pass == Pass.SOLID;
            // The solid pass (skipSheer true) drops cubes that are sheer, and the sheer pass drops
            // cubes that are not. indexOf runs once per tested cube, so the cost grows with the
            // square of the bone's cube count.
            return cube -> isSheer(assetId, bone.name(), indexOf(cuboid, cube)) == skipSheer;
        }
        // Bones that are not cuboid always belong to the solid layer.
        return pass == Pass.SHEER ? ALL_CUBES : null;
    }

    /**
     * Two skip predicates as one; a cube is skipped if either skips it.
     */
    static Predicate<GeoCube> either(Predicate<GeoCube> first, Predicate<GeoCube> second) {
        // Null means "skip nothing", so combining with null returns the other filter unchanged,
        // and two nulls stay null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.or(second);
    }

    /**
     * Matches by identity, not equals. A cube not in the list gives -1, which matches no entry of
     * the form "bone#index" with a non-negative index.
     */
    private static int indexOf(CuboidGeoBone bone, GeoCube cube) {
        int index = 0;
        for (GeoCube candidate : bone.cubes) {
            if (candidate == cube) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Emit every cube of the bone that the predicate does not skip. Returns
     * whether ANY was emitted.
     */
    static boolean renderCubes(GeoBone bone, PoseStack poseStack, VertexConsumer consumer, int packedLight,
                               int packedOverlay, int colour, Predicate<GeoCube> skip) {
        // A non-cuboid bone, or one whose frame snapshot is hidden, emits nothing and reports
        // false.
        if (!(bone instanceof CuboidGeoBone cuboid)
                || (cuboid.frameSnapshot != null && cuboid.frameSnapshot.isHidden())) {
            return false;
        }
        boolean any = false;
        for (GeoCube cube : cuboid.cubes) {
            if (skip == null || !skip.test(cube)) {
                poseStack.pushPose();
                cube.render(poseStack, consumer, packedLight, packedOverlay, colour);
                poseStack.popPose();
                any = true;
            }
        }
        return any;
    }

    /**
     * The translucent render type of the sheer layer.
     */
    static RenderType layer(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }
}
