package net.mcreator.bleachcraft.souls;

import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.story.maiden.MaidenTalk;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
 * Use-trigger layer for the Soul item ladder:
 *
 * <ul>
 *   <li>Virtual use — a Soul item stored as a virtual count in the Bleach inventory
 *       ({@link #useVirtual}).</li>
 *   <li>Held use — consumes one held item, or the whole held stack while Shift is held
 *       ({@link #useHeld}).</li>
 * </ul>
 *
 * <p>Each use rolls the tier's range per item and commits the sum through {@link Souls#add}.
 * Both entry points share one throttle.
 *
 * <p>Uses are blocked during tutorial scenes, cutscenes and Maiden talk.
 */
public final class SoulItems {
	/** Client-side animation clip key for the Soul Crush animation. */
	public static final String CLIP = "soul_crush";
	public static final int CLIP_TICKS = 18;
	/** Hand sentinel meaning the whole stack. */
	public static final String WHOLE_STACK = "all";

	private static final SoulCrushThrottle THROTTLE = new SoulCrushThrottle();

	private SoulItems() {
	}

	/** One use's outcome: how many items the batch consumed and the Souls it granted. */
	public record Crush(int count, long souls) {
		public static final Crush NONE = new Crush(0, 0L);
	}

	/**
	 * Pure batch math for one use: the batch size a held count allows (whole stack capped at
	 * {@link SoulItemTier#MAX_BATCH}) and the summed payout for that many independent rolls.
	 * {@code units} supplies {@code [0, 1)} draws.
	 */
	public static Crush plan(SoulItemTier tier, int held, boolean wholeStack, DoubleSupplier units) {
		int count = SoulItemTier.batch(held, wholeStack);
		// A null tier or an empty holding yields the shared NONE result with zero count and zero
		// Souls.
		if (tier == null || count <= 0) return Crush.NONE;
		return new Crush(count, tier.rollMany(count, units));
	}

	/**
	 * Null when {@code player} may use Soul items right now, otherwise the player-facing
	 * denial reason (empty string = block silently).
	 */
	@Nullable
	public static String blocked(ServerPlayer player) {
		// Dead, removed or spectating players are refused with an empty reason, so no message is
		// shown.
		if (player == null || player.isRemoved() || !player.isAlive() || player.isSpectator())
			return "";
		if (TutorialDirector.inScene(player) || MaidenTalk.talking(player)
				|| WeaponActionLockPolicy.inCutscene(player))
			return "Not now.";
		return null;
	}

	/**
	 * Server entry for a virtual Soul-item stack: plan the batch from {@code held}, roll and
	 * commit. Returns what was consumed and granted.
	 */
	public static Crush useVirtual(ServerPlayer player, SoulItemTier tier, int held, boolean wholeStack) {
		if (tier == null || held <= 0) return Crush.NONE;
		// The throttle is consulted only after the null and count checks, so invalid requests do
		// not use up a throttle slot.
		if (!allowed(player)) return Crush.NONE;
		Crush crush = plan(tier, held, wholeStack, random(player));
		grant(player, tier, crush);
		return crush;
	}

	/**
	 * Server entry for the held-item use path: consume from {@code hand} (whole stack on
	 * Shift-use, else one), roll, commit. Returns true when the use was honored.
	 */
	public static boolean useHeld(ServerPlayer player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Only SoulItem stacks are handled; anything else returns false without touching the
		// throttle.
		if (!(stack.getItem() instanceof SoulItem item) || stack.isEmpty()) return false;
		if (!allowed(player)) return false;
		Crush crush = plan(item.tier(), stack.getCount(), player.isShiftKeyDown(), random(player));
		if (crush.count() <= 0) return false;
		// Creative players keep their stack but still receive the Souls.
		if (!player.isCreative()) stack.shrink(crush.count()); // the used item is consumed
		// The cooldown is applied after shrinking; the item type stays the same even if the stack
		// is now empty.
		player.getCooldowns().addCooldown(stack, 12); // use cooldown
		grant(player, item.tier(), crush);
		return true;
	}

	/** The shared gate: cutscene/talk lock + throttle (any entry point). */
	private static boolean allowed(ServerPlayer player) {
		String why = blocked(player);
		if (why != null) {
			if (!why.isEmpty()) player.sendOverlayMessage(Component.literal(why));
			return false;
		}
		// Both virtual and held uses share this per-player throttle, keyed by UUID and game time.
		return THROTTLE.tryUse(player.getUUID(), player.level().getGameTime());
	}

	private static DoubleSupplier random(ServerPlayer player) {
		RandomSource random = player.getRandom();
		return random::nextDouble;
	}

	/** Commit the granted Souls + feedback (animation + burst). */
	private static void grant(ServerPlayer player, SoulItemTier tier, Crush crush) {
		// Zero-count outcomes grant nothing and send no animation or packets.
		if (crush.count() <= 0) return;
		Souls.add(player, crush.souls());
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP, CLIP_TICKS, false, 1.0F);
		// The payload carries the tier ordinal; SoulItemTier.byOrdinal maps it back on the
		// receiving side.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new SoulCrushPayload(player.getId(), tier.ordinal(), crush.count()), new CustomPacketPayload[0]);
	}

	/**
	 * Picked-up Soul item drops go into the Bleach inventory as virtual counts instead of the
	 * vanilla inventory. Pickup delay and the item's owner target are respected; whatever could
	 * not be stored stays on the ground.
	 */
	public static void onPickup(ItemEntityPickupEvent.Pre event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) return;
		if (player.isSpectator()) return;
		ItemEntity entity = event.getItemEntity();
		ItemStack stack = entity.getItem();
		if (!(stack.getItem() instanceof SoulItem item) || stack.isEmpty() || entity.isRemoved()) return;
		// Pickup is vetoed before the delay and owner checks, so vanilla never moves a Soul item
		// into the normal inventory, even when we return early below.
		event.setCanPickup(TriState.FALSE); // we handle it below; vanilla must not touch the stack
		if (entity.hasPickUpDelay()) return;
		// A drop targeted at a different player is left for its owner.
		if (entity.getTarget() != null && !entity.getTarget().equals(player.getUUID())) return;
		int count = stack.getCount();
		int added = BleachInventoryService.addVirtualItemCountSilent(player, item.tier().virtualKey(), count);
		if (added <= 0) return; // nothing stored: leave the drop on the ground
		// The take call plays the pickup animation for just the stored amount.
		player.take(entity, added);
		if (added >= count) {
			entity.discard();
		} else {
			// On a partial store only the remainder stays on the ground; the shrunk stack is set
			// back onto the entity.
			stack.shrink(added);
			entity.setItem(stack);
		}
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.ITEM_PICKUP,
				SoundSource.PLAYERS, 0.2F,
				(player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 1.4F + 2.0F);
	}

	/** Logout hygiene for the throttle's per-player state. */
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Without this the throttle would keep an entry for every player who ever logged in.
		THROTTLE.forget(event.getEntity().getUUID());
	}
}
