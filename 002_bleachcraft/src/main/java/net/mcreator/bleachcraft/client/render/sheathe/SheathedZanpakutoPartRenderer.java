/*
 * submit looks up the sheath's root bone and passes each selected part to submitPart: guard and
 * handle always, the blade only while it is shown. submitPart finds the part bone through a
 * synchronised lookup cached in PARTS, resolves the part's material and queues a custom geometry
 * draw. That draw later reapplies the ancestors' sheath pose and renders the part's whole subtree
 * with renderBranch. Misses are cached as well as hits, and clearCache empties both this cache and
 * the sling cache.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoPartKind;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws an embedded zanpakuto inside its sheath. The sheath model carries the
 * weapon's parts under its {@code zanpakuto_template} bone; the parts the
 * weapon's visual selects (guard, handle and, while revealed, the blade) are
 * drawn from there, each with its own resolved material, posed like the sheath.
 */
public final class SheathedZanpakutoPartRenderer {
    private static final String TEMPLATE_PREFIX = "zanpakuto_template";

    /**
     * Per template root, the part bones by canonical root name. Bones are keyed by identity, so a
     * resource reload, which bakes new bones, must clear it.
     */
    private static final Map<GeoBone, Map<String, Optional<GeoBone>>> PARTS = new IdentityHashMap<>();

    private SheathedZanpakutoPartRenderer() {
    }

    static void submit(
            ZanpakutoVisualState visual,
            BakedGeoModel sheathModel,
            String sheathRoot,
            SheathePoseSnapshot pose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            int order,
            int entityId
    ) {
        if (visual == null || sheathModel == null) {
            return;
        }
        // A sheath model without this root draws nothing.
        GeoBone root = sheathModel.getBone(sheathRoot).orElse(null);
        if (root == null) {
            return;
        }
        submitPart(visual, ZanpakutoPartKind.GUARD, visual.guardRoot(), root, pose, poseStack,
                renderTasks, packedLight, order);
        submitPart(visual, ZanpakutoPartKind.HANDLE, visual.handleRoot(), root, pose, poseStack,
                renderTasks, packedLight, order);
        // The blade shows only once the draw has revealed it, and never when the visual hides it.
        if (!visual.hiddenBlade() && pose.bladeReveal() > 0D) {
            submitPart(visual, ZanpakutoPartKind.BLADE, visual.bladeRoot(), root, pose, poseStack,
                    renderTasks, packedLight, order);
        }
    }

    private static void submitPart(
            ZanpakutoVisualState visual,
            ZanpakutoPartKind kind,
            String selectedRoot,
            GeoBone sheathRoot,
            SheathePoseSnapshot pose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            int order
    ) {
        GeoBone part = templatePart(sheathRoot, kind, selectedRoot);
        // A missing part and a material the resolver cannot supply both end the draw silently.
        ZanpakutoMaterialResolver.Material material = part == null ? null
                : ZanpakutoMaterialResolver.resolve(visual, kind, selectedRoot);
        if (material == null) {
            return;
        }
        // The chain is built once at submit time and captured by the callback.
        List<GeoBone> chain = ancestorChain(part);
        renderTasks.order(order).submitCustomGeometry(poseStack, RenderTypes.entityCutout(material.texture()),
                (entry, buffer) -> {
                    poseStack.pushPose();
                    try {
                        // The callback runs later with the collector's pose entry, which is copied
                        // onto a pushed level so that the popPose in the finally restores the
                        // stack.
                        poseStack.last().set(entry);
                        // The ancestors carry the sheath's pose down to the part.
                        for (int i = 0; i < chain.size() - 1; i++) {
                            // Stopping before the last element leaves the part itself to
                            // renderBranch, which prepares it.
                            pose.prepare(chain.get(i), poseStack);
                        }
                        renderBranch(part, pose, poseStack, buffer, packedLight, material.argbColor());
                    } finally {
                        poseStack.popPose();
                    }
                });
    }

    private static void renderBranch(GeoBone bone, SheathePoseSnapshot pose, PoseStack poseStack,
            VertexConsumer buffer, int packedLight, int color) {
        // Each bone's transform is pushed, so it reaches its own cubes and children but not its
        // siblings.
        poseStack.pushPose();
        try {
            pose.prepare(bone, poseStack);
            // Bones without cubes still pass their transform down to their children.
            if (bone instanceof CuboidGeoBone cuboid) {
                for (GeoCube cube : cuboid.cubes) {
                    poseStack.pushPose();
                    try {
                        cube.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, color);
                    } finally {
                        poseStack.popPose();
                    }
                }
            }
            for (GeoBone child : bone.children()) {
                renderBranch(child, pose, poseStack, buffer, packedLight, color);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /** The bones from the model's top level down to {@code bone}, both included. */
    static List<GeoBone> ancestorChain(GeoBone bone) {
        List<GeoBone> chain = new ArrayList<>();
        // For top, sheath, template and guard, the walk collects guard first, and the reverse
        // yields [top, sheath, template, guard].
        for (GeoBone at = bone; at != null; at = at.parent()) {
            chain.add(at);
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * The first part of this kind under the sheath root's weapon template, depth first in child
     * order, or null when the sheath holds none.
     */
    static GeoBone findTemplatePart(GeoBone sheathRoot, ZanpakutoPartKind kind) {
        return templatePart(sheathRoot, kind, null);
    }

    /** The template part named by {@code selectedRoot}, else the first part of its kind. */
    private static GeoBone templatePart(GeoBone sheathRoot, ZanpakutoPartKind kind, String selectedRoot) {
        if (sheathRoot == null || kind == null) {
            return null;
        }
        // No selection gives the key kind|"" and so the first part of that kind.
        String wanted = selectedRoot == null ? "" : ZanpakutoPartKind.canonicalRoot(selectedRoot);
        synchronized (PARTS) {
            // The whole search runs under the lock, since an IdentityHashMap is not safe for
            // concurrent use.
            Map<String, Optional<GeoBone>> parts = PARTS.computeIfAbsent(sheathRoot, bone -> new HashMap<>());
            return parts.computeIfAbsent(kind + "|" + wanted, key -> {
                GeoBone template = findTemplate(sheathRoot);
                GeoBone found = wanted.isEmpty() ? null : findPart(template, kind, wanted);
                // Falls back to the first part of the kind when the named bone is absent. An empty
                // Optional caches the miss, so a sheath without such a part is not searched again;
                // with no template at all, findPart(null) gives null.
                return Optional.ofNullable(found != null ? found : findPart(template, kind, null));
            }).orElse(null);
        }
    }

    private static GeoBone findTemplate(GeoBone bone) {
        // Matched after trimming and lower-casing, so " Zanpakuto_Template_L" counts; the bone
        // itself is checked before its children, depth first.
        if (bone.name() != null && bone.name().trim().toLowerCase(Locale.ROOT).startsWith(TEMPLATE_PREFIX)) {
            return bone;
        }
        for (GeoBone child : bone.children()) {
            GeoBone found = findTemplate(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A bone of this kind under the template; with a root name, only the bone of that name. */
    private static GeoBone findPart(GeoBone bone, ZanpakutoPartKind kind, String canonicalRoot) {
        if (bone == null) {
            return null;
        }
        String name = ZanpakutoPartKind.canonicalRoot(bone.name());
        // Without a name the bone's kind decides; with one, only an exact canonical match counts.
        // The template bone itself is tested too.
        if (canonicalRoot == null ? ZanpakutoPartKind.fromRoot(name) == kind : name.equals(canonicalRoot)) {
            return bone;
        }
        for (GeoBone child : bone.children()) {
            GeoBone found = findPart(child, kind, canonicalRoot);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Forgets every cached part lookup and sling, both keyed by baked bones. */
    static void clearCache() {
        synchronized (PARTS) {
            PARTS.clear();
        }
        // GiraldaSheathSling keeps its own cache, cleared here in the same step.
        GiraldaSheathSling.clearCache();
    }
}
