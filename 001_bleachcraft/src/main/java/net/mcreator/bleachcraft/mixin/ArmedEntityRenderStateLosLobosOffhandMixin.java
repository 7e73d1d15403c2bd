/*
 * After vanilla fills the armed render state, a player whose weapon the client state marks as
 * drawn gets the stored offhand weapon shown in the free arm. This happens only if that weapon is
 * one of the two Los Lobos items and the main hand holds the same item. The item model for the
 * chosen arm is resolved through the given resolver, and the state keeps a copy of the stack.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gemelo de Los Lobos: con el arma desenvainada, la mano secundaria vacía y
 * la misma arma en la principal, el brazo secundario muestra el arma gemela. */
@Mixin(ArmedEntityRenderState.class)
public abstract class ArmedEntityRenderStateLosLobosOffhandMixin {
	/**
	 * Runs at TAIL so it overwrites the offhand values vanilla has just written.
	 */
	@Inject(method = "extractArmedEntityRenderState", at = @At("TAIL"))
	private static void bleachcraft$losLobosOffhand(LivingEntity entity,
			ArmedEntityRenderState state, ItemModelResolver resolver,
			float partialTick, CallbackInfo ci) {
		if (!(entity instanceof Player player)
				|| !WeaponSlotClientState.isDrawn(player.getId()))
			return;
		ItemStack twin = WeaponSlotClientState.getOffhandWeapon(player.getId());
		if (twin.isEmpty() || (!twin.is((Item) BleachItems.RESURRECCION_LOS_LOBOS_GUN.get())
				&& !twin.is((Item) BleachItems.COLMILLO_LOS_LOBOS_SWORD.get())))
			return;
		// The offhand arm is the opposite of the main arm, so a left-handed player shows the twin
		// in the right arm.
		HumanoidArm off = player.getMainArm().getOpposite();
		if (!player.getItemHeldByArm(off).isEmpty())
			return; // la mano secundaria ya sostiene otra cosa
		ItemStack main = player.getItemHeldByArm(player.getMainArm());
		if (!main.is(twin.getItem()))
			return;
		if (off == HumanoidArm.LEFT) {
			resolver.updateForLiving(state.leftHandItemState, twin,
					ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
			// A copy is stored so the render state does not share the client state's stack.
			state.leftHandItemStack = twin.copy();
		} else {
			resolver.updateForLiving(state.rightHandItemState, twin,
					ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
			state.rightHandItemStack = twin.copy();
		}
	}
}
