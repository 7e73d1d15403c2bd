/*
 * Computes lock-on geometry from a player's hollow form instead of the vanilla hitbox. It decides
 * whether a player may lock on, where their aim ray starts, and what box and centre point a target
 * uses. profileFor maps a player's effective race, normalized rank and stored form type to a
 * VisualProfile; a null profile means the vanilla eye and bounding box are used unchanged.
 * actorLockOrigin, targetBox and targetCenter all go through profileFor. So non-player entities,
 * players that are not hollow or arrancar, and menos grande or vasto lorde ranks all keep vanilla
 * geometry.
 */
package net.mcreator.bleachcraft.combat.lockon;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Form-aware target acquisition/aim geometry for LOCK ON.
 */
public final class LockOnFormGeometry {
	/**
	 * Replacement dimensions for a form: width and height for the target box, and a vertical shift
	 * added to the eye position to give the actor's aim origin.
	 */
	private static final class VisualProfile {
		final double width;
		final double height;
		final double actorAimYOffset;

		VisualProfile(double width, double height, double actorAimYOffset) {
			this.width = width;
			this.height = height;
			this.actorAimYOffset = actorAimYOffset;
		}
	}

	private LockOnFormGeometry() {
	}

	/**
	 * Returns the eye position shifted up by the form's aim offset; an adjuchas fishbone form
	 * starts its rays 2.0 above the eye. A null actor yields the world origin.
	 */
	public static Vec3 actorLockOrigin(ServerPlayer actor) {
		if (actor == null)
			return Vec3.ZERO;
		VisualProfile profile = profileFor(actor);
		Vec3 base = actor.getEyePosition(1.0F);
		// Offsets below 0.0001 count as zero, so the eye vector is returned as it is.
		if (profile == null || Math.abs(profile.actorAimYOffset) < 0.0001)
			return base;
		return base.add(0.0, profile.actorAimYOffset, 0.0);
	}

	/**
	 * Lock-on is allowed in battle mode, or outside it for a hollow or arrancar at Demi-Hollow
	 * rank index or above. Dead players and players without variables are refused.
	 */
	public static boolean canUseLockOn(Player actor) {
		if (actor == null || !actor.isAlive())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(actor);
		if (vars == null)
			return false;
		return vars.BattleMode || isHollowCombatForm(vars);
	}

	/**
	 * The box is centred horizontally on the feet position and rises profile.height from it. A
	 * demi-hollow spider at feet (0,64,0) spans x and z from -1.2 to 1.2 and y from 64 to 65.4.
	 */
	public static AABB targetBox(LivingEntity target) {
		if (target == null)
			return new AABB(Vec3.ZERO, Vec3.ZERO);
		VisualProfile profile = profileFor(target);
		if (profile == null)
			return target.getBoundingBox();

		double halfWidth = profile.width * 0.5;
		Vec3 feet = target.position();
		return new AABB(feet.x - halfWidth, feet.y, feet.z - halfWidth, feet.x + halfWidth, feet.y + profile.height,
				feet.z + halfWidth);
	}

	/**
	 * The centre is the horizontal midpoint at 55% of the box height. For the 1.4-tall spider box
	 * starting at y 64, that gives y 64.77.
	 */
	public static Vec3 targetCenter(LivingEntity target) {
		if (target == null)
			return Vec3.ZERO;
		AABB box = targetBox(target);
		return new Vec3((box.minX + box.maxX) * 0.5, box.minY + (box.maxY - box.minY) * 0.55,
				(box.minZ + box.maxZ) * 0.5);
	}

	/**
	 * The checks run in order: the race filter, then the menos grande and vasto lorde exclusion,
	 * then adjuchas, Beast Hollow and demi-hollow. Any other rank falls through to null.
	 */
	private static VisualProfile profileFor(LivingEntity target) {
		if (!(target instanceof Player player))
			return null;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return null;
		String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		if (!"hollow".equals(race) && !"arrancar".equals(race))
			return null;

		String rank = RaceStateResolver.normalizeRank(vars.Rank);
		if ("menos grande".equals(rank) || "vasto lorde".equals(rank))
			return null;

		AppearanceVariables appearance = AppearanceVariables.get(player);
		String hollowFormType = appearance == null ? null : appearance.HollowFormType;
		if ("adjuchas".equals(rank))
			return adjuchasProfile(hollowFormType);

		// Beast Hollow is matched by rank index, not by normalized name. For a server player, the
		// live beast form from BeastHollowFormService takes precedence over the stored appearance
		// type.
		int currentRank = RankData.getRankIndex("hollow", vars.Rank);
		int beastRank = RankData.getRankIndex("hollow", "Beast Hollow");
		if (currentRank == beastRank) {
			String beastForm = player instanceof ServerPlayer serverPlayer
					? BeastHollowFormService.currentBeastForm(serverPlayer)
					: hollowFormType;
			return beastProfile(beastForm);
		}

		if ("demi-hollow".equals(rank)) {
			String form = HollowFormTypes.normalize(hollowFormType);
			if ("spider".equals(form))
				return new VisualProfile(2.4, 1.4, 0.0);
			return new VisualProfile(1.2, 2.4, 0.0);
		}

		return null;
	}

	/**
	 * Uses index order in the hollow rank ladder, so every rank at or after Demi-Hollow qualifies
	 * even if profileFor gives it no profile.
	 */
	private static boolean isHollowCombatForm(BleachcraftModVariables.PlayerVariables vars) {
		String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		if (!"hollow".equals(race) && !"arrancar".equals(race))
			return false;
		int currentRank = RankData.getRankIndex("hollow", vars.Rank);
		int demiHollowRank = RankData.getRankIndex("hollow", "Demi-Hollow");
		return currentRank >= demiHollowRank;
	}

	/**
	 * Non-adjuchas types arrive here as adjuchas_default. Null is returned only for an adjuchas
	 * form other than the four listed.
	 */
	private static VisualProfile adjuchasProfile(String hollowFormType) {
		String form = adjuchasForm(hollowFormType);
		if ("adjuchas_fishbone".equals(form))
			return new VisualProfile(2.0, 3.4, 2.0);
		if ("adjuchas_horned".equals(form))
			return new VisualProfile(1.6, 2.8, 1.35);
		if ("adjuchas_tentacles".equals(form))
			return new VisualProfile(2.4, 3.4, 1.65);
		if ("adjuchas_default".equals(form))
			return new VisualProfile(1.6, 2.8, 1.35);
		return null;
	}

	/**
	 * Keeps the normalized type only if HollowFormTypes recognises it as an adjuchas form;
	 * anything else becomes adjuchas_default.
	 */
	private static String adjuchasForm(String hollowFormType) {
		String normalized = HollowFormTypes.normalize(hollowFormType);
		return HollowFormTypes.isAdjuchas(normalized) ? normalized : "adjuchas_default";
	}

	/**
	 * Any form other than the three listed gets the 0.95 by 2.2 profile, so a Beast Hollow always
	 * has form geometry.
	 */
	private static VisualProfile beastProfile(String beastForm) {
		String form = HollowFormTypes.normalize(beastForm);
		if ("beast_scorpion".equals(form))
			return new VisualProfile(1.45, 1.15, 0.0);
		if ("beast_mosquito".equals(form))
			return new VisualProfile(0.85, 1.35, 0.0);
		if ("beast_cyclops".equals(form))
			return new VisualProfile(1.1, 2.35, 0.35);
		return new VisualProfile(0.95, 2.2, 0.0);
	}
}
