package net.mcreator.bleachcraft.story.quest;

import net.mcreator.bleachcraft.portal.QuestPortalService;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Opens a faction-themed portal toward an accepted order's site when the player is far from it,
 * and closes it again by order key.
 */
public final class OrderPortals {

	/** Horizontal distance from the site beyond which a portal is offered (see {@link #far}). */
	static final double FAR = 500.0;
	/** A landing farther than this from the site is refused. */
	static final double MAX_FROM_SITE = 300.0;
	/** Reach of the blocked-site check and of the ground nudge. */
	static final int GROUND_REACH = 24;
	/** Search reach for open footing; also the margin kept from the world border. */
	static final int FLAT_REACH = 16;

	/** Prefix of an order portal's hop id, followed by the order key. */
	static final String HOP = "order:";
	/** Ticks between retries of an offer refused during combat. */
	static final int RETRY = 100;
	/** Most retries for one offer. */
	static final int MAX_RETRY = 12;

	private OrderPortals() {
	}

	/** The portal theme for a faction, or null if it has none. */
	static QuestPortalService.@Nullable Theme theme(
			net.mcreator.bleachcraft.faction.FactionIdentity.@Nullable Faction faction) {
		if (faction == null) {
			return null;
		}
		return switch (faction) {
			case SHINIGAMI -> QuestPortalService.Theme.SENKAIMON;
			case QUINCY -> QuestPortalService.Theme.SCHATTEN;
			case HOLLOW -> QuestPortalService.Theme.GARGANTA;
			default -> null;
		};
	}

	/** True in another dimension, or when horizontally farther than {@link #FAR}. */
	static boolean far(boolean sameDimension, double dx, double dz) {
		// Compares squared distances, 250000 against dx²+dz², without a square root.
		return !sameDimension || dx * dx + dz * dz > FAR * FAR;
	}

	/** A column 120 blocks out from the site, on the side the player is coming from. */
	static int[] aim(int sx, int sz, double fromX, double fromZ) {
		// For example, site (0, 0) with the player at (300, 400) gives d = 500 and a column at
		// (72, 96).
		double ax = fromX - sx;
		double az = fromZ - sz;
		double d = Math.hypot(ax, az);
		if (d < 1.0) {
			// Standing on the site: aim south.
			return new int[] { sx, (int) Math.round(sz + 120.0) };
		}
		return new int[] { (int) Math.round(sx + ax / d * 120.0),
				(int) Math.round(sz + az / d * 120.0) };
	}

	/** The yaw that faces from {@code (x, z)} toward {@code (sx, sz)}. */
	static float facing(double x, double z, double sx, double sz) {
		// For example, standing at (0, -10) with the site at (0, 0) gives yaw 0, facing +Z toward
		// the site.
		return (float) Math.toDegrees(Math.atan2(x - sx, -(z - sz)));
	}

	/** Offers a portal toward the site of the accepted order {@code questId}, if the player is far
	 *  from it and the order's faction has a portal theme. */
	public static void offer(ServerPlayer player, String questId) {
		offer(player, questId, 0);
	}

	private static void offer(ServerPlayer player, String questId, int attempt) {
		if (player == null || questId == null || player.level().isClientSide() || !player.isAlive()) {
			return;
		}
		QuestDefinition def = QuestRegistry.get(questId);
		QuestLog.Progress pr = QuestService.log(player).get(questId);
		// Only active orders that have an order key get a portal.
		if (def == null || def.order() == null || pr == null || !pr.isOrder()
				|| pr.status() != QuestLog.Status.ACTIVE || pr.orderKey().isEmpty()) {
			return;
		}
		QuestPortalService.Theme theme = theme(def.order().faction());
		MinecraftServer server = player.level().getServer();
		ServerLevel site = server == null ? null : OrderSites.level(server, pr.siteDimension());
		if (theme == null || site == null) {
			return;
		}
		int sx = pr.siteX();
		int sz = pr.siteZ();
		boolean sameDim = player.level().dimension().equals(site.dimension());
		// Distance is measured from the site's block centre.
		if (!far(sameDim, player.getX() - (sx + 0.5), player.getZ() - (sz + 0.5))) {
			return; // near enough to walk
		}
		// Not during combat: try again later.
		if (QuestPortalService.inCombat(player)) {
			// At most 12 retries of 100 ticks each, which is 1200 ticks or 60 s at 20 ticks per
			// second.
			if (attempt < MAX_RETRY) {
				retry(player, questId, pr.orderKey(), attempt + 1);
			}
			return;
		}
		int[] picked = column(site, sx, sz, player.getX(), player.getZ());
		// Copies pinned for the landing lambda, which runs later.
		final int x = picked[0];
		final int z = picked[1];
		QuestPortalService.Target target = new QuestPortalService.Target(site.dimension(), x, z,
				l -> landing(l, x, z, sx, sz));
		// The hop id carries the order key so close() shuts only this order's portal. The arrival
		// callback does nothing.
		QuestPortalService.open(player, target, theme, HOP + pr.orderKey(), arrived -> {
		});
	}

	/**
	 * Tries the offer again after {@link #RETRY} ticks, if the player is still online and the order
	 * still has the same key.
	 */
	private static void retry(ServerPlayer player, String questId, String key, int attempt) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return;
		}
		java.util.UUID id = player.getUUID();
		// The delay is counted on the overworld, whatever dimension the player is in.
		net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(
				server.overworld(), RETRY, () -> {
					// The player is looked up again by UUID because they may have left or been
					// replaced by a new player object. A changed or missing order key drops the
					// retry.
					ServerPlayer now = server.getPlayerList().getPlayer(id);
					QuestLog.Progress cur = now == null ? null
							: QuestService.log(now).get(questId);
					if (cur != null && key.equals(cur.orderKey())) {
						offer(now, questId, attempt);
					}
				});
	}

	/**
	 * Closes the player's open portal if it belongs to the order with this key.
	 */
	static void close(ServerPlayer player, String key) {
		if (player == null || key == null || key.isEmpty()) {
			return;
		}
		if ((HOP + key).equals(QuestPortalService.openHop(player))) {
			QuestPortalService.close(player);
		}
	}

	/**
	 * The portal's column: aimed from the player's side, turned around the site in 45° steps until
	 * it is not blocked, otherwise moved to the nearest point outside, and kept off the world border.
	 */
	static int[] column(ServerLevel site, int sx, int sz, double fromX, double fromZ) {
		int[] r = aim(sx, sz, fromX, fromZ);
		double ox = r[0] - sx;
		double oz = r[1] - sz;
		boolean carved = false;
		// Turn 0 is the aimed column itself. Each later turn rotates the offset from the site by
		// another 45° and stops at the first unblocked one.
		for (int turn = 0; turn < 8 && !carved; turn++) {
			double a = Math.toRadians(45.0 * turn);
			double c = Math.cos(a);
			double s = Math.sin(a);
			r = new int[] { (int) Math.round(sx + ox * c - oz * s),
					(int) Math.round(sz + ox * s + oz * c) };
			carved = !LasNochesHollowZone.siteBlocked(site, r[0] + 0.5, r[1] + 0.5, GROUND_REACH);
		}
		// Every direction is blocked: step outside instead.
		if (!carved) {
			// If every turn is blocked, r holds the last, 315° column, and the search starts from
			// there.
			double[] out = LasNochesHollowZone.nearestOutside(r[0] + 0.5, r[1] + 0.5, GROUND_REACH);
			r = new int[] { (int) Math.floor(out[0]), (int) Math.floor(out[1]) };
		}
		// Keep clear of the world border.
		net.minecraft.world.level.border.WorldBorder wb = site.getWorldBorder();
		// If the border is narrower than 32 blocks, max wins and the column lands at min + 16.
		int rx = (int) Math.max(wb.getMinX() + FLAT_REACH,
				Math.min(wb.getMaxX() - FLAT_REACH, r[0]));
		int rz = (int) Math.max(wb.getMinZ() + FLAT_REACH,
				Math.min(wb.getMaxZ() - FLAT_REACH, r[1]));
		return new int[] { rx, rz };
	}

	/** Dry, standable footing near the column, facing the site; null if none is found within
	 *  {@link #MAX_FROM_SITE} of the site. */
	private static QuestPortalService.@Nullable Landing landing(ServerLevel level, int x,
			int z, int sx, int sz) {
		int[] n = SiteGround.nudge(level, x, z, GROUND_REACH);
		// The height comes from the nudged column, not the requested one.
		Vec3 pos = new Vec3(n[0] + 0.5, SiteGround.top(level, n[0], n[1]), n[1] + 0.5);
		pos = SiteGround.offWater(level, pos, FLAT_REACH);
		if (!QuestPortalService.standable(level, pos)) {
			pos = SiteGround.nearestOpenFlat(level, pos, FLAT_REACH);
		}
		// A null result from nearestOpenFlat also refuses the landing.
		if (pos == null || Math.hypot(pos.x - (sx + 0.5), pos.z - (sz + 0.5))
				> MAX_FROM_SITE) {
			return null;
		}
		return new QuestPortalService.Landing(pos, facing(pos.x, pos.z, sx + 0.5, sz + 0.5));
	}
}
