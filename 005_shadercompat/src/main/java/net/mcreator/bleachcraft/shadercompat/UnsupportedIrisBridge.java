/*
 * A render-bridge provider that allows rendering only while the supplied check reports that no
 * shader pack is in use.
 */
package net.mcreator.bleachcraft.shadercompat;

import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;

final class UnsupportedIrisBridge implements ReiatsuRenderBridge.Provider {
	private final BooleanSupplier shaderPackInUse;

	UnsupportedIrisBridge(BooleanSupplier shaderPackInUse) {
		this.shaderPackInUse = shaderPackInUse;
	}

	@Override
	public boolean shouldRender() {
		return !shaderPackInUse.getAsBoolean();
	}
}
