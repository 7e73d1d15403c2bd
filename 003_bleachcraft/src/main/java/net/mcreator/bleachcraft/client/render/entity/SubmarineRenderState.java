package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.vfx.SubmarineRotorBubbles;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Submarine entity render state. Besides the vanilla fields it carries the hull's
 * motion and steering values, pre-built spotlight and glass display states, preview
 * glow settings, rotor-bubble data and its own GeckoLib data ticket map.
 */
public final class SubmarineRenderState extends EntityRenderState implements GeoRenderState {

    /** Appearance variant to render. */
    SubmarineAppearance.Variant appearance = SubmarineAppearance.BASE;
    float yaw;
    float pitch;
    float bank;
    float forward;
    float side;
    float vertical;
    boolean lightsEnabled = true;
    /** Pre-built spotlight render states; empty when none are lit. */
    final List<GeoRenderState> spotlights = new ArrayList<>();
    /** Pre-built glass display render state, or null. */
    GeoRenderState glassDisplay;
    /** Bones that glow in the preview; empty by default. */
    public Set<String> previewGlowBones = Set.of();
    /** Preview glow intensity. */
    public float previewGlow;
    /** Level used for rotor bubbles. */
    ClientLevel rotorLevel;
    /** Per-frame rotor-bubble data. */
    SubmarineRotorBubbles.Frame rotorBubbles;

    /**
     * Keys are compared by identity, so a ticket is found only through the same DataTicket
     * instance that stored it.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    /**
     * Resets this state for a static preview: fixed yaw, zeroed motion, no optional
     * displays, no name tag, fire or shadow, and full brightness.
     */
    public void prepareForPreview() {
        yaw = 180.0F;
        // Clears every motion and steering value so the preview hull sits level and still.
        pitch = vertical = side = forward = bank = 0.0F;
        rotorLevel = null;
        rotorBubbles = null;
        spotlights.clear();
        glassDisplay = null;
        previewGlowBones = Set.of();
        previewGlow = 0.0F;
        // 0xF000F0 is the packed full block and sky light value, so the preview is lit the same
        // whatever the surroundings.
        lightCoords = 0xF000F0;
        nameTag = null;
        nameTagAttachment = null;
        displayFireAnimation = false;
        // Both the shadow pieces and the radius are cleared, so no shadow is drawn for the
        // preview.
        shadowPieces.clear();
        shadowRadius = 0.0F;
        // GeckoLib reads light from its own data map, so the full-bright value is stored there as
        // well as in lightCoords.
        addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
    }

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        // Adding a ticket again replaces the earlier value.
        this.data.put(ticket, data);
    }

    @Override
    public boolean hasGeckolibData(DataTicket<?> ticket) {
        return data.containsKey(ticket);
    }

    /**
     * The live map is returned, so changes by the caller show up in this state.
     */
    public Map<DataTicket<?>, Object> getDataMap() {
        return data;
    }
}
