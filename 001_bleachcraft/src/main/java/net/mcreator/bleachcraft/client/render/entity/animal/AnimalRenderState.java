/*
 * Per-frame render state for the mod's animals, holding the swim pitch set by the renderer and a
 * map of GeckoLib data keyed by ticket.
 */
package net.mcreator.bleachcraft.client.render.entity.animal;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class AnimalRenderState extends EntityRenderState implements GeoRenderState {
    float swimPitch;
    /**
     * IdentityHashMap compares tickets by reference, so reads must use the same ticket object that
     * was written, such as AnimalModel.VARIANT.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
        this.data.put(ticket, value);
    }

    @Override
    public boolean hasGeckolibData(DataTicket<?> ticket) {
        return this.data.containsKey(ticket);
    }

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return this.data;
    }
}
