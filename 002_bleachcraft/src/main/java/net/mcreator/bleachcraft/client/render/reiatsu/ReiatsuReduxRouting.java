/*
 * Decides for each draw whether reiatsu geometry is replaced by a ReiatsuReduxMaterial, and which
 * variant it gets. Routing stays off until pipeline registration calls enable, and while it is off
 * route returns geometry untouched. Variant lookup compares the draw's descriptor through equals,
 * first with fixed marked descriptors, then with the stock ones.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/**
 * Routing predicate for the redux material.
 *
 * <p>Marked descriptors are copies of stock descriptors with a marker value in
 * place of the color; they map to specific variants. The unmarked stock
 * descriptors map to {@code DEFAULT}; anything else is not routed. First
 * matching case wins.</p>
 */
public final class ReiatsuReduxRouting {

    /**
     * Each variant has its own marker, shared by its bow, pillar and VFX descriptors; marked
     * places it in the descriptor in place of the colour.
     */
    private static final int EXPLODE_MARKER = 14698060;
    private static final int UNDERBELLY_MARKER = 16760627;
    private static final int ZOMBIE_MARKER = 1845859;
    private static final int DDBC_MARKER = 5936633;
    private static final int DDBC_MUNCHY_MARKER = 11523574;
    private static final int LANZA_MARKER = 2282394;

    public static final ReiatsuShaderDescriptor EXPLODE_VFX =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), EXPLODE_MARKER);
    public static final ReiatsuShaderDescriptor EXPLODE_PILLAR =
        marked(ReiatsuShaderDescriptor.vollstandig(), EXPLODE_MARKER);
    public static final ReiatsuShaderDescriptor EXPLODE_BOMB =
        marked(ReiatsuShaderDescriptor.defaultSpiritBow(), EXPLODE_MARKER);
    public static final ReiatsuShaderDescriptor UNDERBELLY_VFX =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), UNDERBELLY_MARKER);
    public static final ReiatsuShaderDescriptor UNDERBELLY_PILLAR =
        marked(ReiatsuShaderDescriptor.vollstandig(), UNDERBELLY_MARKER);
    public static final ReiatsuShaderDescriptor UNDERBELLY_BOW =
        marked(ReiatsuShaderDescriptor.defaultSpiritBow(), UNDERBELLY_MARKER);
    public static final ReiatsuShaderDescriptor ZOMBIE_VFX =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), ZOMBIE_MARKER);
    public static final ReiatsuShaderDescriptor ZOMBIE_PILLAR =
        marked(ReiatsuShaderDescriptor.vollstandig(), ZOMBIE_MARKER);
    public static final ReiatsuShaderDescriptor ZOMBIE_BOW =
        marked(ReiatsuShaderDescriptor.defaultSpiritBow(), ZOMBIE_MARKER);
    /**
     * The DDBC variants and LANZA are matched only on the VFX base descriptor.
     */
    public static final ReiatsuShaderDescriptor DDBC_CREATURE =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), DDBC_MARKER);
    public static final ReiatsuShaderDescriptor DDBC_MUNCHY =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), DDBC_MUNCHY_MARKER);
    public static final ReiatsuShaderDescriptor LANZA =
        marked(ReiatsuShaderDescriptor.vollstandigVfx(), LANZA_MARKER);

    /**
     * Volatile so a flag set during registration is seen by whichever thread calls route.
     */
    private static volatile boolean enabled = false;

    private ReiatsuReduxRouting() {
    }

    /** Called by {@link ReiatsuReduxPipelines#register} once the pipelines exist. */
    static void enable() {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static ReiatsuReduxMaterial.Variant variantFor(ReiatsuShaderDescriptor descriptor) {
        // Marked checks run before the stock check and the first match wins; stock descriptors map
        // to DEFAULT, and anything else yields null, which route treats as leaving the geometry
        // unwrapped.
        if (descriptor.equals(EXPLODE_VFX) || descriptor.equals(EXPLODE_PILLAR)
            || descriptor.equals(EXPLODE_BOMB)) {
            return ReiatsuReduxMaterial.Variant.BAMBIETTA;
        }
        if (descriptor.equals(UNDERBELLY_VFX) || descriptor.equals(UNDERBELLY_PILLAR)
            || descriptor.equals(UNDERBELLY_BOW)) {
            return ReiatsuReduxMaterial.Variant.UNDERBELLY;
        }
        if (descriptor.equals(ZOMBIE_VFX) || descriptor.equals(ZOMBIE_PILLAR)
            || descriptor.equals(ZOMBIE_BOW)) {
            return ReiatsuReduxMaterial.Variant.ZOMBIE;
        }
        if (descriptor.equals(DDBC_CREATURE)) {
            return ReiatsuReduxMaterial.Variant.DDBC;
        }
        if (descriptor.equals(DDBC_MUNCHY)) {
            return ReiatsuReduxMaterial.Variant.DDBC_MUNCHY;
        }
        if (descriptor.equals(LANZA)) {
            return ReiatsuReduxMaterial.Variant.LANZA;
        }
        if (descriptor.equals(ReiatsuShaderDescriptor.defaultSpiritBow())
            || descriptor.equals(ReiatsuShaderDescriptor.vollstandigVfx())
            || descriptor.equals(ReiatsuShaderDescriptor.vollstandig())
            || descriptor.equals(ReiatsuShaderDescriptor.spiritProjectile())
            || descriptor.equals(ReiatsuShaderDescriptor.lichtRegenBurst())) {
            return ReiatsuReduxMaterial.Variant.DEFAULT;
        }
        return null;
    }

    static SubmitNodeCollector.CustomGeometryRenderer route(
        PoseStack.Pose pose, Identifier texture, ReiatsuMaterialState material,
        ReiatsuRenderContext context,
        SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // Geometry that is already a custom material is returned as is, so a wrapped material is
        // never wrapped twice.
        if (!enabled || geometry instanceof ReiatsuCustomMaterial) {
            return geometry;
        }
        ReiatsuReduxMaterial.Variant variant = variantFor(material.descriptor());
        if (variant == null) {
            return geometry;
        }
        // Wraps with the clock read now, so the material's time is fixed at routing.
        return ReiatsuReduxMaterial.wrap(variant, pose, geometry, texture, material, context);
    }

    /**
     * Copies every accessor of base into a new descriptor, putting markerColor in the thirteenth
     * constructor argument and keeping every other field.
     */
    private static ReiatsuShaderDescriptor marked(ReiatsuShaderDescriptor base, int markerColor) {
        return new ReiatsuShaderDescriptor(
            base.colorSource(), base.surfaceMode(), base.materialEnabled(), base.outlineEnabled(),
            base.bloomEnabled(), base.materialIntensity(), base.outlineIntensity(),
            base.bloomIntensity(), base.outlineWidth(), base.outlineMode(), base.alphaCutoff(),
            base.depthPolicy(), markerColor, base.consumerRole()
        );
    }
}
