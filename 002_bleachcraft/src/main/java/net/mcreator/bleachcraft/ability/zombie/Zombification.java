/*
 * Keeps a shared ledger of zombie stacks for each caster and target pair, tells clients about it,
 * and sets off conversion. Kit hits and arrows fired by the caster go through add, which raises
 * stacks up to ten, sends stain cues and pushes a stack payload. Reaching ten schedules a
 * conversion deadline. The server tick takes the due deadlines and converts targets that are below
 * ten percent health, or were recently, then every 20 ticks drops decayed entries and sends zero
 * payloads. A death clears every mark on the dead entity.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.network.ZombieStacksPayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Zombie stacks per caster and target, and conversion once capped. */
@EventBusSubscriber(modid = "bleachcraft")
public final class Zombification {

	/**
	 * Ledger keyed by caster and target UUIDs, held in a ConcurrentHashMap. Reads treat an entry
	 * as live only while fewer than STACK_DECAY ticks have passed since its last stack, even
	 * before expire removes it.
	 */
	public static final class Book {
		public record Key(UUID caster, UUID target) {
		}

		/**
		 * The stack count stays between 0 and 10, and last is the game time of the latest stack.
		 * convertAt of -1 means no conversion is pending, and lowAt of Long.MIN_VALUE means the
		 * target was never seen below ten percent health.
		 */
		static final class Mark {
			int stacks;
			long last;
			boolean immune;
			long convertAt = -1L;
			long lowAt = Long.MIN_VALUE;
		}

		public record Add(int stacks, boolean changed, boolean stain, boolean capped) {
		}

		private final Map<Key, Mark> marks = new ConcurrentHashMap<>();

		/**
		 * A null or self pair returns an all-zero Add and records nothing. Each other call adds
		 * one stack, refreshes last and immune, and reports whether the count or the stain tier
		 * moved.
		 */
		public Add add(UUID caster, UUID target, long now, boolean immune) {
			if (caster == null || target == null || caster.equals(target))
				return new Add(0, false, false, false);
			Key key = new Key(caster, target);
			Mark m = marks.get(key);
			// A mark idle for STACK_DECAY ticks or more is thrown away, so this hit starts again
			// at one stack rather than continuing the old count.
			if (m != null && now - m.last >= ZombieKitMath.STACK_DECAY) {
				marks.remove(key);
				m = null;
			}
			if (m == null) {
				m = new Mark();
				marks.put(key, m);
			}
			int before = m.stacks;
			// Example: nine stacks become ten and capped is true. A further hit leaves ten, so
			// changed is false while capped stays true.
			m.stacks = Math.min(10, m.stacks + 1);
			m.last = now;
			// Immunity is overwritten on every hit, so it follows the target's current state.
			m.immune = immune;
			boolean capped = m.stacks >= 10;
			// The deadline is set only when none is pending. dueConverts resets it to -1 once it
			// has matured.
			if (capped && !immune && m.convertAt < 0L)
				m.convertAt = now + ZombieKitMath.CONVERT_DELAY;
			boolean stain = ZombieKitMath.stains(m.stacks) > ZombieKitMath.stains(before);
			// stain is true only when the new count crosses into a higher stains() tier than the
			// old one.
			return new Add(m.stacks, m.stacks != before, stain, capped);
		}

		public int stacks(UUID caster, UUID target, long now) {
			Mark m = caster == null || target == null ? null : marks.get(new Key(caster, target));
			return m == null || now - m.last >= ZombieKitMath.STACK_DECAY ? 0 : m.stacks;
		}

		public boolean immune(UUID caster, UUID target) {
			Mark m = caster == null || target == null ? null : marks.get(new Key(caster, target));
			return m != null && m.immune;
		}

		public long clearAt(UUID caster, UUID target) {
			Mark m = caster == null || target == null ? null : marks.get(new Key(caster, target));
			// Gives the game time at which the stacks decay, or 0 when there is no mark.
			return m == null ? 0L : m.last + ZombieKitMath.STACK_DECAY;
		}

		/**
		 * Re-arms conversion on fresh, capped, non-immune marks against this target. It is needed
		 * because dueConverts clears convertAt even when the conversion checks fail.
		 */
		public void recheck(UUID target, long now) {
			for (Map.Entry<Key, Mark> e : marks.entrySet()) {
				Mark m = e.getValue();
				if (e.getKey().target().equals(target) && m.stacks >= 10 && !m.immune && m.convertAt < 0L
						&& now - m.last < ZombieKitMath.STACK_DECAY)
					m.convertAt = now + ZombieKitMath.CONVERT_DELAY;
			}
		}

		/**
		 * Stamps the low-health time on every mark against this target, whichever caster owns it.
		 */
		public void noteLow(UUID target, long now) {
			for (Map.Entry<Key, Mark> e : marks.entrySet())
				if (e.getKey().target().equals(target))
					e.getValue().lowAt = now;
		}

		public boolean wasLow(Key key, long now) {
			Mark m = marks.get(key);
			// The window is CONVERT_DELAY plus two ticks, so a low reading taken shortly before
			// the deadline still counts when the tick runs.
			return m != null && m.lowAt != Long.MIN_VALUE && now - m.lowAt <= ZombieKitMath.CONVERT_DELAY + 2;
		}

		/**
		 * Every matured deadline is consumed, but only marks that have not decayed are returned.
		 * Marks stay in the ledger.
		 */
		public List<Key> dueConverts(long now) {
			List<Key> out = new ArrayList<>();
			for (Map.Entry<Key, Mark> e : marks.entrySet()) {
				Mark m = e.getValue();
				if (m.convertAt >= 0L && now >= m.convertAt) {
					m.convertAt = -1L;
					if (now - m.last < ZombieKitMath.STACK_DECAY)
						out.add(e.getKey());
				}
			}
			return out;
		}

		public List<Key> expire(long now) {
			List<Key> out = new ArrayList<>();
			// Removing through the entry iterator is supported by ConcurrentHashMap, so expired
			// entries are dropped while scanning.
			for (Iterator<Map.Entry<Key, Mark>> it = marks.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Key, Mark> e = it.next();
				if (now - e.getValue().last >= ZombieKitMath.STACK_DECAY) {
					out.add(e.getKey());
					it.remove();
				}
			}
			return out;
		}

		public boolean remove(UUID caster, UUID target) {
			return caster != null && target != null && marks.remove(new Key(caster, target)) != null;
		}

		/**
		 * Removes every mark on the target and returns the set of casters involved, so each caster
		 * can get a zero payload.
		 */
		public Set<UUID> clearTarget(UUID target) {
			Set<UUID> casters = new HashSet<>();
			marks.keySet().removeIf(k -> {
				if (!k.target().equals(target))
					return false;
				casters.add(k.caster());
				return true;
			});
			return casters;
		}

		public boolean isEmpty() {
			return marks.isEmpty();
		}

		public void clear() {
			marks.clear();
		}
	}

	/**
	 * One static ledger shared by the event handlers, the tick and the kit calls.
	 */
	static final Book BOOK = new Book();

	private Zombification() {
	}

	/** Conversion window: capped stacks and below ten percent health. */
	public static boolean convertReady(int stacks, double hp, double maxHp, boolean immune) {
		// Example: 1.5 of 20 health gives 0.075, which is below 0.10, so this is true. Zero health
		// or a zero max health gives false.
		return !immune && stacks >= 10 && maxHp > 0.0 && hp > 0.0 && hp / maxHp < 0.10;
	}

	/**
	 * Zombie stacks accrue only from kit hits and bow arrows by the zombie's own
	 * caster.
	 */
	public static boolean stacksFrom(boolean sourceIsCaster, boolean kitHit, boolean bowArrow) {
		return sourceIsCaster && (kitHit || bowArrow);
	}

	/**
	 * Immune victims: Quincy, boss, immune tag, placed story NPC, or
	 * creative/spectator player.
	 */
	public static boolean immune(boolean livingQuincy, boolean boss, boolean immuneTag, boolean placedStoryNpc,
			boolean creativeOrSpectator) {
		return livingQuincy || boss || immuneTag || placedStoryNpc || creativeOrSpectator;
	}

	/**
	 * A null entity counts as immune. Players are Quincy by a Race variable that is trimmed and
	 * compared without case; other entities are Quincy by their main faction.
	 */
	public static boolean immune(LivingEntity e) {
		if (e == null)
			return true;
		boolean creative = false;
		boolean quincy;
		if (e instanceof Player p) {
			creative = p.isCreative() || p.isSpectator();
			BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(p);
			quincy = v != null && v.Race != null && v.Race.trim().equalsIgnoreCase("quincy");
		} else {
			quincy = Factions.of(e).main() == FactionIdentity.Faction.QUINCY;
		}
		boolean boss = e instanceof HumanNpcEntity n && n.isBoss();
		boolean placed = e instanceof StoryNpc s && s.placed();
		return immune(quincy, boss, e.typeHolder().is(ZombieUtils.ZOMBIE_IMMUNE), placed, creative);
	}

	public static int stacks(ServerPlayer caster, LivingEntity target) {
		return caster == null || target == null ? 0
				: BOOK.stacks(caster.getUUID(), target.getUUID(), caster.level().getGameTime());
	}

	public static void addFromKit(ServerPlayer caster, LivingEntity target) {
		add(caster, target);
	}

	static void add(ServerPlayer caster, LivingEntity target) {
		// No stacks go to dead targets, existing zombies, targets the caster may not harm, or
		// DeadBoyEntity.
		if (caster == null || target == null || target == caster || !target.isAlive()
				|| ZombieRoster.isZombie(target) || !Allies.canHarm(caster, target)
				|| target instanceof DeadBoyEntity)
			return;
		long now = caster.level().getGameTime();
		boolean immune = immune(target);
		Book.Add add = BOOK.add(caster.getUUID(), target.getUUID(), now, immune);
		// At the cap the count does not change, so no cue or sound is sent, but sync still runs to
		// push the refreshed clear time.
		if (!add.changed()) {
			sync(caster, target, now);
			return;
		}
		// The cue seed XORs the caster's high UUID bits with the target's low bits, so each pair
		// gets a stable value.
		if (add.stain())
			ZombieServer.cueTarget(caster, target,
					ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.STAIN,
							now, now, target.position(), target.position(), target.getId(), 1,
							caster.getUUID().getMostSignificantBits() ^ target.getUUID().getLeastSignificantBits(),
							ZombieKitMath.stains(add.stacks()), add.stacks()));
		// This runs only on the hit that first reaches ten, since later hits at the cap leave
		// through the unchanged path above.
		if (add.capped() && immune)
			ZombieServer.sound(caster.level(), caster, target.position(), "immune");
		sync(caster, target, now);
	}

	static void sync(ServerPlayer caster, LivingEntity target, long now) {
		int stacks = BOOK.stacks(caster.getUUID(), target.getUUID(), now);
		boolean immune = BOOK.immune(caster.getUUID(), target.getUUID());
		ZombieStacksPayload payload = new ZombieStacksPayload(target.getId(), caster.getId(), stacks, immune,
				convertReady(stacks, target.getHealth(), target.getMaxHealth(), immune),
				BOOK.clearAt(caster.getUUID(), target.getUUID()));
		send(caster, target, payload);
	}

	/**
	 * The target's trackers, plus the target itself if it is a player, get the payload. The caster
	 * gets it directly unless the caster is the target, so nobody gets it twice.
	 */
	private static void send(@Nullable ServerPlayer caster, @Nullable Entity target, ZombieStacksPayload payload) {
		if (target != null && target.level() instanceof ServerLevel)
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, payload);
		if (caster != null && caster.connection != null && caster != target)
			PacketDistributor.sendToPlayer(caster, payload);
	}

	/**
	 * A clear payload is sent only if a mark actually existed.
	 */
	static void clear(ServerPlayer caster, LivingEntity target) {
		if (BOOK.remove(caster.getUUID(), target.getUUID()))
			send(caster, target, new ZombieStacksPayload(target.getId(), caster.getId(), 0, false, false, 0L));
	}

	/**
	 * Per-tick book maintenance: matured conversions, then stack clears every 20
	 * ticks.
	 */
	static void tick(MinecraftServer server, long now) {
		// Skipping an empty ledger keeps the per-tick cost near zero.
		if (BOOK.isEmpty())
			return;
		for (Book.Key key : BOOK.dueConverts(now)) {
			ServerPlayer caster = server.getPlayerList().getPlayer(key.caster());
			// Deadlines for offline casters, or for targets not loaded in the caster's level, are
			// dropped because dueConverts has already cleared them.
			if (caster == null || !(caster.level().getEntity(key.target()) instanceof LivingEntity target))
				continue;
			int stacks = BOOK.stacks(key.caster(), key.target(), now);
			boolean immune = BOOK.immune(key.caster(), key.target());
			// The second test passes health 1 of 100 so that only the stacks and immunity are
			// checked. A living target qualifies through a recent low reading even if it has since
			// healed above ten percent.
			if (convertReady(stacks, target.getHealth(), target.getMaxHealth(), immune)
					|| target.isAlive() && BOOK.wasLow(key, now)
							&& convertReady(stacks, 1.0, 100.0, immune))
				ZombieConversion.convert(caster, target);
		}
		// Expiry and the zero payloads run only every 20 ticks.
		if (now % 20L != 0L)
			return;
		for (Book.Key key : BOOK.expire(now)) {
			ServerPlayer caster = server.getPlayerList().getPlayer(key.caster());
			Entity target = caster == null ? null : caster.level().getEntity(key.target());
			// An entity id of -1 stands for a caster or target that could not be found. send then
			// skips that side.
			send(caster, target, new ZombieStacksPayload(target == null ? -1 : target.getId(),
					caster == null ? -1 : caster.getId(), 0, false, false, 0L));
		}
	}

	@SubscribeEvent
	public static void onDamagePost(LivingDamageEvent.Post event) {
		LivingEntity target = event.getEntity();
		// Only server-side hits with positive damage count. Any damage rechecks pending
		// conversions and records low health before the arrow filter below.
		if (target == null || target.level().isClientSide() || event.getInflictedDamage() <= 0.0F)
			return;
		if (!BOOK.isEmpty()) {
			long now = target.level().getGameTime();
			BOOK.recheck(target.getUUID(), now);
			if (target.getMaxHealth() > 0.0F && target.getHealth() / target.getMaxHealth() < 0.10)
				BOOK.noteLow(target.getUUID(), now);
		}
		Entity source = event.getSource().getEntity();
		// Only arrows whose direct entity is the arrow, owned by the caster, from a player who
		// holds the zombie ability, add stacks here.
		if (!(source instanceof ServerPlayer caster)
				|| !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow))
			return;
		if (arrow.getOwner() != caster || !ZombieUtils.hasZombie(caster))
			return;
		if (stacksFrom(true, false, true) && target.isAlive())
			add(caster, target);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// Deaths on the client, or with an empty ledger, are ignored.
		if (dead == null || dead.level().isClientSide() || BOOK.isEmpty())
			return;
		MinecraftServer server = dead.level().getServer();
		// Each caster with a mark on the dead entity is sent a zero payload. A caster that is
		// offline gets id -1 and only the trackers are told.
		for (UUID casterId : BOOK.clearTarget(dead.getUUID())) {
			ServerPlayer caster = server == null ? null : server.getPlayerList().getPlayer(casterId);
			send(caster, dead, new ZombieStacksPayload(dead.getId(), caster == null ? -1 : caster.getId(), 0, false,
					false, 0L));
		}
	}
}
