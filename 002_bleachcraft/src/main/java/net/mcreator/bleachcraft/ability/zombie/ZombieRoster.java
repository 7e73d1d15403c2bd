package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.network.ZombieStatePayload;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The bound-zombie book: zombie UUID → master, body kind, mode and remaining life,
 * plus the reverse queries on top of it.
 *
 * The reverse index is derived from the forward map on demand: at the 10-zombie
 * /3-mode caps these are tiny O(n) scans.
 */
public final class ZombieRoster {
	public enum Body {
		PLAYER,
		MOB
	}

	/** How the zombie entered the book. */
	public enum Origin {
		CONVERTED,
		/** Risen from storage. */
		RISEN
	}

	/** Why a zombie left the book. */
	public enum EndReason {
		/** Natural expiry of a finite life. */
		LIFE,
		KILLED,
		STORED,
		MASTER_LEFT,
		/** Deliberate unbind. */
		UNBOUND
	}

	/** A living zombie. Mutable state only — body/master never change after bind. */
	public static final class Entry {
		public final UUID zombieId;
		public final UUID masterId;
		public final Body body;
		public final Origin origin;
		public final long boundAt;

		/**
		 * These fields are volatile, so a change made on one thread is seen by readers on another.
		 */
		volatile int lifeLeft;
		volatile boolean mode;
		volatile int entityId;

		Entry(UUID zombieId, UUID masterId, Body body, Origin origin, long boundAt,
				int lifeLeft, int entityId) {
			this.zombieId = zombieId;
			this.masterId = masterId;
			this.body = body;
			this.origin = origin;
			this.boundAt = boundAt;
			this.lifeLeft = lifeLeft;
			this.entityId = entityId;
		}

		public int lifeLeft() {
			return this.lifeLeft;
		}

		public boolean mode() {
			return this.mode;
		}

		public int entityId() {
			return this.entityId;
		}
	}

	/**
	 * The bare book — no level, no packets, no config. {@link ZombieRoster} wires the live
	 * server to it.
	 */
	public static final class Book {
		public enum Bind {
			OK,
			SELF,
			/** The master is itself a zombie. */
			CYCLE,
			ALREADY,
			/** Alive + stored ≥ 10 — the shared berth count. */
			CAP
		}

		/**
		 * The concurrent map lets the O(n) scans iterate while entries are added or removed
		 * without throwing.
		 */
		private final Map<UUID, Entry> byZombie = new ConcurrentHashMap<>();

		/**
		 * Registers a zombie if every bind condition holds. {@code storedCount} is read
		 * once at the call site and passed in — the book never reaches into storage.
		 */
		public Bind bind(UUID zombie, UUID master, Body body, Origin origin, long now,
				int lifeTicks, int storedCount, int entityId) {
			// A null id on either side is reported as SELF, so callers never see a null-specific
			// result.
			if (zombie == null || master == null || zombie.equals(master)) {
				return Bind.SELF;
			}
			// ALREADY is checked before CYCLE, so rebinding an existing zombie reports ALREADY
			// even when its new master is also a zombie.
			if (this.byZombie.containsKey(zombie)) {
				return Bind.ALREADY;
			}
			// A zombie cannot become a master, which keeps every chain one level deep.
			if (this.byZombie.containsKey(master)) {
				return Bind.CYCLE;
			}
			// Negative stored counts are treated as zero. For example, 7 live and 3 stored gives
			// 10, which refuses the bind, while 7 live and 2 stored still binds.
			if (liveCount(master) + Math.max(0, storedCount) >= 10) {
				return Bind.CAP;
			}
			this.byZombie.put(zombie, new Entry(zombie, master, body, origin, now, lifeTicks, entityId));
			return Bind.OK;
		}

		@Nullable
		public Entry unbind(UUID zombie) {
			return zombie == null ? null : this.byZombie.remove(zombie);
		}

		@Nullable
		public Entry get(UUID zombie) {
			return zombie == null ? null : this.byZombie.get(zombie);
		}

		@Nullable
		public UUID masterIdOf(UUID zombie) {
			Entry e = get(zombie);
			return e == null ? null : e.masterId;
		}

		public boolean isZombie(UUID id) {
			return id != null && this.byZombie.containsKey(id);
		}

		public int liveCount(UUID master) {
			int n = 0;
			for (Entry e : this.byZombie.values()) {
				if (e.masterId.equals(master)) {
					n++;
				}
			}
			return n;
		}

		public int modeCount(UUID master) {
			int n = 0;
			for (Entry e : this.byZombie.values()) {
				if (e.masterId.equals(master) && e.mode) {
					n++;
				}
			}
			return n;
		}

		/** Claims a mode slot; refuses at 3 or when the zombie is already promoted. */
		public boolean claimMode(UUID zombie) {
			Entry e = get(zombie);
			// The promoted check comes first, so re-promoting a zombie never counts against the
			// 3-slot limit.
			if (e == null || e.mode || modeCount(e.masterId) >= 3) {
				return false;
			}
			e.mode = true;
			return true;
		}

		public List<Entry> zombiesOf(UUID master) {
			List<Entry> out = new ArrayList<>();
			for (Entry e : this.byZombie.values()) {
				if (e.masterId.equals(master)) {
					out.add(e);
				}
			}
			return out;
		}

		/**
		 * This returns a snapshot copy, so callers may unbind while iterating it.
		 */
		public List<Entry> all() {
			return new ArrayList<>(this.byZombie.values());
		}

		/** Decrements every finite life; returns the zombies that just expired. */
		public List<Entry> tickLife(int ticks) {
			List<Entry> out = new ArrayList<>();
			for (Entry e : this.byZombie.values()) {
				// A life of -1 is the never-expiring marker and is left untouched.
				if (e.lifeLeft < 0) {
					continue; // negative life never expires
				}
				// The clamp keeps a finite life from crossing into the negative "never expires"
				// range. For example, 2 left minus 5 ticks gives 0, not -3.
				e.lifeLeft = Math.max(0, e.lifeLeft - ticks);
				// An entry sitting at 0 is returned again on every call until it leaves the book.
				if (e.lifeLeft == 0) {
					out.add(e);
				}
			}
			return out;
		}

		public boolean isEmpty() {
			return this.byZombie.isEmpty();
		}

		public void clear() {
			this.byZombie.clear();
		}
	}

	/**
	 * This is a single book shared by every level on the server.
	 */
	static final Book BOOK = new Book();

	private ZombieRoster() {
	}

	// ── Reverse queries ──────────────────────────────────────────────

	/**
	 * The zombie's master, or {@code null} for non-zombies. On the server an online
	 * player is preferred, then any entity in the zombie's level with that id.
	 */
	@Nullable
	public static Entity masterOf(Player player) {
		// An empty book skips the UUID lookup for every non-zombie.
		if (player == null || BOOK.isEmpty()) {
			return null;
		}
		UUID master = BOOK.masterIdOf(player.getUUID());
		if (master == null) {
			return null;
		}
		// On the server an online player wins over a same-id entity in the zombie's own level; the
		// client looks up players only.
		if (player.level() instanceof ServerLevel level) {
			MinecraftServer server = level.getServer();
			Entity online = server.getPlayerList().getPlayer(master);
			return online != null ? online : level.getEntity(master);
		}
		return player.level().getPlayerByUUID(master);
	}

	public static boolean isZombie(@Nullable Entity entity) {
		return entity != null && BOOK.isZombie(entity.getUUID());
	}

	@Nullable
	public static Entry entry(@Nullable Entity entity) {
		return entity == null ? null : BOOK.get(entity.getUUID());
	}

	@Nullable
	public static UUID masterIdOf(@Nullable Entity zombie) {
		return zombie == null ? null : BOOK.masterIdOf(zombie.getUUID());
	}

	/** Live berths + stored returnees — the shared count. */
	public static int count(UUID master) {
		if (master == null) {
			return 0;
		}
		return BOOK.liveCount(master) + Math.max(0, ZombieConversion.store().storedCount(master));
	}

	public static int summoned(UUID master) {
		return master == null ? 0 : BOOK.liveCount(master);
	}

	public static boolean atCap(UUID master) {
		return count(master) >= 10;
	}

	public static List<Entry> zombiesOf(UUID master) {
		return master == null ? List.of() : BOOK.zombiesOf(master);
	}

	// ── Bind / unbind ────────────────────────────────────────────────

	/** CONVERTED zombies get a finite life; every other origin never expires. */
	public static boolean bind(ServerPlayer master, LivingEntity zombie, Origin origin) {
		// A life of -1 means the zombie never expires.
		return bind(master, zombie, origin,
				origin == Origin.CONVERTED ? ZombieKitMath.ZOMBIE_LIFE : -1);
	}

	public static boolean bind(ServerPlayer master, LivingEntity zombie, Origin origin,
			int lifeTicks) {
		if (master == null || zombie == null || !zombie.isAlive()) {
			return false;
		}
		Body body = zombie instanceof Player ? Body.PLAYER : Body.MOB;
		// The stored count is read once here, because the book never reaches into storage itself.
		int stored = ZombieConversion.store().storedCount(master.getUUID());
		Book.Bind result = BOOK.bind(zombie.getUUID(), master.getUUID(), body, origin,
				master.level().getGameTime(), lifeTicks, stored, zombie.getId());
		if (result != Book.Bind.OK) {
			return false;
		}
		// Marker flag in persistent data; the book stays the source of truth.
		zombie.getPersistentData().putBoolean("bc_zombie", true);
		if (body == Body.MOB) {
			// Mobs are owned through the shared ownership tracker.
			Ownership.set(zombie, master);
		}
		changed(master, zombie, true);
		return true;
	}

	/** Removes the zombie from the book and returns its entry, or null if it wasn't bound. */
	@Nullable
	public static Entry unbind(LivingEntity zombie, EndReason reason) {
		if (zombie == null) {
			return null;
		}
		Entry entry = BOOK.unbind(zombie.getUUID());
		if (entry == null) {
			return null;
		}
		// Release mob ownership while the body is still alive.
		if (entry.body == Body.MOB && zombie.isAlive()) {
			Ownership.set(zombie, null);
		}
		MinecraftServer server = zombie.level().getServer();
		ServerPlayer master = server == null ? null : server.getPlayerList().getPlayer(entry.masterId);
		// The finally block sends the client update even if the unbind hook throws, so the tint
		// and caster list still clear.
		try {
			if (zombie instanceof ServerPlayer victim) {
				ZombieConversion.players().onUnbound(victim, entry, reason);
			} else {
				ZombieConversion.mobs().onUnbound(zombie, entry, reason);
			}
		} finally {
			if (master != null) {
				changed(master, zombie, false);
			} else {
				trackerState(zombie, -1, false, entry);
			}
		}
		return entry;
	}

	// ── Mode ─────────────────────────────────────────────────────────

	/** Promotes one zombie to MODE. Refuses (returns false) at 3 modes. */
	public static boolean claimMode(LivingEntity zombie) {
		Entry entry = entry(zombie);
		// This returns false off the server, where no player list is available.
		if (entry == null || zombie.level().getServer() == null) {
			return false;
		}
		ServerPlayer master = zombie.level().getServer().getPlayerList().getPlayer(entry.masterId);
		if (master == null) {
			return false;
		}
		// Promotion requires the master's Vollständig to be active.
		if (!VollstandigTransformationServer.isVollstandigActive(master)
				|| !BOOK.claimMode(zombie.getUUID())) {
			return false;
		}
		long now = master.level().getGameTime();
		ZombieServer.cue(master, ZombieCuePayload.of(master.getId(),
				ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.MODE, now, now,
				zombie.position(), zombie.position(), zombie.getId(), 0, 0L));
		changed(master, zombie, true);
		return true;
	}

	// ── Tick hook ────────────────────────────────────────────────────

	/**
	 * Counts every finite life down and ends expired ones; also keeps a caster's
	 * self-state fresh once a second.
	 */
	static void tick(MinecraftServer server, long now) {
		if (BOOK.isEmpty()) {
			return;
		}
		// This runs once per server tick, so each life drops by one tick per call.
		for (Entry entry : BOOK.tickLife(1)) {
			ServerPlayer master = server.getPlayerList().getPlayer(entry.masterId);
			LivingEntity body = find(server, entry);
			if (body == null) {
				// A mob body isn't loaded — keep the entry so its life ends once the body loads.
				if (entry.body == Body.MOB) {
					continue;
				}
				// The body isn't loaded — just drop the entry.
				BOOK.unbind(entry.zombieId);
				continue;
			}
			ZombieConversion.endLife(body, master, EndReason.LIFE);
		}
		// Every 20 ticks is once a second at the normal tick rate.
		if (now % 20L == 0L) {
			// Masters with finite-life zombies get a fresh self-state (remaining time moves).
			Set<UUID> masters = new HashSet<>();
			for (Entry entry : BOOK.all()) {
				// Only finite lives are counted here, because -1 and 0 leave no remaining time to
				// refresh.
				if (entry.lifeLeft > 0) {
					masters.add(entry.masterId);
				}
			}
			for (UUID m : masters) {
				ServerPlayer master = server.getPlayerList().getPlayer(m);
				if (master != null) {
					syncCaster(master);
				}
			}
		}
	}

	/** Resolves a tracked zombie body by id — player table first, then the loaded levels. */
	@Nullable
	static LivingEntity find(MinecraftServer server, Entry entry) {
		// The player table is checked first because player zombies are resolved without scanning
		// levels.
		ServerPlayer player = server.getPlayerList().getPlayer(entry.zombieId);
		if (player != null) {
			return player;
		}
		for (ServerLevel level : server.getAllLevels()) {
			if (level.getEntity(entry.zombieId) instanceof LivingEntity le) {
				return le;
			}
		}
		return null;
	}

	// ── Wire ─────────────────────────────────────────────────────────

	private static void changed(ServerPlayer master, LivingEntity zombie, boolean bound) {
		// After an unbind this entry is null, so the payload carries mode false and life -1.
		Entry entry = entry(zombie);
		trackerState(zombie, master.getId(), bound, entry);
		syncCaster(master);
		ZombieConversion.store().onRosterChanged(master);
	}

	private static void trackerState(LivingEntity zombie, int masterId, boolean tint,
			@Nullable Entry entry) {
		// Client-side levels send nothing.
		if (!(zombie.level() instanceof ServerLevel)) {
			return;
		}
		ZombieStatePayload payload = new ZombieStatePayload(ZombieStatePayload.Scope.TRACKER,
				masterId, 0, 0, zombie.level().getGameTime(),
				List.of(new ZombieStatePayload.Entry(zombie.getId(), tint,
						zombie instanceof Player,
						entry != null && entry.mode,
						entry == null ? -1 : entry.lifeLeft)));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(zombie, payload);
	}

	public static void syncCaster(ServerPlayer master) {
		// A player whose connection is not yet set gets no packet.
		if (master == null || master.connection == null) {
			return;
		}
		List<ZombieStatePayload.Entry> entries = new ArrayList<>();
		for (Entry entry : BOOK.zombiesOf(master.getUUID())) {
			// The entity id comes from bind time, and caster entries are always tinted.
			entries.add(new ZombieStatePayload.Entry(entry.entityId, true,
					entry.body == Body.PLAYER, entry.mode, entry.lifeLeft));
		}
		PacketDistributor.sendToPlayer(master, new ZombieStatePayload(
				ZombieStatePayload.Scope.CASTER, master.getId(), entries.size(),
				ZombieConversion.store().storedCount(master.getUUID()),
				master.level().getGameTime(), entries));
	}
}
