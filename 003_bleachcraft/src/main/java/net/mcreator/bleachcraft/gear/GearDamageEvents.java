package net.mcreator.bleachcraft.gear;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-side handling of the Gear Damage system (see {@link GearDamageRegistry}).
 *
 * <p>When a player takes damage, every piece they are currently wearing is torn to
 * a stage that follows their remaining health. Fire damage burns the pieces instead,
 * staged by the total fire damage taken.</p>
 */
public final class GearDamageEvents {

	/** Damage types that burn gear rather than tear it. */
	public static final TagKey<DamageType> BURNS_GEAR =
			TagKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "burns_gear"));

	// Fire damage is summed in the player's persistent data. Each entry of FIRE_STAGES
	// is a fraction of max health; passing it raises the burn stage by one.
	public static final String FIRE_TAKEN_KEY = "bleachcraft_gear_fire_taken";

	private static final double[] FIRE_STAGES = {0.25, 0.5, 0.8};

	private GearDamageEvents() {}

	/* ---------------------------------------------------------------------
	 *  Damage → wear
	 * ------------------------------------------------------------------- */

	/**
	 * Uses the POST event so only damage that actually reached health counts.
	 */
	public static void onDamaged(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getHealthDamage() <= 0.0F) return;
		if (player.isCreative()) return;

		float max = player.getMaxHealth();
		if (max <= 0.0F) return;

		DamageSource source = event.getSource();
		boolean burn = source.is(BURNS_GEAR);
		// Clamp the health: a killing blow drives it below zero.
		int stage = GearDamageRegistry.stageForRatio(Math.max(0.0F, player.getHealth()) / max);

		// Fire counts the total burn damage taken against max health.
		if (burn) {
			CompoundTag data = player.getPersistentData();
			// Accumulates across hits until mend clears it on respawn, so separate small burns add
			// up toward the stages.
			float taken = data.getFloatOr(FIRE_TAKEN_KEY, 0.0F) + event.getHealthDamage();
			data.putFloat(FIRE_TAKEN_KEY, taken);
			for (int i = 0; i < FIRE_STAGES.length; i++) {
				// Worked example: with max 20, the stages fall at 5, 10 and 16 damage; a total of
				// 11 reaches stage 2, and the health stage wins if higher.
				if (taken >= FIRE_STAGES[i] * max) stage = Math.max(stage, i + 1);
			}
		}
		// Stage 0 means undamaged, so light hits at high health with no fire total change nothing.
		if (stage <= 0) return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		AppearanceVariables look = AppearanceVariables.get(player);
		// Appearance may be null and only drops equipped gear; without player variables there is
		// nowhere to store stages.
		if (vars == null) return;

		boolean dirty = false;
		int torn = 0;
		for (String visual : pieces(player, vars, look)) {
			if (burn) {
				// The burn stage applies to hair too and never plays the tear sound.
				dirty |= GearDamageRegistry.setBurnStage(vars, visual, stage, true);
				continue;
			}
			// Hair burns but does not tear.
			if ("hair".equals(visual)) continue;

			int before = GearDamageRegistry.getStage(vars, visual);
			if (GearDamageRegistry.setStage(vars, visual, stage, true)) {
				dirty = true;
				// Tracks the largest jump so the sound plays only when a piece actually got worse,
				// not when it was already at this stage.
				torn = Math.max(torn, stage - before);
			}
		}
		if (!dirty) return;

		// One sync for all pieces.
		vars.syncPlayerVariables(player);
		if (torn > 0) {
			// Stage 2 and up plays the shred sound, lower stages the rip; the null player makes
			// everyone nearby, including the victim, hear it.
			player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
					(stage >= 2 ? BleachSounds.GARMENT_TEAR_SHRED : BleachSounds.GARMENT_TEAR_RIP).get(),
					SoundSource.PLAYERS, 0.9F, 1.0F);
		}
	}

	/**
	 * Every wearable piece on this player: equipped gear, the active release outfit,
	 * the bankai outfit while it is out, and the hair.
	 */
	static List<String> pieces(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, AppearanceVariables look) {
		// A copy, so adding the outfit and hair below never mutates the registry's list.
		List<String> out = new ArrayList<>(look == null ? List.of() : GearDamageRegistry.getSupportedEquippedGear(look.GearType));

		// The transformation outfit, only while Pantera / Los Lobos / Tiburón is shown.
		String release = releaseOutfit(vars);
		// Skipped if the equipped gear already names the same outfit, so it is not torn twice in
		// one hit.
		if (release != null && !out.contains(release)) out.add(release);

		if (bankaiOut(player)) out.add("zangetsu_bankai_outfit");

		// Hair is always last and always present; the tear loop skips it but burning covers it.
		out.add("hair");
		return out;
	}

	public static String releaseOutfit(BleachcraftModVariables.PlayerVariables vars) {
		String r = CustomZanpakutoData.normalizeElementId(vars.CurrentResurreccion);
		// The resurreccion id must match and either the active flag or the visuals flag must be
		// set, so the outfit stays while the transform visuals still show.
		if ("pantera".equals(r) && (vars.PanteraActive || vars.PanteraTransformVisuals)) return "res_grimmjow";
		if ("loslobos".equals(r) && (vars.LosLobosActive || vars.LosLobosTransformVisuals)) return "res_starrk";
		if ("tiburon".equals(r) && (vars.TiburonActive || vars.TiburonTransformVisuals)) return "res_harribel";
		return null;
	}

	private static boolean bankaiOut(ServerPlayer player) {
		try {
			return ZangetsuBankaiServer.isActive(player);
		} catch (RuntimeException | LinkageError ignored) {
			return false;
		}
	}

	/* ---------------------------------------------------------------------
	 *  Death and rebirth
	 * ------------------------------------------------------------------- */

	/**
	 * A player that dies respawns with undamaged gear.
	 */
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Returning from the End is not a death.
		if (event.isEndConquered()) return;
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (mend(player, vars)) vars.syncPlayerVariables(player);
	}

	/**
	 * Clears all gear damage and the accumulated fire damage.
	 *
	 * @return {@code true} when anything was torn and has now been mended
	 */
	public static boolean mend(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		// Cleared even when vars is null, so the fire total never outlives a death.
		player.getPersistentData().remove(FIRE_TAKEN_KEY);

		// Returns false when nothing was stored, letting the caller skip the sync.
		if (vars == null || vars.GearDamageStages == null || vars.GearDamageStages.isEmpty()) return false;
		vars.GearDamageStages = "";
		return true;
	}
}
