/*
 * Runs a server-side short teleport dash for players in battle mode. Its active window and
 * cooldown are kept as integer keys in the player's persistent NBT. A request goes through tryUse
 * to start, which checks combat control, race gating, rei and mount state. It then either hands
 * the dash to the enhanced Hirenkyaku path or teleports to a collision-checked destination. tick
 * must run once per server tick for each player to count both timers down, and the player event
 * handlers wipe all state on logout, dimension change and respawn.
 */
package net.mcreator.bleachcraft.ability.flashstep;

import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.deathdealing.EnhancedHirenkyaku;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class FlashstepAbility {
	private static final int COOLDOWN_TICKS = 60;
	/**
	 * Rei is only checked before the dash starts and is spent only once the dash has actually
	 * happened.
	 */
	private static final double REI_COST = 7.0D;
	private static final String NBT_ACTIVE_TICKS = "bc_flashstep_ticks";
	/**
	 * These counters are stored only while positive; putOrRemoveInt deletes them at zero, so a
	 * missing key reads as 0.
	 */
	public static final String NBT_COOLDOWN = "bc_flashstep_cd";
	private static final String NBT_SPEED_SCALE = "bc_flashstep_speed_scale";
	private static final String NBT_DID_END_HIT = "bc_flashstep_did_end";
	private static final String NBT_SPEED_BLITZ_TOKEN = "bc_speed_blitz_token";
	private static final String NBT_TOKEN_DASH_TICKS = "bc_speed_blitz_dash_ticks";
	private static final String NBT_TOKEN_DASH_DIR = "bc_speed_blitz_dash_dir";
	private static final String NBT_DASH_DIR = "bc_flashstep_dir";
	/**
	 * Keys of an older Hirenkyaku state that are only ever removed, before each dash and on reset.
	 */
	private static final String NBT_LEGACY_HIRENKYAKU_ACTIVE = "bc_hirenkyaku_ticks";
	private static final String NBT_LEGACY_HIRENKYAKU_CD = "bc_hirenkyaku_cd";
	private static final String NBT_LEGACY_HIRENKYAKU_DJUMP = "bc_hirenkyaku_djump";
	private static final String NBT_LEGACY_HIRENKYAKU_FLOAT = "bc_hirenkyaku_float";
	private static final String NBT_LEGACY_HIRENKYAKU_WAS_GROUND = "bc_hirenkyaku_was_ground";
	private static final String NBT_LEGACY_HIRENKYAKU_SPEED = "bc_hirenkyaku_speed";
	private static final String NBT_LEGACY_HIRENKYAKU_FLOAT_Y = "bc_hirenkyaku_float_y";
	private static final String NBT_LEGACY_HIRENKYAKU_PREV_X = "bc_hirenkyaku_prev_x";
	private static final String NBT_LEGACY_HIRENKYAKU_PREV_Z = "bc_hirenkyaku_prev_z";

	private FlashstepAbility() {
	}

	/**
	 * A null player or a missing key both give 0.
	 */
	public static int getCooldownTicks(ServerPlayer player) {
		return player == null ? 0 : getInt(player.getPersistentData(), NBT_COOLDOWN);
	}

	public static boolean tryUse(ServerPlayer player) {
		return tryUse(player, (byte) 0);
	}

	/**
	 * The direction byte reaches start but is not used; the destination follows the player's yaw
	 * instead.
	 */
	public static boolean tryUse(ServerPlayer player, byte direction) {
		return start(player, direction);
	}

	public static void tick(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return;
		}
		CompoundTag nbt = player.getPersistentData();
		// The speed-blitz token keys are dropped on every tick, so whatever sets them only sees
		// them until the next tick call.
		nbt.remove(NBT_SPEED_BLITZ_TOKEN);
		nbt.remove(NBT_TOKEN_DASH_TICKS);
		nbt.remove(NBT_TOKEN_DASH_DIR);
		int cooldown = getInt(nbt, NBT_COOLDOWN);
		if (cooldown > 0) {
			// For example, a cooldown of 63 reaches 0 after 63 ticks, and the key is then removed.
			putOrRemoveInt(nbt, NBT_COOLDOWN, cooldown - 1);
		}
		// A missing key reads 0, and 0 - 1 is not positive, so the key is removed rather than
		// stored as a negative.
		putOrRemoveInt(nbt, NBT_ACTIVE_TICKS, getInt(nbt, NBT_ACTIVE_TICKS) - 1);
	}

	// Clears every Flashstep run-time state, including the cooldown and legacy Hirenkyaku keys.
	public static void resetState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CompoundTag nbt = player.getPersistentData();
		nbt.remove(NBT_ACTIVE_TICKS);
		nbt.remove(NBT_COOLDOWN);
		nbt.remove(NBT_SPEED_SCALE);
		nbt.remove(NBT_DID_END_HIT);
		nbt.remove(NBT_SPEED_BLITZ_TOKEN);
		nbt.remove(NBT_TOKEN_DASH_TICKS);
		nbt.remove(NBT_TOKEN_DASH_DIR);
		nbt.remove(NBT_DASH_DIR);
		clearLegacyHirenkyakuState(player);
		// Gravity and fall distance are restored so the player is neither left floating nor
		// charged with fall distance built up before the reset.
		player.setNoGravity(false);
		player.fallDistance = 0.0F;
	}

	public static void playSharedFlashstepSound(ServerPlayer player, float volume) {
		if (player == null) {
			return;
		}
		playFlashstepSound(player, getRace(player), volume);
	}

	public static void playSharedFlashstepSound(LivingEntity entity, float volume) {
		if (entity == null) {
			return;
		}
		// Non-player entities get an empty race, which picks the Flashstep sound at pitch 1.0.
		String race = entity instanceof ServerPlayer serverPlayer ? getRace(serverPlayer) : "";
		playFlashstepSound(entity, race, volume);
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetState(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetState(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetState(player);
		}
	}

	/**
	 * The checks run in order, and each failure returns false before any rei is spent or any state
	 * is written.
	 */
	private static boolean start(ServerPlayer player, byte ignoredDirection) {
		if (player == null || !player.isAlive() || player.isSpectator()
				|| !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null || !variables.BattleMode) {
			return false;
		}
		String race = getRace(variables);
		// Quincy dashes are checked as Hirenkyaku.
		CombatAction action = isQuincy(race) ? CombatAction.HIRENKYAKU : CombatAction.FLASHSTEP;
		if (!CombatControlService.canAct(player, action)) {
			return false;
		}
		CompoundTag nbt = player.getPersistentData();
		// A dash that is still active or a running cooldown blocks a new one.
		if (getInt(nbt, NBT_ACTIVE_TICKS) > 0 || getInt(nbt, NBT_COOLDOWN) > 0) {
			return false;
		}
		// Hollow-like races must also pass hollowMayFlashstep; other races skip this gate.
		if (isHollowish(race) && !hollowMayFlashstep(race, variables.Rank, (int) variables.ArrancarStage, (int) variables.Level)) {
			return false;
		}
		if (!AbilityUtils.hasRei(player, REI_COST)) {
			return false;
		}
		// Riding anything other than a BawaBawa blocks the dash, while a BawaBawa rider is
		// dismounted later.
		if (player.isPassenger() && !(player.getVehicle() instanceof BawaBawaEntity)) {
			return false;
		}

		clearLegacyHirenkyakuState(player);

		// The dash range scales with the effective shunpo speed multiplier.
		double stat = GearStatBonusService.getEffectiveShunpoSpeedMultiplier(player, variables);

		Vec3 start = player.position();
		// The destination is searched along the yaw out to a range derived from the stat, and each
		// candidate point must pass canOccupy.
		Vec3 destination = FlashstepBlitzPath.destination(start, player.getYRot(), FlashstepBlitzPath.range(stat),
				point -> canOccupy(level, player, start, point));
		// A positive return means the enhanced path took over the movement; -1 marks that it does
		// not apply. The destination above is computed either way.
		int enhancedTicks = EnhancedHirenkyaku.applies(player)
				? EnhancedHirenkyaku.start(player, level, start, FlashstepBlitzPath.range(stat),
						point -> canOccupy(level, player, start, point), () -> leaveMountForDash(player))
				: -1;
		if (enhancedTicks > 0) {
			AbilityUtils.spendRei(player, REI_COST);
			BleachStatService.recordShunpoUse(player);
			QuestService.onShunpo(player);
			if (isQuincy(race)) QuestService.onHirenkyaku(player);
			nbt.putInt(NBT_COOLDOWN, dashCooldown(player));
			ArrancarAdaptationEffects.onSonido(player);
			// On the enhanced path the active window is the returned tick count, and no teleport
			// happens here.
			nbt.putInt(NBT_ACTIVE_TICKS, enhancedTicks);
			return true;
		}
		// 0.0625 is 0.25 squared, so a destination less than a quarter block away counts as no
		// room to dash and fails without cost.
		if (start.distanceToSqr(destination) < 0.0625D) {
			return false;
		}

		leaveMountForDash(player);
		// Velocity is captured before the teleport so it can be put back once the player has
		// moved.
		Vec3 velocity = player.getDeltaMovement();
		if (!player.teleportTo(level, destination.x, destination.y, destination.z, Set.of(),
				player.getYRot(), player.getXRot(), false)) {
			// A failed teleport returns before rei, stats, quests or cooldown are touched.
			return false;
		}
		AbilityUtils.spendRei(player, REI_COST);
		BleachStatService.recordShunpoUse(player);
		QuestService.onShunpo(player);
		if (isQuincy(race)) QuestService.onHirenkyaku(player);
		nbt.putInt(NBT_COOLDOWN, dashCooldown(player));
		ArrancarAdaptationEffects.onSonido(player);
		nbt.remove(NBT_SPEED_BLITZ_TOKEN);
		// Short visual tail; the momentum from before the teleport is kept unchanged.
		nbt.putInt(NBT_ACTIVE_TICKS, 3);
		player.setDeltaMovement(velocity);
		// hurtMarked makes the server send the restored motion to the client.
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		// Invisibility lasts 3 ticks with no particles or icon, matching the 3-tick active window
		// and the 3 sent in the blitz payload.
		player.addEffect(new MobEffectInstance(
				MobEffects.INVISIBILITY, 3, 0, false, false, false), player);
		playFlashstepSound(player, race, 0.8F);
		FlashstepBlitzPayload.send(player, start, destination, 3);
		return true;
	}

	private static int dashCooldown(ServerPlayer player) {
		// A base of 63 ticks first goes through the Ginto modifier, and that result then goes
		// through the Sonido modifier.
		return ArrancarAdaptations.sonidoCooldown(player, GintoLetztStil.hirenkyakuCooldown(player, 63));
	}

	/**
	 * The player's box is shifted by the offset from start to point, so the whole body is tested
	 * at the candidate position.
	 */
	private static boolean canOccupy(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 point) {
		AABB box = player.getBoundingBox().move(point.subtract(start));
		if (!level.getWorldBorder().isWithinBounds(box)) {
			return false;
		}
		// Shifting right by 4 turns a block coordinate into a chunk coordinate; for example x = -1
		// gives chunk -1 and x = 17 gives chunk 1. Every chunk the box touches must be loaded.
		for (int chunkX = Mth.floor(box.minX) >> 4; chunkX <= Mth.floor(box.maxX) >> 4; chunkX++) {
			for (int chunkZ = Mth.floor(box.minZ) >> 4; chunkZ <= Mth.floor(box.maxZ) >> 4; chunkZ++) {
				if (!level.hasChunk(chunkX, chunkZ)) {
					return false;
				}
			}
		}
		return level.noCollision(player, box);
	}

	private static void leaveMountForDash(ServerPlayer player) {
		if (player.getVehicle() instanceof BawaBawaEntity) {
			// The BawaBawa mount is suspended with the DIMENSION reason before the player moves.
			BawaMountService.suspend(player, BawaMountService.Reason.DIMENSION);
		}
	}

	private static void playFlashstepSound(LivingEntity source, String race, float volume) {
		if (!(source.level() instanceof ServerLevel level)) {
			return;
		}
		// Any race that isHollowish matches gets the Sonido sound, and all others get the
		// Flashstep sound.
		SoundEvent sound = isHollowish(race) ? BleachSounds.SONIDO.get() : BleachSounds.FLASHSTEP.get();
		// A null player argument means the sound is sent to every nearby player, including the
		// source.
		level.playSound(null, source.getX(), source.getY(), source.getZ(),
				sound, SoundSource.PLAYERS, volume, pitchForRace(race));
	}

	private static String getRace(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return getRace(variables);
	}

	private static String getRace(BleachcraftModVariables.PlayerVariables variables) {
		return variables == null || variables.Race == null ? "" : variables.Race;
	}

	/**
	 * A plain "hollow" race below rank index 2 may always dash; everyone else checked here needs
	 * Arrancar stage 1 or more, or level 15 or more. For example, "Hollow" at rank index 3, stage
	 * 0 and level 12 gives false.
	 */
	static boolean hollowMayFlashstep(String race, String rank, int arrancarStage, int level) {
		if (race != null && "hollow".equals(race.trim().toLowerCase(Locale.ROOT))) {
			int rankIndex = RankData.getRankIndex("Hollow", rank);
			if (rankIndex < 2) {
				return true;
			}
		}
		return arrancarStage >= 1 || level >= 15;
	}

	private static boolean isHollowish(String race) {
		// This is a substring match, so any race name that contains "hollow" or "arrancar" counts,
		// unlike the exact, trimmed match in hollowMayFlashstep.
		String normalized = race == null ? "" : race.toLowerCase(Locale.ROOT);
		return normalized.contains("hollow") || normalized.contains("arrancar");
	}

	private static boolean isQuincy(String race) {
		String normalized = race == null ? "" : race.toLowerCase(Locale.ROOT);
		return normalized.contains("quincy");
	}

	private static float pitchForRace(String race) {
		return isQuincy(race) ? 1.5F : 1.0F;
	}

	private static void clearLegacyHirenkyakuState(ServerPlayer player) {
		CompoundTag nbt = player.getPersistentData();
		nbt.remove(NBT_LEGACY_HIRENKYAKU_ACTIVE);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_CD);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_DJUMP);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_FLOAT);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_WAS_GROUND);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_SPEED);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_FLOAT_Y);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_PREV_X);
		nbt.remove(NBT_LEGACY_HIRENKYAKU_PREV_Z);
	}

	private static int getInt(CompoundTag nbt, String key) {
		return nbt.getIntOr(key, 0);
	}

	/**
	 * Zero or negative values remove the key, so the stored counters are never negative.
	 */
	private static void putOrRemoveInt(CompoundTag nbt, String key, int value) {
		if (value > 0) {
			nbt.putInt(key, value);
		} else {
			nbt.remove(key);
		}
	}

}
