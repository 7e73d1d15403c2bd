/*
 * Keeps one server boss bar in step with a boss. Each active tick refreshes the title and sets
 * progress from health. It then matches the viewers to those given players who are alive, in the
 * boss's level and within 64 blocks. An inactive boss, or a boss whose level is not a ServerLevel,
 * removes every viewer instead.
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

/** Progress bar for one captain boss, shown to the given viewers in range. */
public final class CaptainBossBar {
	public static final String NAME_KEY = "bossbar.bleachcraft.captain";
	public static final String FORMER_KEY = "bossbar.bleachcraft.captain.former";
	public static final double RANGE = 64.0;

	private final String key;
	private final ServerBossEvent event;
	private @Nullable Component name;

	public CaptainBossBar(String key) {
		this.key = key;
		// The title starts with an empty argument until the first tick supplies the parsed name.
		this.event = new ServerBossEvent(UUID.randomUUID(), Component.translatable(key, ""), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
	}

	static float progress(float health, float maximum, boolean defeatedPresentation) {
		// Gives zero when defeated or when the maximum is not positive. Otherwise it gives health
		// over maximum clamped to 0..1, so 150 of 300 gives 0.5.
		return !defeatedPresentation && maximum > 0.0F ? Mth.clamp(health / maximum, 0.0F, 1.0F) : 0.0F;
	}

	static boolean sees(boolean alive, boolean sameDimension, double distanceSquared) {
		// Compares squared distance with 64 squared, which is 4096.
		return alive && sameDimension && distanceSquared <= RANGE * RANGE;
	}

	public void tick(LivingEntity boss, boolean active, boolean defeatedPresentation, @Nullable ServerPlayer... viewers) {
		tick(boss, boss.getName(), active, defeatedPresentation, viewers);
	}

	public void tick(LivingEntity boss, Component parsedName, boolean active, boolean defeatedPresentation, @Nullable ServerPlayer... viewers) {
		if (!(boss.level() instanceof ServerLevel level) || !active) {
			close();
			return;
		}
		Component current = Component.translatable(key, parsedName, boss.getName());
		// The name is set only when it changes, so an unchanged title is not sent again.
		if (!current.equals(name)) {
			event.setName(current);
			name = current;
		}
		// A dead boss shows an empty bar even when defeatedPresentation is false.
		event.setProgress(progress(boss.getHealth(), boss.getMaxHealth(), defeatedPresentation || !boss.isAlive()));
		Set<ServerPlayer> eligible = new HashSet<>();
		for (ServerPlayer viewer : viewers)
			if (viewer != null && sees(viewer.isAlive() && !viewer.isRemoved(), viewer.level() == level, viewer.distanceToSqr(boss)))
				eligible.add(viewer);
		// Loops over a copy because removePlayer changes the event's player set.
		for (ServerPlayer viewer : Set.copyOf(event.getPlayers()))
			if (!eligible.contains(viewer))
				event.removePlayer(viewer);
		for (ServerPlayer viewer : eligible)
			event.addPlayer(viewer);
	}

	/**
	 * Only removes viewers. The same event is used again once a later tick is active.
	 */
	public void close() {
		if (!event.getPlayers().isEmpty())
			event.removeAllPlayers();
	}
}
