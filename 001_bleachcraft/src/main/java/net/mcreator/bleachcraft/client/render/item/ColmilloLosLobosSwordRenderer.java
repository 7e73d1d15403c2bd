/*
 * Renders the sword item through the shared reiatsu spirit-weapon renderer using its GeckoLib
 * model.
 */
package net.mcreator.bleachcraft.client.render.item;

import net.mcreator.bleachcraft.item.ColmilloLosLobosSwordItem;

public final class ColmilloLosLobosSwordRenderer extends SpiritWeaponReiatsuRenderer<ColmilloLosLobosSwordItem> {
    public ColmilloLosLobosSwordRenderer() { super(new ColmilloLosLobosSwordModel()); }
}
