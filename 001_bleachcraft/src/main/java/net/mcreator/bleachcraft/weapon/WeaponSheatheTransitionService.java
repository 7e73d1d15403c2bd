/*
 * Runs timed weapon draw and sheathe transitions for server players. start records a Transition
 * under the player's UUID, stops item use, guard and melee input, and sends the client a start
 * payload. Each post-tick checks the transition and cancels it if the player died, was removed,
 * boarded a SubmarineEntity, switched hotbar slot or no longer has the same weapon. Once the
 * duration has passed, it removes the entry, hands completion to WeaponDrawService and clears the
 * client state. Logout, dimension change, respawn, death and server stop discard entries, and the
 * interaction handlers block attacks, clicks and item use while a transition runs or while riding
 * a submarine.
 */
package net.mcreator.bleachcraft.weapon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.WeaponSheatheStatePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WeaponSheatheTransitionService {
	/**
	 * Holds at most one entry per player, because start returns false while an entry exists. An
	 * entry leaves through cancel, through completion in onPlayerTick, or through onServerStopped.
	 */
	private static final Map<UUID, Transition> ACTIVE = new ConcurrentHashMap<>();

	private WeaponSheatheTransitionService() {
	}

	/**
	 * Returns false with no side effects if the player is null, dead, spectating, riding a
	 * SubmarineEntity or already transitioning, if the source stack is null or empty, if no weapon
	 * family resolves, or if the timing gives a non-positive duration. The drawing flag picks draw
	 * over sheathe.
	 */
	public static boolean start(ServerPlayer player, boolean drawing, ItemStack source) {
		if (player == null || !player.isAlive() || player.isSpectator() || source == null || source.isEmpty() || player.getVehicle() instanceof SubmarineEntity || ACTIVE.containsKey(player.getUUID()))
			return false;
		String family = WeaponSheatheFamilyResolver.resolveFamily(player, source);
		if (family.isEmpty())
			return false;
		String locomotion = locomotion(player);
		int duration = durationTicks(family, locomotion, drawing);
		if (duration <= 0)
			return false;
		// The source is copied so later changes to the held stack cannot alter the comparison in
		// sameSource. The selected hotbar slot is saved so that switching slots cancels the
		// transition.
		Transition transition = new Transition(player.level().getGameTime(), duration, drawing, source.copy(), player.getInventory().getSelectedSlot());
		ACTIVE.put(player.getUUID(), transition);
		// These calls run only after the entry is stored, so isActive already reports true by this
		// point. They stop current use, guard and melee before the client is told the family,
		// locomotion and duration.
		player.stopUsingItem();
		WeaponGuardService.stopGuard(player);
		MeleeCombatService.handleInput(player, false);
		WeaponSheatheStatePayload.start(player, family, locomotion, drawing, duration);
		return true;
	}

	public static boolean isActive(Player player) {
		// The isClientSide check keeps a client-side player with the same UUID from matching a
		// server entry.
		return player != null && !player.level().isClientSide() && ACTIVE.containsKey(player.getUUID());
	}

	public static void cancel(ServerPlayer player) {
		// The clear payload goes out only when an entry was really removed, so repeat cancels,
		// such as death followed by respawn, send nothing more.
		if (player != null && ACTIVE.remove(player.getUUID()) != null)
			WeaponSheatheStatePayload.clear(player);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Transition transition = ACTIVE.get(player.getUUID());
		if (transition == null)
			return;
		if (!player.isAlive() || player.isRemoved() || player.getVehicle() instanceof SubmarineEntity || player.getInventory().getSelectedSlot() != transition.selectedSlot || !sameSource(player, transition)) {
			cancel(player);
			return;
		}
		// Completes on the first tick where game time reaches start plus duration. For example, a
		// start at 1000 with 12 ticks waits through ticks 1000 to 1011 and completes at 1012.
		if (player.level().getGameTime() < transition.startGameTime + transition.durationTicks)
			return;
		// The entry is removed before completeTransition runs, so isActive is already false during
		// completion.
		ACTIVE.remove(player.getUUID());
		WeaponDrawService.completeTransition(player, transition.drawing);
		WeaponSheatheStatePayload.clear(player);
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cancel(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cancel(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cancel(player);
	}

	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cancel(player);
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		// Drops every entry at once and relies on clearAll instead of sending a payload to each
		// player.
		ACTIVE.clear();
		WeaponSheatheStatePayload.clearAll();
	}

	public static void onAttackEntity(AttackEntityEvent event) {
		// Submarine riders are blocked even without a transition, and each interaction handler
		// below repeats this same check.
		if (event.getEntity().getVehicle() instanceof SubmarineEntity || isActive(event.getEntity()))
			event.setCanceled(true);
	}

	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity().getVehicle() instanceof SubmarineEntity || isActive(event.getEntity()))
			event.setCanceled(true);
	}

	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity().getVehicle() instanceof SubmarineEntity || isActive(event.getEntity()))
			event.setCanceled(true);
	}

	public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity().getVehicle() instanceof SubmarineEntity || isActive(event.getEntity()))
			event.setCanceled(true);
	}

	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (event.getEntity().getVehicle() instanceof SubmarineEntity || isActive(event.getEntity()))
			event.setCanceled(true);
	}

	public static void onUseItem(LivingEntityUseItemEvent.Start event) {
		// The use-item event can fire for any living entity, so only players are considered.
		if (event.getEntity() instanceof Player player && (player.getVehicle() instanceof SubmarineEntity || isActive(player)))
			event.setCanceled(true);
	}

	private static boolean sameSource(ServerPlayer player, Transition transition) {
		// A draw compares against the stored weapon slot and a sheathe against the drawn weapon.
		// If that is empty, the main-hand stack counts only if the whitelist calls it a weapon,
		// otherwise EMPTY is used. EMPTY never matches the source, which start ensured is
		// non-empty.
		ItemStack current = transition.drawing ? BleachInventoryStorage.loadOrCreate(player).getWeaponSlot() : WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		if (current.isEmpty()) {
			ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
			current = BleachInventoryWhitelist.isWeapon(held) ? held : ItemStack.EMPTY;
		}
		return ItemStack.isSameItemSameComponents(current, transition.source);
	}

	static String locomotion(Player player) {
		if (player.isSprinting())
			return "run";
		// Sprinting takes priority. Otherwise, horizontal speed squared above 0.0009 (over 0.03
		// blocks per tick) counts as walking. For example, a delta of (0.02, 0, 0.02) gives
		// 0.0008, which is idle.
		return player.getDeltaMovement().horizontalDistanceSqr() > 0.0009 ? "walk" : "idle";
	}

	static int durationTicks(String family, String locomotion, boolean drawing) {
		return WeaponSheatheTiming.durationTicks(family, locomotion, drawing);
	}

	private record Transition(long startGameTime, int durationTicks, boolean drawing, ItemStack source, int selectedSlot) {
	}
}
