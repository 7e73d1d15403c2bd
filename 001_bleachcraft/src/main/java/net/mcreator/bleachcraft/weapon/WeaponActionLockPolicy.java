/*
 * Decides whether a player may change weapons or draw and sheathe them, and returns a lock flag
 * with a message to show. The Player entry points check, in order, riding a submarine, then a
 * running sheathe transition, then hand the player's persistent data to package-private overloads
 * that read per-ability boolean keys. The first check that matches supplies the reason, so a
 * cutscene outranks Bankai, and Bankai outranks a transformation. A null player gives the unlocked
 * state.
 */
package net.mcreator.bleachcraft.weapon;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class WeaponActionLockPolicy {
	public static final String REASON_BANKAI = "Weapons cannot be changed during Bankai.";
	public static final String REASON_TRANSFORMATION = "Weapons cannot be changed during a transformation.";
	public static final String REASON_CUTSCENE = "Weapons cannot be changed during a cutscene.";
	public static final String REASON_SHEATHE_TRANSITION = "Weapons cannot be changed while drawing or sheathing.";
	public static final String REASON_SUBMARINE = "Weapons cannot be changed inside the submarine.";

	private WeaponActionLockPolicy() {
	}

	public static LockState evaluate(Player player) {
		if (player == null) {
			return LockState.UNLOCKED;
		}
		if (player.getVehicle() instanceof SubmarineEntity) {
			return new LockState(true, REASON_SUBMARINE);
		}
		if (WeaponSheatheTransitionService.isActive(player)) {
			return new LockState(true, REASON_SHEATHE_TRANSITION);
		}
		CompoundTag data = player.getPersistentData();
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// When the variables object is null this flag is false, so only the mode service can then
		// lock for a transformation.
		boolean transformationFlag = variables != null && (variables.LosLobosActive
				|| variables.LosLobosTransforming
				|| variables.LosLobosTransformVisuals
				|| variables.PanteraActive
				|| variables.PanteraTransforming
				|| variables.PanteraTransformVisuals
				|| variables.TiburonActive
				|| variables.TiburonTransforming
				|| variables.TiburonTransformVisuals
				|| variables.Vollstandig
				|| variables.VollstandigTransformVisuals
				|| variables.VisionaryLimitlessActive);
		return evaluate(data, transformationFlag, TransformationModeService.isMajorModeActiveOrTransforming(player));
	}

	/**
	 * Narrower than evaluate: Bankai and transformation states do not block drawing or sheathing,
	 * only the submarine, a running transition, or cutscene and freeze flags.
	 */
	public static LockState evaluateDrawSheathe(Player player) {
		if (player == null) {
			return LockState.UNLOCKED;
		}
		if (player.getVehicle() instanceof SubmarineEntity) {
			return new LockState(true, REASON_SUBMARINE);
		}
		if (WeaponSheatheTransitionService.isActive(player)) {
			return new LockState(true, REASON_SHEATHE_TRANSITION);
		}
		return evaluateDrawSheathe(player.getPersistentData());
	}

	static LockState evaluateDrawSheathe(CompoundTag data) {
		// A null tag is read as empty, so every flag reads false and the result is unlocked.
		CompoundTag safeData = data == null ? new CompoundTag() : data;
		return hasCutsceneOrFreezeFlag(safeData) ? new LockState(true, REASON_CUTSCENE) : LockState.UNLOCKED;
	}

	/**
	 * Takes the tag and booleans directly, so the precedence can be checked without a Player.
	 */
	static LockState evaluate(CompoundTag data, boolean transformationFlag, boolean majorModeActive) {
		CompoundTag safeData = data == null ? new CompoundTag() : data;
		if (hasCutsceneOrFreezeFlag(safeData)) {
			return new LockState(true, REASON_CUTSCENE);
		}
		if (hasBankaiFlag(safeData)) {
			return new LockState(true, REASON_BANKAI);
		}
		if (transformationFlag || majorModeActive) {
			return new LockState(true, REASON_TRANSFORMATION);
		}
		return LockState.UNLOCKED;
	}

	public static boolean isLocked(Player player) {
		return evaluate(player).locked();
	}

	public static String lockReason(Player player) {
		return evaluate(player).reason();
	}

	/**
	 * Unlike evaluate, this ignores the submarine and the sheathe transition.
	 */
	public static boolean inCutscene(Player player) {
		return player != null && hasCutsceneOrFreezeFlag(player.getPersistentData());
	}

	/**
	 * Reads only the "_active" keys; the bc_vollstandig stem has no active key here and is covered
	 * by the Vollstandig variables instead.
	 */
	private static boolean hasBankaiFlag(CompoundTag data) {
		return data.getBooleanOr("bc_noza_bankai_active", false)
				|| data.getBooleanOr("bc_sak_bankai_active", false)
				|| data.getBooleanOr("bc_senbon_bankai_active", false)
				|| data.getBooleanOr("bc_zang_bankai_active", false)
				|| data.getBooleanOr("bc_hyor_bankai_active", false);
	}

	/**
	 * Each stem gets two suffixes, so "bc_sak_bankai" yields "bc_sak_bankai_cutscene" and
	 * "bc_sak_bankai_freeze", twelve keys in all; the first true one returns early.
	 */
	private static boolean hasCutsceneOrFreezeFlag(CompoundTag data) {
		String[] stems = {
				"bc_noza_bankai",
				"bc_sak_bankai",
				"bc_senbon_bankai",
				"bc_zang_bankai",
				"bc_hyor_bankai",
				"bc_vollstandig"
		};
		for (String stem : stems) {
			if (data.getBooleanOr(stem + "_cutscene", false) || data.getBooleanOr(stem + "_freeze", false)) {
				return true;
			}
		}
		return false;
	}

	public record LockState(boolean locked, String reason) {
		public static final LockState UNLOCKED = new LockState(false, "");

		/**
		 * A null reason becomes "", and an unlocked state always carries "", so new
		 * LockState(false, "x") has reason "" and reason() is never null.
		 */
		public LockState {
			reason = reason == null ? "" : reason;
			if (!locked) {
				reason = "";
			}
		}
	}
}
