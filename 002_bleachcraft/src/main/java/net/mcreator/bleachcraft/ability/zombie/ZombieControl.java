package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.network.ZombieControlPayload;
import net.mcreator.bleachcraft.network.ZombieWheelPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The zombie control wheel. A press closes an open wheel; with Shift it puts
 * every zombie away; looking at one of the caster's zombies puts that one away;
 * otherwise it opens the wheel once the reopen delay
 * ({@link ZombieKitMath#CONTROL_GATE}) has passed since it was last closed.
 */
public final class ZombieControl {
	private ZombieControl() {
	}

	/** Per-caster open state of the wheel and the delay before it may reopen. */
	public static final class Gate {
		private boolean open;
		/**
		 * Starts at half of Long.MIN_VALUE so now - closedAt cannot overflow. A gate that was
		 * never closed opens at once.
		 */
		private long closedAt = Long.MIN_VALUE / 2;

		public boolean open() {
			return open;
		}

		/** Ticks until the wheel may open, measured from {@code now}. */
		public int reopenLeft(long now) {
			long left = ZombieKitMath.CONTROL_GATE - (now - closedAt);
			// The result is clamped to [0, CONTROL_GATE]. With a delay of G ticks, a close 5 ticks
			// ago leaves G-5. A closedAt in the future still caps at G.
			return (int) Math.max(0, Math.min(ZombieKitMath.CONTROL_GATE, left));
		}

		/** Open the wheel unless it is open already or the reopen delay is still running. */
		public boolean tryOpen(long now) {
			if (open || reopenLeft(now) > 0) {
				return false;
			}
			open = true;
			return true;
		}

		/** Close the gate and start the clock. */
		public boolean close(long now) {
			if (!open) {
				return false;
			}
			open = false;
			// Only a real close restarts the delay, because closing a shut gate leaves closedAt
			// alone.
			closedAt = now;
			return true;
		}
	}

	/**
	 * Gates are keyed by UUID and kept until clear(), so the delay survives a relog.
	 */
	private static final Map<UUID, Gate> GATES = new ConcurrentHashMap<>();

	static Gate gate(ServerPlayer caster) {
		return GATES.computeIfAbsent(caster.getUUID(), k -> new Gate());
	}

	/** Forget every caster's gate. */
	static void clear() {
		GATES.clear();
	}

	/**
	 * A press of the control key. Closes the wheel when it is open; with Shift,
	 * puts every zombie away; with a zombie looked at, puts THAT one away;
	 * otherwise opens the wheel when it can. Each path answers the client.
	 */
	static void press(ServerPlayer caster, boolean shift) {
		if (caster == null) {
			return;
		}
		long now = caster.level().getGameTime();
		Gate gate = gate(caster);
		// While the wheel is open, any press just closes it, and Shift and the look are ignored.
		if (gate.open()) {
			gate.close(now);
			return;
		}
		if (shift) {
			int put = dismissAll(caster);
			if (put == 0) {
				// The client is refused when nothing was put away.
				ZombieServer.refuse(caster, "");
			} else {
				ZombieServer.animate(caster, ZombieKitMath.CONTROL_POINT);
			}
			return;
		}
		LivingEntity looked = looked(caster);
		if (looked != null) {
			if (ZombieStorage.dismiss(caster, looked)) {
				ZombieServer.animate(caster, ZombieKitMath.CONTROL_POINT);
			} else {
				ZombieServer.refuse(caster, "");
			}
			return;
		}
		int left = gate.reopenLeft(now);
		// tryOpen repeats the delay check, so an open wheel is never reopened here.
		if (left <= 0 && gate.tryOpen(now)) {
			send(caster, wheelEntries(caster), 0);
			return;
		}
		// Still shut: an empty wheel tells the client how long until it may reopen.
		send(caster, List.of(), left);
	}

	/**
	 * A wheel action from the client: close the wheel, or summon a stored zombie
	 * while the wheel is open.
	 */
	static void onControl(ServerPlayer caster, ZombieControlPayload payload) {
		if (caster == null || payload == null) {
			return;
		}
		long now = caster.level().getGameTime();
		Gate gate = gate(caster);
		switch (payload.action()) {
			// Closing a shut gate is a no-op and does not restart the delay.
			case CLOSE -> gate.close(now);
			case SUMMON -> {
				// Summoning works only while the wheel is open. A successful summon re-sends the
				// snapshot.
				if (!gate.open() || !ZombieStorage.summon(caster, payload.recordId())) {
					ZombieServer.refuse(caster, "");
					return;
				}
				refresh(caster);
			}
			default -> {
			}
		}
	}

	/** Send the caster a fresh wheel snapshot while the wheel is open. */
	static void refresh(ServerPlayer caster) {
		if (caster != null && gate(caster).open()) {
			send(caster, wheelEntries(caster), 0);
		}
	}

	private static void send(ServerPlayer caster, List<ZombieWheelPayload.Entry> entries, int reopenLeft) {
		ZombieWheelPayload.send(caster,
				new ZombieWheelPayload(entries, ZombieRoster.summoned(caster.getUUID()), reopenLeft));
	}

	/**
	 * One entry per listed record, with hp and cooldown at the current time, up
	 * to ten entries.
	 */
	static List<ZombieWheelPayload.Entry> wheelEntries(ServerPlayer caster) {
		MinecraftServer server = caster.level().getServer();
		if (server == null) {
			return List.of();
		}
		// Hp and cooldowns are read on the storage clock, not the level's game time.
		long t = ZombieStorage.now(server);
		List<ZombieWheelPayload.Entry> out = new ArrayList<>();
		for (ZombieRecord r : ZombieStorage.listed(caster)) {
			// At most ten records are sent, and later ones are left off the wheel.
			if (out.size() >= 10) {
				break;
			}
			out.add(new ZombieWheelPayload.Entry(r.id, r.name(), r.face(), r.hpAt(t), r.maxHp(), r.cooldownLeft(t)));
		}
		return out;
	}

	/** Put away every zombie of the caster in the caster's level; returns how many were put away. */
	static int dismissAll(ServerPlayer caster) {
		MinecraftServer server = caster.level().getServer();
		if (server == null) {
			return 0;
		}
		int n = 0;
		for (ZombieRoster.Entry e : ZombieRoster.zombiesOf(caster.getUUID())) {
			LivingEntity body = ZombieRoster.find(server, e);
			// Only bodies in the caster's current level are put away.
			if (body != null && body.level() == caster.level() && ZombieStorage.dismiss(caster, body)) {
				n++;
			}
		}
		return n;
	}

	/** The caster's zombie the caster is looking at, or null; a wall ends the look. */
	@Nullable
	static LivingEntity looked(ServerPlayer caster) {
		MinecraftServer server = caster.level().getServer();
		if (server == null) {
			return null;
		}
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 end = eye
				.add(caster.getViewVector(1.0F).scale(24.0));
		BlockHitResult wall = caster.level()
				.clip(new ClipContext(eye, end,
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, caster));
		// The ray is cut at the first solid block, so a zombie behind a wall is never picked.
		if (wall.getType() == HitResult.Type.BLOCK) {
			end = wall.getLocation();
		}
		LivingEntity best = null;
		double bestD = Double.MAX_VALUE;
		for (ZombieRoster.Entry e : ZombieRoster.zombiesOf(caster.getUUID())) {
			LivingEntity body = ZombieRoster.find(server, e);
			if (body == null || body.level() != caster.level() || !body.isAlive()) {
				continue;
			}
			Optional<Vec3> hit = body.getBoundingBox()
					.inflate(0.3).clip(eye, end);
			if (hit.isEmpty()) {
				continue;
			}
			double d = hit.get().distanceToSqr(eye);
			if (d < bestD) {
				bestD = d;
				best = body;
			}
		}
		return best;
	}
}
