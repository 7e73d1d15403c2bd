/*
 * Overrides Inventory.getSelectedItem from WeaponDrawStateManager's per-UUID drawn state. With no
 * drawn slot, battle mode reports an empty hand. With a drawn slot that is selected, the stored
 * weapon is reported. Every other case falls through to vanilla's real slot contents.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class PlayerInventoryMixin {
	@Inject(method = "getSelectedItem", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$overrideDrawnWeapon(CallbackInfoReturnable<ItemStack> cir) {
		Inventory inv = (Inventory) (Object) this;
		Player player = inv.player;
		// An inventory with no owning player keeps vanilla behaviour.
		if (player == null)
			return;
		// Drawn zanpakuto takes priority, but only for its slot; other slots and
		// empty hands are untouched.
		int drawnSlot = WeaponDrawStateManager.getDrawnSlot(player.getUUID());
		// A negative slot means nothing is drawn.
		if (drawnSlot < 0) {
			// Battle mode with the zanpakuto away: hands are empty.
			var vars = BleachcraftModVariables.get(player);
			if (vars != null && vars.BattleMode)
				cir.setReturnValue(ItemStack.EMPTY);
			return;
		}
		if (inv.getSelectedSlot() != drawnSlot)
			return;
		ItemStack weapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		// If the stored weapon is empty, the real contents of the selected slot are reported
		// instead.
		if (!weapon.isEmpty())
			cir.setReturnValue(weapon);
	}
}
