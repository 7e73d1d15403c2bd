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
 * Render state for {@link SubmarineRenderer}. Besides GeckoLib's data-ticket storage it
 * carries the submarine's orientation, steering, rotor bubble frame, spotlight states
 * and glass display state.
 */
public final class SubmarineRenderState extends EntityRenderState implements GeoRenderState {
    /**
     * Starts at the base variant until a capture replaces it from the armour and speed upgrade
     * tiers.
     */
    SubmarineAppearance.Variant appearance = SubmarineAppearance.BASE;
    float yaw, pitch, bank, forward, side, vertical;
    boolean lightsEnabled = true;
    /**
     * Refilled from scratch on every capture, so beams from an earlier frame never survive.
     */
    final List<GeoRenderState> spotlights = new ArrayList<>();
    GeoRenderState glassDisplay;
    public Set<String> previewGlowBones = Set.of();
    public float previewGlow;
    ClientLevel rotorLevel;
    SubmarineRotorBubbles.Frame rotorBubbles;
    /**
     * Keyed by ticket identity, so two tickets with equal contents still occupy separate entries.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    /** Reuses this object for a static preview: orientation, motion, lights, glow,
     *  name tag and shadow are cleared and full brightness is used. */
    public void prepareForPreview() {
        this.yaw = 180f;
        this.vertical = this.side = this.forward = this.bank = this.pitch = 0f;
        this.rotorLevel = null;
        this.rotorBubbles = null;
        this.spotlights.clear();
        this.glassDisplay = null;
        this.previewGlowBones = Set.of();
        this.previewGlow = 0f;
        // 15728880 is the packed full block and sky light, the same value that is also stored
        // under the light ticket below.
        this.lightCoords = 15728880;
        this.nameTag = null;
        this.nameTagAttachment = null;
        this.displayFireAnimation = false;
        this.shadowPieces.clear();
        this.shadowRadius = 0f;
        // Writes the light ticket too, so GeckoLib-side lookups see full brightness as well.
        this.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
    }

    @Override public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        this.data.put(ticket, data);
    }

    public boolean hasGeckolibData(DataTicket<?> ticket) {
        return this.data.containsKey(ticket);
    }

    public Map<DataTicket<?>, Object> getDataMap() {
        return this.data;
    }
}
