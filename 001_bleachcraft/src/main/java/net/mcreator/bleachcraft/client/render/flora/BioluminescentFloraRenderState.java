/*
 * Carries per-frame flora data from the renderer's capture step to the model and glow layer: the
 * texture variant, the geometry variant, the distant-model flag, and GeckoLib data keyed by ticket
 * identity.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public final class BioluminescentFloraRenderState extends BlockEntityRenderState implements GeoRenderState {
	String variant = "cyan_starbloom";
	/**
	 * Copies variant's default, so both fields hold "cyan_starbloom" until a capture overwrites
	 * them.
	 */
	String modelVariant = variant;
	boolean distant;
	private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

	@Override
	public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
		data.put(ticket, value);
	}

	public boolean hasGeckolibData(DataTicket<?> ticket) {
		return data.containsKey(ticket);
	}

	public Map<DataTicket<?>, Object> getDataMap() {
		return data;
	}
}
