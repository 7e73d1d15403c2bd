/*
 * Keeps one ServerBossEvent in step with a captain entity and is called each tick with the players
 * who may see it. When the boss is not on a server level or is not shown, the tick only clears
 * every viewer. Otherwise it refreshes name and progress, then reconciles the viewer set to
 * exactly the non-null players passing the range test.
 */
package net.mcreator.bleachcraft.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** White server-side boss bar for a captain, shown to viewers within range. */
public final class CaptainBossBar {
	public static final String NAME_KEY = "bossbar.bleachcraft.captain";
	public static final String FORMER_KEY = "bossbar.bleachcraft.captain.former";
	public static final double RANGE = 64.0;
	private final String key;
	private final double range;
	private final ServerBossEvent event;
	/**
	 * Last name sent; null until the first tick, so the first tick always sets it.
	 */
	private @Nullable Component name;

	public CaptainBossBar(String key) {
		this(key, RANGE);
	}

	public CaptainBossBar(String key, double range) {
		this.key = key;
		this.range = range;
		this.event = new ServerBossEvent(UUID.randomUUID(), Component.translatable(key, ""),
				BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
	}

	/**
	 * Health fraction clamped to 0..1, e.g. 30 of 120 gives 0.25 and 150 of 120 gives 1.0; zero
	 * when defeated or when maxHealth is not positive.
	 */
	static float progress(float health, float maxHealth, boolean defeated) {
		return !defeated && maxHealth > 0.0F ? Mth.clamp(health / maxHealth, 0.0F, 1.0F) : 0.0F;
	}

	static boolean sees(boolean alive, boolean sameLevel, double distanceSqr) {
		return sees(alive, sameLevel, distanceSqr, RANGE);
	}

	static boolean sees(boolean alive, boolean sameLevel, double distanceSqr, double range) {
		// Compares squared distance, so no square root is taken; the default range of 64 allows up
		// to 4096.
		return alive && sameLevel && distanceSqr <= range * range;
	}

	public void tick(LivingEntity boss, boolean showing, boolean defeated, @Nullable ServerPlayer... viewers) {
		tick(boss, boss.getName(), showing, defeated, viewers);
	}

	public void tick(LivingEntity boss, Component shown, boolean showing, boolean defeated,
			@Nullable ServerPlayer... viewers) {
		if (!(boss.level() instanceof ServerLevel level) || !showing) {
			close();
			return;
		}
		Component current = Component.translatable(key, shown, boss.getName());
		if (!current.equals(name)) {
			event.setName(current);
			name = current;
		}
		// A boss that is no longer alive shows an empty bar even when the caller passes defeated
		// as false.
		event.setProgress(progress(boss.getHealth(), boss.getMaxHealth(), defeated || !boss.isAlive()));
		Set<ServerPlayer> allowed = new HashSet<>();
		for (ServerPlayer p : viewers)
			if (p != null)
				if (sees(p.isAlive() && !p.isRemoved(), p.level() == level, p.distanceToSqr(boss), range))
					allowed.add(p);
		// Iterates a copy because removePlayer changes the event's player set during the loop.
		for (ServerPlayer p : Set.copyOf(event.getPlayers()))
			if (!allowed.contains(p))
				event.removePlayer(p);
		for (ServerPlayer p : allowed)
			event.addPlayer(p);
	}

	public void close() {
		if (!event.getPlayers().isEmpty())
			event.removeAllPlayers();
	}
}
