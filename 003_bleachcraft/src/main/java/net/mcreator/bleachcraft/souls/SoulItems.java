package net.mcreator.bleachcraft.souls;

import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.story.maiden.MaidenTalk;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Soul item use and pickup: crushing soul items grants souls, and soul items picked up
 * from the ground go into the virtual soul counter instead of the inventory.
 */
public final class SoulItems {
    /** Animation id for the crush pose. */
    public static final String CLIP = "soul_crush";
    /** Length of the crush animation in ticks. */
    public static final int CLIP_TICKS = 18;

    /** Count sentinel meaning the whole stack. */
    public static final String WHOLE_STACK = "all";

    private static final SoulCrushThrottle THROTTLE = new SoulCrushThrottle();

    private SoulItems() {
    }

    /** One consumption: how many units were used, and what they were worth. */
    public record Crush(int count, long souls) {
        public static final Crush NONE = new Crush(0, 0);
    }

    /**
     * Pure planning step shared by every use path. Zero count or an absent tier yields
     * nothing at all.
     */
    public static Crush plan(SoulItemTier tier, int held, boolean wholeStack, DoubleSupplier units) {
        // batch decides how many units a plain or whole-stack use takes from what is held.
        int count = SoulItemTier.batch(held, wholeStack);
        if (tier == null || count <= 0)
            return Crush.NONE;
        return new Crush(count, tier.rollMany(count, units));
    }

    /**
     * Null means not blocked; an empty message blocks silently; a non-empty message is
     * shown to the player.
     */
    @Nullable
    public static String blocked(ServerPlayer player) {
        if (player == null || player.isRemoved() || !player.isAlive() || player.isSpectator())
            return "";
        if (TutorialDirector.inScene(player) || MaidenTalk.talking(player)
                || WeaponActionLockPolicy.inCutscene(player))
            return "Not now.";
        return null;
    }

    /** Use from a stored count: gates, plans from the player's random, grants. */
    public static Crush useVirtual(ServerPlayer player, SoulItemTier tier, int held, boolean wholeStack) {
        // held at zero or below is rejected before the throttle, so it uses up no throttle slot.
        if (tier == null || held <= 0 || !allowed(player))
            return Crush.NONE;
        Crush crush = plan(tier, held, wholeStack, random(player));
        grant(player, tier, crush);
        return crush;
    }

    /** Use of a held soul item; sneaking uses the whole stack. */
    public static boolean useHeld(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The throttle inside allowed is only reached after the item checks, so a wrong item does
        // not consume a use.
        if (!(stack.getItem() instanceof SoulItem item) || stack.isEmpty() || !allowed(player))
            return false;
        Crush crush = plan(item.tier(), stack.getCount(), player.isShiftKeyDown(), random(player));
        // Without this guard a zero-count plan would still start a cooldown.
        if (crush.count() <= 0)
            return false;
        // Creative players keep the stack but still get the souls.
        if (!player.isCreative())
            stack.shrink(crush.count());
        // Cooldown of 12 ticks on the item, separate from the per-player throttle.
        player.getCooldowns().addCooldown(stack, 12);
        grant(player, item.tier(), crush);
        return true;
    }

    private static boolean allowed(ServerPlayer player) {
        String blocked = blocked(player);
        if (blocked != null) {
            if (!blocked.isEmpty())
                player.sendOverlayMessage(Component.literal(blocked));
            return false;
        }
        // Called last, so a blocked player's attempt does not count against the throttle.
        return THROTTLE.tryUse(player.getUUID(), player.level().getGameTime());
    }

    private static DoubleSupplier random(ServerPlayer player) {
        RandomSource random = player.getRandom();
        return random::nextDouble;
    }

    /** Adds the souls, plays the crush animation to everyone watching, and sends the crush payload. */
    private static void grant(ServerPlayer player, SoulItemTier tier, Crush crush) {
        // Zero-count crushes grant nothing and send no animation or payload.
        if (crush.count() <= 0)
            return;
        // Souls are scaled by server config here, after the roll, so the payload carries the
        // unscaled count only.
        Souls.add(player, BleachServerConfig.scaleItemSouls(crush.souls()));
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP, CLIP_TICKS, false, 1.0F);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SoulCrushPayload(player.getId(), tier.ordinal(), crush.count()));
    }

    /**
     * Soul items on the ground never enter the inventory; picking one up adds it to the
     * virtual soul counter instead.
     */
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isSpectator())
            return;
        ItemEntity entity = event.getItemEntity();
        ItemStack stack = entity.getItem();
        if (!(stack.getItem() instanceof SoulItem item) || stack.isEmpty() || entity.isRemoved())
            return;
        // Keep vanilla from putting it into the real inventory.
        event.setCanPickup(TriState.FALSE);
        if (entity.hasPickUpDelay())
            return;
        if (entity.getTarget() != null && !entity.getTarget().equals(player.getUUID()))
            return; // meant for another player
        // Partial pickup: whatever the counter accepts is taken, the rest stays on the ground.
        int count = stack.getCount();
        int handled = BleachInventoryService.addVirtualItemCountSilent(player, item.tier().virtualKey(), count);
        if (handled <= 0)
            return; // counter full
        // Plays the pickup animation for the accepted amount only.
        player.take(entity, handled);
        if (handled >= count) {
            entity.discard();
        } else {
            stack.shrink(handled);
            // Reassigned so the shrunken stack is synced to clients.
            entity.setItem(stack);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, (player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 1.4F + 2.0F);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the throttle entry so it does not outlive the session.
        THROTTLE.forget(event.getEntity().getUUID());
    }
}
