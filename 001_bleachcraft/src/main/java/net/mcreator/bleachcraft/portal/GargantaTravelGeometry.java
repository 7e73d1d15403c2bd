/*
 * Works out a player's effective size for Garganta portals and turns it into scale factors of at
 * least one relative to the portal's base size.
 */
package net.mcreator.bleachcraft.portal;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.combat.lockon.LockOnFormGeometry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;

/** Form-aware player dimensions for Garganta crossing. */
public final class GargantaTravelGeometry {
	private GargantaTravelGeometry() { }

	/** The player's size for portal sizing, covering the visual form and Menos Grande. */
	public static EntityDimensions dimensions(ServerPlayer player) {
		EntityDimensions standing = player.getDimensions(Pose.STANDING);
		AABB visual = LockOnFormGeometry.targetBox(player);
		// Width uses the larger horizontal extent of the visual target box, so a form that is wide
		// along one axis only still counts.
		float width = Math.max(standing.width(), (float) Math.max(visual.getXsize(), visual.getZsize()));
		float height = Math.max(standing.height(), (float) visual.getYsize());
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A Hollow of rank Menos Grande is raised to at least 6 wide by 18.8 tall, whatever the
		// hitbox reports.
		if (vars != null && "hollow".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank,
				vars.ArrancarStage)) && "menos grande".equals(RaceStateResolver.normalizeRank(vars.Rank))) {
			width = Math.max(width, 6.0F);
			height = Math.max(height, 18.8F);
		}
		return EntityDimensions.scalable(width, height);
	}

	static float horizontalScale(EntityDimensions dimensions) {
		return Math.max(1.0F, (dimensions.width() + 0.75F) / PortalType.GARGANTA.getWidth());
	}

	static float verticalScale(EntityDimensions dimensions) {
		// Height plus 0.75, divided by 3.625 and floored at 1: a height of 1.8 gives 1, while 18.8
		// gives 19.55 / 3.625 ≈ 5.39.
		return Math.max(1.0F, (dimensions.height() + 0.75F) / 3.625F);
	}

	static boolean sameDimensions(EntityDimensions first, EntityDimensions second) {
		// Compares with a 0.0001 tolerance so that float noise does not count as a size change.
		return Math.abs(first.width() - second.width()) < 0.0001F
				&& Math.abs(first.height() - second.height()) < 0.0001F;
	}
}
