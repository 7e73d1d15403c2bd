/*
 * Per-frame render snapshot for BawaBawa. Its pose, orientation, animation, scale and debug fields
 * are package-private, so only code in this package can set or read them. It holds Geckolib
 * tickets in an identity-keyed map, the same way AcidwireRenderState does.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class BawaBawaRenderState extends EntityRenderState implements GeoRenderState {
    BawaPose.Pose pose;
    float poseYaw;
    float posePitch;
    float poseBank;
    String animationClip;
    double animationSeconds;
    /**
     * Defaults to 1.0 rather than Java's 0 for floats.
     */
    float arrivalScale = 1.0F;
    boolean buried;
    List<BawaBox> debugRegions = List.of();
    /**
     * Identity keys keep distinct ticket objects apart, and adding the same ticket twice keeps
     * only the later value.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) { data.put(ticket, value); }

    public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }

    /**
     * Returns the live map, not a copy.
     */
    public Map<DataTicket<?>, Object> getDataMap() { return data; }
}
