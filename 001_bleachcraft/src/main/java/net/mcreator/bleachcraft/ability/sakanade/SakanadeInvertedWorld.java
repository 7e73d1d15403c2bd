/*
 * Tracks a timed inverted-world state on living entities by storing game-time deadlines in their
 * persistent NBT, plus a one-shot primed inversion that a player arms and later spends on a
 * target. apply writes the main deadline and optional visual, mist and damage-reducer deadlines,
 * messages player targets over the network and pushes the remaining time to the status service.
 * onEntityTick expires each deadline, emits periodic mist and resyncs the status every 20 ticks.
 * Priming stores a tick count and an expiry that consumePrimedInversion checks before calling
 * apply, while the event handlers scale outgoing damage, clear state on death and reverse chat
 * text.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.status.AbilityStackStatusService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class SakanadeInvertedWorld {
	/**
	 * When this boolean is true on a player, onChat leaves their messages unreversed.
	 */
	public static final String NBT_CHAT_DISABLED = "bc_sakanade_reverse_chat_disabled";
	/**
	 * Master deadline: the other deadline keys only matter while it lies in the future, because
	 * onEntityTick removes all of them once it passes.
	 */
	private static final String NBT_UNTIL = "bc_sakanade_iw_until";
	private static final String NBT_VISUAL_UNTIL = "bc_sakanade_iw_visual_until";
	private static final String NBT_MIST_UNTIL = "bc_sakanade_iw_mist_until";
	private static final String NBT_REDUCER_UNTIL = "bc_sakanade_iw_reducer_until";
	private static final String NBT_PRIMED = "bc_sakanade_primed_iw";
	private static final String NBT_PRIME_TICKS = "bc_sakanade_primed_iw_ticks";
	private static final String NBT_PRIME_UNTIL = "bc_sakanade_primed_iw_until";
	/**
	 * Cooldown deadline for tryPrimeNextInversion; clearPrimedInversion does not remove it, so it
	 * survives consuming or discarding the prime.
	 */
	private static final String NBT_PRIME_CD_UNTIL = "bc_sakanade_shikai_prime_cd_until";
	private static final String DISTORTION_SOUND_ID = "bleachcraft:sakanadedistortion";
	private static final float DEFAULT_PINK_STRENGTH = 0.0f;
	private static final int DEFAULT_PRIMED_LIFETIME_TICKS = 200;

	private SakanadeInvertedWorld() {
	}

	/**
	 * Reducer applications default to hidden and mistless: apply(a, t, 40, true) sets the reducer
	 * deadline but writes no visual or mist deadline.
	 */
	public static void apply(LivingEntity attacker, LivingEntity target, int ticks, boolean outgoingDamageReducer) {
		apply(attacker, target, ticks, outgoingDamageReducer, !outgoingDamageReducer, !outgoingDamageReducer);
	}

	public static void apply(LivingEntity attacker, LivingEntity target, int ticks, boolean outgoingDamageReducer, boolean visible, boolean spawnMist) {
		apply(attacker, target, ticks, outgoingDamageReducer, visible, spawnMist, DEFAULT_PINK_STRENGTH);
	}

	public static void apply(LivingEntity attacker, LivingEntity target, int ticks, boolean outgoingDamageReducer, boolean visible, boolean spawnMist, float pinkness) {
		if (target == null || target.level().isClientSide() || !(target.level() instanceof ServerLevel level)) {
			return;
		}
		if (ticks <= 0) {
			return;
		}

		// Deadlines are only extended, never shortened: at game time 1000 with ticks 40, until is
		// 1040, and if the tag already holds 1100 it stays 1100, though the client packet still
		// carries 40 ticks.
		long until = level.getGameTime() + ticks;
		CompoundTag tag = target.getPersistentData();
		// A missing key reads as 0, so the first application always writes.
		boolean update = until >= tag.getLongOr(NBT_UNTIL, 0L);
		if (update) {
			tag.putLong(NBT_UNTIL, until);
		}
		// Each sub-deadline is compared on its own, so a short visible apply after a long hidden
		// one leaves the visual ending before the master deadline.
		if (visible && until >= tag.getLongOr(NBT_VISUAL_UNTIL, 0L)) {
			tag.putLong(NBT_VISUAL_UNTIL, until);
		}
		if (spawnMist && until >= tag.getLongOr(NBT_MIST_UNTIL, 0L)) {
			tag.putLong(NBT_MIST_UNTIL, until);
		}
		if (outgoingDamageReducer && until >= tag.getLongOr(NBT_REDUCER_UNTIL, 0L)) {
			tag.putLong(NBT_REDUCER_UNTIL, until);
		}
		// Only players receive the client-side inversion and distortion sound.
		if (target instanceof ServerPlayer targetPlayer) {
			BleachNetwork.sendSakanadeInvertTo(targetPlayer, ticks, pinkness);
			BleachNetwork.sendSakanadeClientSoundTo(targetPlayer, DISTORTION_SOUND_ID, 1.0F, 1.0F);
		}
		// sync reports remaining time from the stored deadline, not from the ticks argument.
		sync(target);
		if (spawnMist) {
			spawnMist(target, 18);
		}
	}

	public static boolean isActive(LivingEntity target) {
		if (target == null || !(target.level() instanceof ServerLevel level)) {
			return false;
		}
		long until = target.getPersistentData().getLongOr(NBT_UNTIL, 0L);
		// Strict comparison: at the exact deadline tick the state already counts as inactive.
		return until > level.getGameTime();
	}

	public static int remainingTicks(LivingEntity target) {
		if (target == null || !(target.level() instanceof ServerLevel level)) {
			return 0;
		}
		long remaining = target.getPersistentData().getLongOr(NBT_UNTIL, 0L) - level.getGameTime();
		// Clamping makes a missing key or a past deadline yield 0 and keeps a very distant
		// deadline from overflowing the int cast.
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
	}

	/**
	 * Primed-inversion keys are left untouched; only the active state and its status display are
	 * cleared.
	 */
	public static void clear(LivingEntity target) {
		if (target == null || target.level().isClientSide()) {
			return;
		}
		CompoundTag tag = target.getPersistentData();
		tag.remove(NBT_UNTIL);
		tag.remove(NBT_VISUAL_UNTIL);
		tag.remove(NBT_MIST_UNTIL);
		tag.remove(NBT_REDUCER_UNTIL);
		syncClear(target);
	}

	public static void primeNextInversion(LivingEntity player, int ticks) {
		primeNextInversion(player, ticks, DEFAULT_PRIMED_LIFETIME_TICKS);
	}

	/**
	 * Lifetime is floored at 1; off a server level no expiry is written, and onEntityTick later
	 * fills in the 200-tick default.
	 */
	private static void primeNextInversion(LivingEntity player, int ticks, int lifetimeTicks) {
		if (player == null) {
			return;
		}
		CompoundTag tag = player.getPersistentData();
		tag.putBoolean(NBT_PRIMED, true);
		tag.putInt(NBT_PRIME_TICKS, Math.max(1, ticks));
		if (player.level() instanceof ServerLevel level) {
			tag.putLong(NBT_PRIME_UNTIL, level.getGameTime() + Math.max(1, lifetimeTicks));
		}
		// These visuals only run on a server level; elsewhere both return immediately.
		spawnActivationMistBurst(player);
		spawnBladeMist(player, 50);
	}

	public static void clearPrimedInversion(LivingEntity player) {
		if (player == null) {
			return;
		}
		CompoundTag tag = player.getPersistentData();
		tag.remove(NBT_PRIMED);
		tag.remove(NBT_PRIME_TICKS);
		tag.remove(NBT_PRIME_UNTIL);
	}

	public static boolean tryPrimeNextInversion(LivingEntity player, int ticks, int cooldownTicks) {
		if (player == null) {
			return false;
		}
		// Off a server level priming skips the cooldown check entirely and reports success.
		if (!(player.level() instanceof ServerLevel level)) {
			primeNextInversion(player, ticks);
			return true;
		}
		CompoundTag tag = player.getPersistentData();
		long now = level.getGameTime();
		if (tag.getLongOr(NBT_PRIME_CD_UNTIL, 0L) > now) {
			return false;
		}
		// The cooldown also becomes the prime's lifetime: cooldownTicks 100 at time 5000 sets both
		// deadlines to 5100, so an unused prime expires just as a new one becomes allowed.
		int cooldown = Math.max(1, cooldownTicks);
		tag.putLong(NBT_PRIME_CD_UNTIL, now + cooldown);
		primeNextInversion(player, ticks, cooldown);
		return true;
	}

	public static boolean consumePrimedInversion(LivingEntity player, LivingEntity target) {
		return consumePrimedInversion(player, target, true, true);
	}

	public static boolean consumePrimedInversion(LivingEntity player, LivingEntity target, boolean visible, boolean spawnMist) {
		// Targeting oneself is rejected without spending the prime.
		if (player == null || target == null || target == player) {
			return false;
		}
		CompoundTag tag = player.getPersistentData();
		if (!tag.getBooleanOr(NBT_PRIMED, false)) {
			return false;
		}
		// An expired prime, or one whose owner no longer holds a released blade, is discarded and
		// reports false.
		if (!isPrimedStillValid(player, tag)) {
			clearPrimedInversion(player);
			return false;
		}
		// The tick count is read before clearing, and clearing happens before apply so the prime
		// can only be spent once.
		int ticks = Math.max(1, tag.getIntOr(NBT_PRIME_TICKS, 0));
		clearPrimedInversion(player);
		// Primed inversions never set the damage reducer; visibility and mist follow the caller.
		apply(player, target, ticks, false, visible, spawnMist);
		return true;
	}

	private static boolean isPrimedStillValid(LivingEntity player, CompoundTag tag) {
		if (!isSakanadeReleased(player)) {
			return false;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return true;
		}
		long primeUntil = tag.getLongOr(NBT_PRIME_UNTIL, 0L);
		// A stored expiry of 0 or less is treated as no expiry at all.
		return primeUntil <= 0L || primeUntil > level.getGameTime();
	}

	/**
	 * Three checks in order: the holding check for server players, the element derived from the
	 * main-hand stack, then the item id matching the shikai or bankai item in the bleachcraft
	 * namespace.
	 */
	public static boolean isSakanadeReleased(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		if (entity instanceof ServerPlayer player && SakanadeUtils.isHoldingSakanade(player)) {
			return true;
		}
		ItemStack stack = entity.getMainHandItem();
		if (stack.isEmpty()) {
			return false;
		}
		String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
		if ("sakanade".equals(SakanadeUtils.normalize(derived))) {
			return true;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null || !"bleachcraft".equals(id.getNamespace())) {
			return false;
		}
		String path = id.getPath();
		return "shikai_sakanade".equals(path) || "bankai_sakanade".equals(path);
	}

	public static void spawnBladeMist(LivingEntity player, int duration) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		// One burst per 10 ticks: duration 50 schedules delays 0, 10, 20, 30 and 40, five bursts
		// in all.
		for (int i = 0; i < duration; i += 10) {
			KendoScheduler.runLater(level, i, () -> {
				// Checked when each task runs, so dying or lowering the blade stops the remaining
				// bursts.
				if (!player.isAlive() || !isSakanadeReleased(player)) {
					return;
				}
				Level currentLevel = player.level();
				if (!(currentLevel instanceof ServerLevel serverLevel)) {
					return;
				}

				Vec3 look = player.getLookAngle();
				// Placed 0.55 blocks along the horizontal look direction and slightly below eye
				// height.
				double x = player.getX() + look.x * 0.55;
				double y = player.getEyeY() - 0.35;
				double z = player.getZ() + look.z * 0.55;

				serverLevel.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST,
						x, y, z, 8, 0.16, 0.10, 0.16, 0.012);
				serverLevel.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST,
						x, y, z, 5, 0.25, 0.12, 0.25, 0.006);
				SakanadeEffekseerVfx.emitMistBurst(player, new Vec3(x, y, z), 0.2F);
			});
		}
	}

	public static void spawnActivationMistBurst(LivingEntity player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		// Five rings at delays 0, 6, 12, 18 and 24 ticks.
		for (int i = 0; i <= 24; i += 6) {
			final int delay = i;
			KendoScheduler.runLater(level, i, () -> {
				if (!player.isAlive()) {
					return;
				}
				Level currentLevel = player.level();
				if (!(currentLevel instanceof ServerLevel serverLevel)) {
					return;
				}

				// Progress runs 0 to 1 and widens the ring from 0.75 to 5.5 blocks: delay 12 gives
				// progress 0.5 and radius 3.125; adding progress to the angle twists each ring
				// slightly.
				double progress = delay / 24.0D;
				Vec3 center = player.position().add(0.0D, 0.45D, 0.0D);
				double radius = 0.75D + progress * 4.75D;
				int points = 22;
				for (int j = 0; j < points; j++) {
					double angle = (Math.PI * 2.0D * j / points) + progress;
					double x = center.x + Math.cos(angle) * radius;
					double z = center.z + Math.sin(angle) * radius;
					serverLevel.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST,
							x, center.y, z, 1, 0.10, 0.06, 0.10, 0.012);
				}
				SakanadeEffekseerVfx.emitSweetScentWave(player, center, radius, progress);
			});
		}
	}

	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity living)
				|| living.level().isClientSide()
				|| !(living.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag tag = living.getPersistentData();
		// Cheap exit for entities that carry no persistent data.
		if (tag.isEmpty()) {
			return;
		}
		if (tag.getBooleanOr(NBT_PRIMED, false)) {
			// A prime without an expiry gets the default lifetime counted from the first tick that
			// sees it.
			if (!tag.contains(NBT_PRIME_UNTIL)) {
				tag.putLong(NBT_PRIME_UNTIL, level.getGameTime() + DEFAULT_PRIMED_LIFETIME_TICKS);
			}
			if (!isPrimedStillValid(living, tag)) {
				clearPrimedInversion(living);
			}
		}
		long until = tag.getLongOr(NBT_UNTIL, 0L);
		if (until <= 0L) {
			return;
		}
		long now = level.getGameTime();
		// Expiry or death clears every deadline and the status display in one step.
		if (now >= until || !living.isAlive()) {
			clear(living);
			return;
		}
		if (tag.getLongOr(NBT_VISUAL_UNTIL, 0L) <= now) {
			tag.remove(NBT_VISUAL_UNTIL);
		}
		long mistUntil = tag.getLongOr(NBT_MIST_UNTIL, 0L);
		if (mistUntil <= now) {
			tag.remove(NBT_MIST_UNTIL);
		} else if ((now + living.getId()) % 20L == 0L) {
			spawnMist(living, 2);
		}
		long reducerUntil = tag.getLongOr(NBT_REDUCER_UNTIL, 0L);
		if (reducerUntil <= now) {
			tag.remove(NBT_REDUCER_UNTIL);
		}
		// The status is refreshed on the same staggered 20-tick beat so the remaining count and
		// indicator stay current.
		if ((now + living.getId()) % 20L == 0L) {
			sync(living);
		}
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		Entity attacker = source == null ? null : source.getEntity();
		if (!(attacker instanceof LivingEntity livingAttacker)
				|| !(livingAttacker.level() instanceof ServerLevel level)) {
			return;
		}
		long reducerUntil = livingAttacker.getPersistentData().getLongOr(NBT_REDUCER_UNTIL, 0L);
		// The reduction needs both the reducer deadline and the master deadline to still be in the
		// future.
		if (reducerUntil <= level.getGameTime() || !isActive(livingAttacker)) {
			return;
		}
		// The attacker's damage is cut by 12.5 percent: a hit of 8 becomes 7.
		event.setAmount(event.getAmount() * 0.875F);
	}

	public static void onDeath(LivingDeathEvent event) {
		// clear itself ignores null, so a missing event or entity is harmless.
		clear(event == null ? null : event.getEntity());
	}

	public static void onChat(ServerChatEvent event) {
		ServerPlayer player = event == null ? null : event.getPlayer();
		if (player == null || !isSakanadeReleased(player)) {
			return;
		}
		if (player.getPersistentData().getBooleanOr(NBT_CHAT_DISABLED, false)) {
			return;
		}
		String raw = event.getRawText();
		if (raw == null || raw.isEmpty()) {
			return;
		}
		// StringBuilder.reverse keeps surrogate pairs together, so "hello" becomes "olleh" without
		// splitting characters.
		String reversed = new StringBuilder(raw).reverse().toString();
		// Rebuilds the line with the vanilla chat format so only the message body appears
		// reversed.
		event.setMessage(Component.translatable("chat.type.text", player.getDisplayName(), Component.literal(reversed)));
	}

	private static void sync(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel level)) {
			return;
		}
		int remaining = remainingTicks(target);
		if (remaining <= 0) {
			syncClear(target);
			return;
		}
		long now = level.getGameTime();
		// The indicator shows only while the visual deadline is still in the future.
		boolean showIndicator = target.getPersistentData().getLongOr(NBT_VISUAL_UNTIL, 0L) > now;
		AbilityStackStatusService.setSakanadeInvertedWorld(target, remaining, showIndicator);
	}

	private static void syncClear(LivingEntity target) {
		AbilityStackStatusService.clearSakanadeInvertedWorld(target);
	}

	private static void spawnMist(LivingEntity target, int amount) {
		if (target == null || !(target.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
		// At least one pink and one faint particle: amount 18 gives 18 pink, 9 faint, spread 0.48
		// and extra portal particles; amount 2 gives 2 pink, 1 faint, spread 0.24 and no portal
		// particles.
		int pink = Math.max(1, amount);
		int faint = Math.max(1, amount / 2);
		double spread = amount > 4 ? 0.48 : 0.24;
		level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, center.x, center.y, center.z, pink, spread, 0.24, spread, 0.012);
		level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, center.x, center.y - 0.12, center.z, faint, spread * 1.25, 0.16, spread * 1.25, 0.006);
		SakanadeEffekseerVfx.emitMistBurst(target, center, amount > 4 ? 0.3F : 0.16F);
		if (amount > 4) {
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 5, 0.25, 0.25, 0.25, 0.025);
		}
	}
}
