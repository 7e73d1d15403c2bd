/*
 * Tracks Explode ammunition per player in the player's persistent NBT: a count, a reload deadline
 * and a regeneration deadline, both measured in game ticks with -1 meaning none. Every public
 * query and spend first calls advance, which loads the state, applies a Vollständig toggle,
 * finished reloads and elapsed regeneration, then saves the result and pushes an
 * ExplodeAmmoPayload to the client. The event handlers call advance each tick, restart pending
 * reloads on login and on dimension change, and refill to full on respawn.
 */
package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.network.ExplodeAmmoPayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ExplodeAmmoService {
	private static final String NBT = "bc_explode_ammo";
	private static final String COUNT = "count";

	private static final String RELOAD_UNTIL = "reload_until";
	private static final String NEXT_REGEN = "next_regen";
	private static final String VOLLSTANDIG = "vollstandig";

	private ExplodeAmmoService() {
	}

	/**
	 * Reading the count also advances regeneration and reload, which may save the state and send a
	 * sync.
	 */
	public static int count(ServerPlayer player) {
		State s = advance(player, false);
		return s == null ? 0 : s.count;
	}

	public static int max(ServerPlayer player) {
		return ExplodeKitMath.ammoMax(isVollstandig(player));
	}

	public static boolean isReloading(ServerPlayer player) {
		State s = advance(player, false);
		return s != null && s.reloadUntil >= 0 && now(player) < s.reloadUntil;
	}

	public static int reloadTicksLeft(ServerPlayer player) {
		State s = advance(player, false);
		return s == null || s.reloadUntil < 0 ? 0 : (int) Math.max(0L, s.reloadUntil - now(player));
	}

	/**
	 * Spending is refused during a reload. Asking for more than is left empties the magazine and
	 * forces a reload. For example, count 2 and n 3 give count 0, a 260-tick reload, a sync with
	 * delta -2 and a false result.
	 */
	public static boolean spend(ServerPlayer player, int n) {
		State s = advance(player, false);
		if (s == null)
			return false;
		long now = now(player);
		if (s.reloadUntil >= 0 && now < s.reloadUntil)
			return false;
		int before = s.count;
		if (s.count < n) {
			s.count = 0;
			startReload(player, s, now);
			save(player, s);
			sync(player, s, -before);
			return false;
		}
		s.count -= n;
		// Emptying the magazine exactly still succeeds but starts the 260-tick reload.
		if (s.count <= 0) {
			s.count = 0;
			startReload(player, s, now);

		} else if (s.nextRegen < 0) {
			// Regeneration starts 40 ticks after the first shot that leaves ammo below full,
			// unless a regeneration deadline is already pending.
			s.nextRegen = now + 40L;
		}
		save(player, s);
		sync(player, s, -n);
		return true;
	}

	public static void resync(ServerPlayer player) {
		State s = advance(player, false);
		if (s != null)
			sync(player, s, 0);
	}

	/**
	 * Runs advance in tick mode, so reload countdown syncs and deadline scheduling are pushed to
	 * the client.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		if (!ExplodeUtils.hasExplode(player))
			return;
		advance(player, true);
	}

	/**
	 * Pending reloads restart as a full 260-tick wait from the current game time, not from the
	 * saved deadline.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && ExplodeUtils.hasExplode(player))
			restartReloadIfAny(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && ExplodeUtils.hasExplode(player))
			restartReloadIfAny(player);
	}

	/**
	 * Respawning always gives a full magazine and clears any reload or regeneration.
	 */
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && ExplodeUtils.hasExplode(player)) {
			State s = new State();
			s.vollstandig = isVollstandig(player);
			s.count = ExplodeKitMath.ammoMax(s.vollstandig);
			s.reloadUntil = -1L;
			s.nextRegen = -1L;
			save(player, s);
			sync(player, s, 0);
		}
	}

	private static void restartReloadIfAny(ServerPlayer player) {
		State s = load(player);
		if (s == null) {
			// No stored state yet: resync calls advance, which creates a full one.
			resync(player);
			return;
		}
		if (s.reloadUntil >= 0) {
			s.reloadUntil = now(player) + 260L;
			save(player, s);
		}
		sync(player, s, 0);
	}

	private static final class State {
		int count;
		/**
		 * Both are absolute game-time ticks, and -1 means not scheduled.
		 */
		long reloadUntil = -1L;
		long nextRegen = -1L;
		boolean vollstandig;
	}

	private static boolean isVollstandig(ServerPlayer player) {
		return VollstandigTransformationServer.isVollstandigActive(player);
	}

	private static long now(ServerPlayer player) {
		return player.level().getGameTime();
	}

	private static State advance(ServerPlayer player, boolean tick) {
		if (player == null)
			return null;
		long now = now(player);
		boolean voll = isVollstandig(player);
		State s = load(player);
		// The first access creates a full magazine for the current form.
		if (s == null) {
			s = new State();
			s.vollstandig = voll;
			s.count = ExplodeKitMath.ammoMax(voll);
			save(player, s);
			sync(player, s, 0);
			return s;
		}
		int max = ExplodeKitMath.ammoMax(voll);
		boolean changed = false;
		int delta = 0;

		if (voll != s.vollstandig) {
			int before = s.count;
			s.vollstandig = voll;
			if (voll) {
				// Entering Vollständig sets the count to 65 and cancels any reload or
				// regeneration. Leaving it caps the count at 30 and schedules regeneration if
				// below max.
				s.count = 65;
				s.reloadUntil = -1L;
				s.nextRegen = -1L;
			} else {
				s.count = Math.min(s.count, 30);
				if (s.count < max && s.reloadUntil < 0 && s.nextRegen < 0)
					s.nextRegen = now + 40L;
			}
			delta = s.count - before;
			changed = true;
		}
		if (s.reloadUntil >= 0) {
			if (now >= s.reloadUntil) {
				int before = s.count;
				s.count = max;
				s.reloadUntil = -1L;
				s.nextRegen = -1L;
				delta += s.count - before;
				changed = true;
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
						BleachSounds.EXPLODE_RELOAD_DONE.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
			} else if (tick && (s.reloadUntil - now) % 20L == 0L) {
				// While reloading, tick mode syncs only when the remaining ticks are a multiple of
				// 20, which is about once per second.
				sync(player, s, 0);
			}
		} else if (s.count < max) {
			if (s.nextRegen < 0) {

				s.nextRegen = now + 40L;
				changed = true;
			} else if (now >= s.nextRegen) {
				// Missed intervals are paid in one step. For example, nextRegen 100 and now 185
				// give 1 + 85/40 = 3 rounds, and the next deadline moves to 100 + 3×40 = 220, or
				// -1 once full.
				int gain = 1 + (int) ((now - s.nextRegen) / 40L);
				int before = s.count;
				s.count = Math.min(max, s.count + gain);
				s.nextRegen = s.count >= max ? -1L : s.nextRegen + gain * 40L;
				delta += s.count - before;
				changed = true;
			}
		} else if (s.count > max) {
			// A count above the current maximum is trimmed down, and the loss goes into delta.
			delta += max - s.count;
			s.count = max;
			changed = true;
		}
		if (changed) {
			save(player, s);
			// Tick mode syncs even with zero delta, so deadline changes reach the client.
			if (delta != 0 || tick)
				sync(player, s, delta);
		}
		return s;
	}

	private static void startReload(ServerPlayer player, State s, long now) {
		// The reload always lasts 260 ticks and suspends regeneration.
		s.reloadUntil = now + 260L;
		s.nextRegen = -1L;
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				BleachSounds.EXPLODE_RELOAD_EMPTY.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
	}

	private static void sync(ServerPlayer player, State s, int delta) {
		long now = now(player);
		// The remaining reload time is sent with the fixed total of 260 so the client can show
		// progress.
		int left = s.reloadUntil < 0 ? 0 : (int) Math.max(0L, s.reloadUntil - now);
		ExplodeAmmoPayload.send(player, s.count, ExplodeKitMath.ammoMax(s.vollstandig), left,
				260, s.vollstandig, delta);
	}

	private static State load(ServerPlayer player) {
		CompoundTag root = player.getPersistentData();
		if (!root.contains(NBT))
			return null;
		CompoundTag t = root.getCompoundOrEmpty(NBT);
		State s = new State();
		// A missing count key defaults to 30.
		s.count = t.getIntOr(COUNT, 30);
		s.reloadUntil = t.getLongOr(RELOAD_UNTIL, -1L);
		s.nextRegen = t.getLongOr(NEXT_REGEN, -1L);
		s.vollstandig = t.getBooleanOr(VOLLSTANDIG, false);
		long now = now(player);
		// A deadline further away than one full wait is pulled back, so a stored value ahead of
		// the current clock delays the player by at most 260 or 40 ticks.
		if (s.reloadUntil > now + 260L)
			s.reloadUntil = now + 260L;
		if (s.nextRegen > now + 40L)
			s.nextRegen = now + 40L;
		return s;
	}

	/**
	 * A new compound replaces the old one, so keys not written here are dropped.
	 */
	private static void save(ServerPlayer player, State s) {
		CompoundTag t = new CompoundTag();
		t.putInt(COUNT, s.count);
		t.putLong(RELOAD_UNTIL, s.reloadUntil);
		t.putLong(NEXT_REGEN, s.nextRegen);
		t.putBoolean(VOLLSTANDIG, s.vollstandig);
		player.getPersistentData().put(NBT, t);
	}
}
