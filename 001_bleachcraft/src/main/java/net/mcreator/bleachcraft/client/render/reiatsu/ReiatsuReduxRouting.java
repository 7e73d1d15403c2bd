package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** Routes known reiatsu material descriptors onto the two Redux pipeline families. Descriptors it
 *  does not know pass their {@code geometry} through untouched. Routing stays off until
 *  {@link #enable()} is called after the pipelines are registered. */
public final class ReiatsuReduxRouting {
    /** Value written into the marked descriptors so they differ from the unmarked originals. */
    private static final int EXPLODE_MARKER = 0xE0464C;

    /**
     * These marked copies exist only for equality checks in variantFor; they differ from the
     * originals solely by the marker field.
     */
    public static final ReiatsuShaderDescriptor EXPLODE_VFX = marked(ReiatsuShaderDescriptor.vollstandigVfx());
    public static final ReiatsuShaderDescriptor EXPLODE_PILLAR = marked(ReiatsuShaderDescriptor.vollstandig());
    public static final ReiatsuShaderDescriptor EXPLODE_BOMB = marked(ReiatsuShaderDescriptor.defaultSpiritBow());

    /**
     * Volatile, so enable() on the registration thread is seen by render threads without locking.
     */
    private static volatile boolean enabled;

    private ReiatsuReduxRouting() {
    }

    /** Opens routing. Called from {@link ReiatsuReduxPipelines#register}. */
    static void enable() {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    /** Whether routing onto the Redux pipelines is open. */
    public static boolean enabled() {
        return enabled;
    }

    /** The Redux variant a descriptor renders through: the marked Explode descriptors use
     *  Bambietta, the known unmarked descriptors use the default variant, anything else
     *  gets {@code null}. */
    public static ReiatsuReduxMaterial.Variant variantFor(ReiatsuShaderDescriptor d) {
        // The marked checks must come first. A marked descriptor never equals an unmarked one, but
        // the order keeps the Bambietta mapping explicit.
        if (d.equals(EXPLODE_VFX) || d.equals(EXPLODE_PILLAR) || d.equals(EXPLODE_BOMB)) {
            return ReiatsuReduxMaterial.Variant.BAMBIETTA;
        }
        if (d.equals(ReiatsuShaderDescriptor.defaultSpiritBow()) || d.equals(ReiatsuShaderDescriptor.vollstandigVfx())
                || d.equals(ReiatsuShaderDescriptor.vollstandig())
                || d.equals(ReiatsuShaderDescriptor.spiritProjectile())
                || d.equals(ReiatsuShaderDescriptor.lichtRegenBurst())) {
            return ReiatsuReduxMaterial.Variant.DEFAULT;
        }
        // Callers must treat null as "not routable"; route() passes such geometry through.
        return null;
    }

    /** Wraps {@code geometry} in the matching Redux material. Passes it through unchanged when
     *  routing is off, when it is already a custom material, or when the descriptor has no
     *  variant. */
    static SubmitNodeCollector.CustomGeometryRenderer route(PoseStack.Pose pose, Identifier texture,
            ReiatsuMaterialState material, ReiatsuRenderContext context,
            SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // Wrapping an existing custom material again would nest materials, so those pass through
        // untouched even with routing open.
        if (!enabled || geometry instanceof ReiatsuCustomMaterial) {
            return geometry;
        }
        ReiatsuReduxMaterial.Variant variant = variantFor(material.descriptor());
        if (variant == null) {
            return geometry;
        }
        return ReiatsuReduxMaterial.wrap(variant, pose, geometry, texture, material, context);
    }

    /**
     * Copies every field but the thirteenth constructor argument, which is replaced by the marker;
     * a change to the record's field order must be mirrored here.
     */
    private static ReiatsuShaderDescriptor marked(ReiatsuShaderDescriptor d) {
        return new ReiatsuShaderDescriptor(
                d.colorSource(), d.surfaceMode(), d.materialEnabled(), d.outlineEnabled(), d.bloomEnabled(),
                d.materialIntensity(), d.outlineIntensity(), d.bloomIntensity(), d.outlineWidth(), d.outlineMode(),
                d.alphaCutoff(), d.depthPolicy(), EXPLODE_MARKER, d.consumerRole());
    }
}
