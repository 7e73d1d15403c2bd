/*
 * Renders the Bambietta spirit sword through the shared spirit-weapon reiatsu renderer with its
 * model.
 */
package net.mcreator.bleachcraft.client.render.item;

import net.mcreator.bleachcraft.item.SpiritSwordBambiettaItem;

public final class SpiritSwordBambiettaRenderer
		extends SpiritWeaponReiatsuRenderer<SpiritSwordBambiettaItem> {
	public SpiritSwordBambiettaRenderer() {
		super(new SpiritSwordBambiettaModel());
	}
}
