/*
 * Server-side kendo passives: a stat-based attack damage bonus and the timed Waza buff. Each
 * server tick keeps a transient ATTACK_DAMAGE modifier equal to gear-adjusted Zanjutsu power times
 * 0.06. Login and respawn strip the modifiers and restore attack speed from an old persistent
 * compound. activateWaza stores an end game time in persistent data; wazaActive compares against
 * it, and scheduled tasks capture it so that endWaza or a later activation invalidates them. While
 * Waza is active, wazaHit sends cues and moves reiryoku from the target to the caster through
 * steal, drainOnly and taken.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.KendoWazaPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class KendoPassives {
	/**
	 * Buff length in ticks: 600 ticks is 30 seconds at 20 ticks per second.
	 */
	public static final int WAZA_TICKS = 600;
	public static final float WAZA_DAMAGE = 2.0F;
	/**
	 * Reiryoku stolen per Waza hit.
	 */
	public static final double WAZA_STEAL = 4.0D;

	private static final String NBT_WAZA_UNTIL = "bc_kendo_waza_until";
	/**
	 * Attack damage per point of Zanjutsu power: 50 power gives a bonus of 3.0.
	 */
	private static final double DAMAGE_PER_ZANJUTSU = 0.06D;
	private static final String EMPOWERED_WAZA = "empowered_waza";

	public static final Identifier ZANJUTSU_DAMAGE_ID = Identifier.fromNamespaceAndPath("bleachcraft", "kendo_zanjutsu_attack_damage");
	/**
	 * This modifier id is only ever removed in this class, never added.
	 */
	private static final Identifier REMOVED_SPEED_DAMAGE_ID = Identifier.fromNamespaceAndPath("bleachcraft", "kendo_speed_attack_damage");
	/**
	 * Persistent compound that is only read to restore attack speed and is then deleted.
	 */
	private static final String OLD_KENDO_STATE = "bleachcraft_kendo";

	static final String CLIP_ACTIVATE = "kendo_waza_activate";

	private KendoPassives() {
	}

	/**
	 * Transient modifiers are not saved, so the bonus is recomputed and reapplied on every tick.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		clearRemovedPassiveState(player);
		applyAttackDamageBonus(player, BleachcraftModVariables.get(player));
	}

	/**
	 * Clears the modifiers; the next tick adds the bonus back at its current value.
	 */
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearRemovedPassiveState(player);
			clearDamageModifiers(player);
		}
	}

	public static void onRespawn(PlayerEvent.Clone event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearRemovedPassiveState(player);
			clearDamageModifiers(player);
		}
	}

	private static void applyAttackDamageBonus(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attackDamage == null)
			return;
		double bonus = KendoPassives.getZanjutsuDamageBonus(player, variables);
		AttributeModifier existing = attackDamage.getModifier(KendoPassives.ZANJUTSU_DAMAGE_ID);
		if (bonus <= 0.0D) {
			if (existing != null)
				attackDamage.removeModifier(KendoPassives.ZANJUTSU_DAMAGE_ID);
			return;
		}
		// Rewrites the modifier only when the amount changed, avoiding an attribute update every
		// tick.
		if (existing == null || existing.amount() != bonus)
			attackDamage.addOrUpdateTransientModifier(new AttributeModifier(KendoPassives.ZANJUTSU_DAMAGE_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
	}

	private static void clearDamageModifiers(ServerPlayer player) {
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attackDamage != null) {
			attackDamage.removeModifier(KendoPassives.ZANJUTSU_DAMAGE_ID);
			attackDamage.removeModifier(KendoPassives.REMOVED_SPEED_DAMAGE_ID);
		}
	}

	private static void clearRemovedPassiveState(ServerPlayer player) {
		if (!player.getPersistentData().contains(KendoPassives.OLD_KENDO_STATE))
			return;
		CompoundTag state = player.getPersistentData().getCompoundOrEmpty(KendoPassives.OLD_KENDO_STATE);
		// Only a compound whose mode is present and not "NONE" triggers the restore and removal
		// below.
		boolean hadEquipment = state.contains("mode") && !"NONE".equals(state.getStringOr("mode", "NONE"));
		if (hadEquipment) {
			AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
			if (attackSpeed != null && state.contains("base_as")) {
				double base = state.getDoubleOr("base_as", 0.0D);
				// Restores a positive stored base value only when it differs from the current base
				// by more than 1e-6.
				if (base > 0.0D && Math.abs(attackSpeed.getBaseValue() - base) > 1.0E-6)
					attackSpeed.setBaseValue(base);
			}
			player.getPersistentData().remove(KendoPassives.OLD_KENDO_STATE);
		}
	}

	/**
	 * Uses the capped output of the raw Zanjutsu stat; a non-finite or non-positive value gives 0.
	 */
	public static double getZanjutsuDamageBonus(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null || !Double.isFinite(variables.Zanjutsu) || variables.Zanjutsu <= 0.0D)
			return 0.0D;
		return StatCaps.output(StatCaps.Capped.ZANJUTSU, variables.Zanjutsu) * KendoPassives.DAMAGE_PER_ZANJUTSU;
	}

	/**
	 * Uses gear-adjusted power from GearStatBonusService instead of the raw stat. This overload
	 * drives the per-tick modifier.
	 */
	public static double getZanjutsuDamageBonus(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 0.0D;
		double zanjutsu = GearStatBonusService.getZanjutsuPower(player, variables);
		if (!Double.isFinite(zanjutsu) || zanjutsu <= 0.0D)
			return 0.0D;
		return zanjutsu * KendoPassives.DAMAGE_PER_ZANJUTSU;
	}

	public static boolean hasEmpoweredWaza(BleachcraftModVariables.PlayerVariables variables) {
		return KendoPassives.hasUnlocked(variables == null ? null : variables.KendoUnlocked, KendoPassives.EMPOWERED_WAZA);
	}

	/**
	 * The comparison is strict and a missing key reads as Long.MIN_VALUE. Activating at time 1000
	 * stores 1600, so Waza is active through 1599.
	 */
	public static boolean wazaActive(LivingEntity entity) {
		return entity != null && entity.level().getGameTime() < KendoPassives.wazaUntil(entity);
	}

	static long wazaUntil(LivingEntity entity) {
		return entity.getPersistentData().getLong(KendoPassives.NBT_WAZA_UNTIL).orElse(Long.MIN_VALUE);
	}

	public static float wazaDamage(LivingEntity attacker) {
		return KendoPassives.wazaActive(attacker) ? KendoPassives.WAZA_DAMAGE : 0.0F;
	}

	/**
	 * Refuses while Waza is already active, so a second activation can't extend it. Abilities lock
	 * for 13 ticks, and horizontal motion is held for the 18-tick clip.
	 */
	public static boolean activateWaza(LivingEntity player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || KendoPassives.wazaActive(player))
			return false;
		long until = level.getGameTime() + KendoPassives.WAZA_TICKS;
		player.getPersistentData().putLong(KendoPassives.NBT_WAZA_UNTIL, until);
		int clip = 18;
		CombatControlService.lockAbilities(player, 13);
		holdStill(player);
		KendoCaster.playClip(player, KendoPassives.CLIP_ACTIVATE, clip);
		KendoCaster.face(player, player.getYRot(), clip);
		cue(player, KendoWazaPayload.of(player.getId(), 0, player.position(),
				player.getLookAngle(), KendoPassives.WAZA_TICKS, -1));
		playSound(player, BleachSounds.KENDO_WAZA_ACTIVATE, player.position());
		for (int tick = 1; tick < clip; tick++) {
			KendoScheduler.runLater(level, tick, () -> {
				// Comparing the stored end time stops the hold if the buff ended or was restarted
				// in the meantime.
				if (player.isAlive() && !player.isRemoved() && wazaUntil(player) == until)
					holdStill(player);
			});
		}
		KendoScheduler.runLater(level, KendoPassives.WAZA_TICKS, () -> {
			if (player.isAlive() && !player.isRemoved() && wazaUntil(player) == until)
				KendoPassives.endWaza(player, true);
		});
		return true;
	}

	/**
	 * Gives a player who newly sees an active caster a phase-4 cue with the remaining ticks,
	 * capped at WAZA_TICKS. If the stored end is 1600 and the time is 1450, the cue carries 150.
	 */
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer observer))
			return;
		if (!(event.getTarget() instanceof LivingEntity caster) || !KendoPassives.wazaActive(caster))
			return;
		long left = KendoPassives.wazaUntil(caster) - caster.level().getGameTime();
		if (left <= 0)
			return;
		PacketDistributor.sendToPlayer(observer, KendoWazaPayload.of(caster.getId(), 4,
				caster.position(), caster.getLookAngle(), (int) Math.min(left, KendoPassives.WAZA_TICKS), -1));
	}

	/**
	 * Keeps vertical motion so jumping and falling continue. Below a horizontal speed of 0.001
	 * (1e-6 squared) it does nothing, so the entity isn't marked every tick.
	 */
	private static void holdStill(LivingEntity player) {
		Vec3 motion = player.getDeltaMovement();
		if (motion.x * motion.x + motion.z * motion.z <= 1.0E-6)
			return;
		player.setDeltaMovement(0.0D, motion.y, 0.0D);
		player.hurtMarked = true;
	}

	/**
	 * Does nothing if the key is absent, so ending twice is harmless. The end cue is always sent,
	 * but the sound plays only when the buff ran out.
	 */
	public static void endWaza(LivingEntity player, boolean ranOut) {
		if (player == null || !player.getPersistentData().contains(KendoPassives.NBT_WAZA_UNTIL))
			return;
		player.getPersistentData().remove(KendoPassives.NBT_WAZA_UNTIL);
		cue(player, KendoWazaPayload.of(player.getId(), 3, player.position(),
				player.getLookAngle(), 0, -1));
		if (ranOut)
			playSound(player, BleachSounds.KENDO_WAZA_END, player.position());
	}

	/**
	 * The hit cue and sound fire even when nothing is drained. The drain cue points from target
	 * back to caster and fires only if more than 1e-9 was taken. Returns the amount taken.
	 */
	public static double wazaHit(LivingEntity player, LivingEntity target, Vec3 contact) {
		if (player == null || target == null || target == player || !KendoPassives.wazaActive(player))
			return 0.0D;
		Vec3 toward = target.position().subtract(player.position());
		KendoPassives.cue(player, KendoWazaPayload.of(player.getId(), 1, contact, toward, 0,
				target.getId()));
		KendoPassives.playSound(player, BleachSounds.KENDO_WAZA_HIT, contact);
		double taken = KendoPassives.steal(player, target, KendoPassives.WAZA_STEAL);
		if (taken > 1.0E-9) {
			KendoPassives.cue(player, KendoWazaPayload.of(player.getId(), 2, contact,
					toward.scale(-1.0D), 0, target.getId()));
			KendoPassives.playSound(player, BleachSounds.KENDO_WAZA_DRAIN, player.position());
		}
		return taken; // <= 0 → nothing was actually drained
	}

	public static Vec3 contact(LivingEntity attacker, LivingEntity target) {
		return KendoPassives.contact(attacker.position(), target.position(), target.getBbHeight(), target.getBbWidth());
	}

	/**
	 * Takes a point at 60% of the target's height and pushes it horizontally toward the attacker
	 * to just outside the hitbox. For width 0.6 with the attacker due +x, the offset is 0.4 along
	 * +x. At equal x and z there is no direction, so the middle point is returned.
	 */
	static Vec3 contact(Vec3 attacker, Vec3 target, double height, double width) {
		Vec3 middle = target.add(0.0D, height * 0.6D, 0.0D);
		Vec3 toward = new Vec3(attacker.x - target.x, 0.0D, attacker.z - target.z);
		if (toward.lengthSqr() < 1.0E-6)
			return middle;
		return middle.add(toward.normalize().scale(width * 0.5D + 0.1D));
	}

	/**
	 * Non-player casters only drain and gain nothing. A player victim loses at most their current
	 * reiryoku, and a non-player target yields the full amount. The caster's gain is capped at the
	 * effective max, but the full taken amount is still returned.
	 */
	static double steal(LivingEntity caster, LivingEntity target, double amount) {
		if (!(caster instanceof ServerPlayer attacker)) {
			return KendoPassives.drainOnly(target, amount);
		}
		BleachcraftModVariables.PlayerVariables mine = BleachcraftModVariables.get(attacker);
		if (mine == null || amount <= 0.0D)
			return 0.0D;
		double taken;
		if (target instanceof ServerPlayer victim) {
			BleachcraftModVariables.PlayerVariables theirs = BleachcraftModVariables.get(victim);
			if (theirs == null)
				return 0.0D;
			taken = taken(theirs.CurrentReiryoku, amount);
			if (taken <= 0.0D)
				return 0.0D;
			theirs.CurrentReiryoku = Math.max(0.0D, theirs.CurrentReiryoku - taken);
			theirs.syncPlayerVariables(victim);
		} else {
			taken = taken(Double.NaN, amount);
		}
		double max = GearStatBonusService.getEffectiveMaxReiryoku(attacker, mine);
		mine.CurrentReiryoku = Math.min(max, mine.CurrentReiryoku + taken);
		mine.syncPlayerVariables(attacker);
		return taken;
	}

	private static double drainOnly(LivingEntity target, double amount) {
		if (amount <= 0.0D)
			return 0.0D;
		if (!(target instanceof ServerPlayer victim))
			return 0.0D;
		BleachcraftModVariables.PlayerVariables theirs = BleachcraftModVariables.get(victim);
		if (theirs == null)
			return 0.0D;
		double taken = taken(theirs.CurrentReiryoku, amount);
		if (taken <= 0.0D)
			return 0.0D;
		theirs.CurrentReiryoku = Math.max(0.0D, theirs.CurrentReiryoku - taken);
		theirs.syncPlayerVariables(victim);
		return taken;
	}

	/**
	 * NaN means an unlimited source and gives the full amount; otherwise the result is clamped to
	 * between 0 and amount. For example, taken(2.5, 4) is 2.5 and taken(-1, 4) is 0.
	 */
	static double taken(double theirs, double amount) {
		if (amount <= 0.0D)
			return 0.0D;
		return Double.isNaN(theirs) ? amount : Math.max(0.0D, Math.min(amount, theirs));
	}

	private static void cue(LivingEntity player, CustomPacketPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	private static void playSound(LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at) {
		if (!(player.level() instanceof ServerLevel level) || !sound.isBound())
			return;
		// Pitch varies by up to 3% either way, between 0.97 and 1.03.
		float jitter = 1f + (player.getRandom().nextFloat() * 2f - 1f) * 0.03f;
		level.playSound(null, at.x, at.y, at.z, sound.get(), SoundSource.PLAYERS, 1f, jitter);
	}

	private static boolean hasUnlocked(String csv, String wantedId) {
		if (csv == null || wantedId == null)
			return false;
		String wanted = KendoPassives.normalize(wantedId);
		if (wanted.isEmpty())
			return false;
		// Splits on commas or semicolons, so a stored list like ["Empowered_Waza", "x"] matches
		// after each token is normalized.
		for (String token : csv.split("[,;]")) {
			if (wanted.equals(KendoPassives.normalize(token)))
				return true;
		}
		return false;
	}

	private static String normalize(String raw) {
		// Strips quotes and brackets, trims, and lowercases with Locale.ROOT so matching doesn't
		// depend on the system locale.
		return raw == null ? "" : raw.replace("\"", "").replace("[", "").replace("]", "")
				.trim().toLowerCase(Locale.ROOT);
	}
}
