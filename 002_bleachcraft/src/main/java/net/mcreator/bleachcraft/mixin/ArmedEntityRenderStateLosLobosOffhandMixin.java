package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.client.render.hozukimaru.HozukimaruReleaseProps;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fills a player's otherwise-empty off hand in the render state: a copy of a bankai item held in
 * the main hand, the Hozukimaru sheath while it is shown in hand, or the drawn Los Lobos twin
 * weapon when the same weapon is in the main hand.
 *
 * <p>Purely cosmetic: it only changes what the renderer draws, never the player's inventory.
 */
@Mixin(ArmedEntityRenderState.class)
public abstract class ArmedEntityRenderStateLosLobosOffhandMixin {

    @Inject(method = "extractArmedEntityRenderState", at = @At("TAIL"))
    private static void bleachcraft$losLobosOffhand(LivingEntity entity, ArmedEntityRenderState state,
            ItemModelResolver resolver, float partialTick, CallbackInfo ci) {
        // Only players are handled; other living entities keep vanilla's hands unchanged.
        if (!(entity instanceof Player player)) return;
        // A bankai item in the main hand is mirrored into the off hand.
        if (bleachcraft$ryumonGuandao(player, state, resolver, entity)) return;
        // While the release shows the sheath in hand, it goes into the off hand.
        if (bleachcraft$hozukiReleaseSheath(player, state, resolver, entity, partialTick)) return;

        // The twin is drawn only while the weapon slot is drawn on this client; a holstered weapon
        // adds nothing.
        if (!WeaponSlotClientState.isDrawn(player.getId())) return;
        ItemStack twin = WeaponSlotClientState.getOffhandWeapon(player.getId());
        // Only the two Los Lobos items are mirrored. Any other off-hand weapon is left to vanilla.
        if (twin.isEmpty()
                || (!twin.is(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get())
                && !twin.is(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get()))) return;

        // Put it in the free hand only if vanilla left that hand empty.
        HumanoidArm off = player.getMainArm().getOpposite();
        // A real off-hand item always wins over the cosmetic twin.
        if (!player.getItemHeldByArm(off).isEmpty()) return;
        // Only pair the copy with the same weapon held in the main hand.
        ItemStack main = player.getItemHeldByArm(player.getMainArm());
        // The gun pairs only with the gun and the sword only with the sword. A mismatched main
        // hand shows no twin.
        if (!main.is(twin.getItem())) return;

        // The off arm follows the main arm, so a left-handed player gets the twin in the right
        // hand.
        if (off == HumanoidArm.LEFT) {
            // The model state and the stack field are both set so they describe the same item.
            resolver.updateForLiving(state.leftHandItemState, twin, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
            // The render state gets its own copy, not the stack WeaponSlotClientState returned.
            state.leftHandItemStack = twin.copy();
        } else {
            resolver.updateForLiving(state.rightHandItemState, twin, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
            state.rightHandItemStack = twin.copy();
        }
    }

    /**
     * Returns true whenever the main hand holds a bankai item, even if nothing is drawn. This
     * means a bankai always stops the sheath and Los Lobos branches.
     */
    @Unique
    private static boolean bleachcraft$ryumonGuandao(Player player, ArmedEntityRenderState state,
            ItemModelResolver resolver, LivingEntity entity) {
        ItemStack main = player.getItemHeldByArm(player.getMainArm());
        if (!HozukimaruUtils.isBankai(main)) return false;
        HumanoidArm off = player.getMainArm().getOpposite();
        if (!player.getItemHeldByArm(off).isEmpty()) return true; // off hand in use: leave it
        // Copied once here, so the stack stored below is already separate from the held one.
        ItemStack twin = main.copy();
        if (off == HumanoidArm.LEFT) {
            resolver.updateForLiving(state.leftHandItemState, twin, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
            state.leftHandItemStack = twin;
        } else {
            resolver.updateForLiving(state.rightHandItemState, twin, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
            state.rightHandItemStack = twin;
        }
        return true;
    }

    /**
     * Draws the Hozukimaru sheath in the off hand while {@link HozukimaruReleaseProps#sheathInHand}
     * says it is shown, if that hand is otherwise empty. Returns {@code true} whenever the sheath is
     * shown, so the weapon branch is skipped.
     */
    @Unique
    private static boolean bleachcraft$hozukiReleaseSheath(Player player, ArmedEntityRenderState state,
            ItemModelResolver resolver, LivingEntity entity, float partialTick) {
        // Without a level the sheath is not shown and the Los Lobos branch still runs.
        if (player.level() == null) return false;
        // Game time plus the partial tick gives a smooth time between ticks. For example, tick
        // 1200 with partialTick 0.25 gives 1200.25.
        double t = (double) player.level().getGameTime() + partialTick;
        if (!HozukimaruReleaseProps.sheathInHand(player, t)) return false;
        HumanoidArm off = player.getMainArm().getOpposite();
        if (!player.getItemHeldByArm(off).isEmpty()) return true; // off hand in use: leave it
        // A new stack is built on each extraction. It is only drawn, never put in the inventory.
        ItemStack sheath = new ItemStack(BleachItems.SHIKAI_HOZUKIMARU.get());
        if (off == HumanoidArm.LEFT) {
            resolver.updateForLiving(state.leftHandItemState, sheath,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
            state.leftHandItemStack = sheath;
        } else {
            resolver.updateForLiving(state.rightHandItemState, sheath,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
            state.rightHandItemStack = sheath;
        }
        return true;
    }

}
