package net.mcreator.bleachcraft.ability.zombie;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.ZombieControlPayload;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Turning living targets into the caster's zombies, raising zombies from the
 * caster's kills, and ending a zombie's life.
 * <p>
 * What happens to a mob or player body, and the zombie store, are pluggable
 * drivers; each is installed or discovered by class name and defaults to
 * doing nothing.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieConversion {
	private ZombieConversion() {
	}

	/** The mob driver. Every default does nothing. */
	public interface Mobs {
		/** Takes control of a converted mob; true if it did. */
		default boolean convert(ServerPlayer caster, LivingEntity target) {
			return false;
		}

		/** Raises a zombie from a body the caster killed; true if one rose. */
		default boolean rise(ServerPlayer caster, LivingEntity body, DamageSource source) {
			return false;
		}

		/** Called when a mob zombie leaves the roster. */
		default void onUnbound(LivingEntity body, ZombieRoster.Entry from, ZombieRoster.EndReason reason) {
		}
	}

	/** The player driver. Every default does nothing. */
	public interface Players {
		/** Takes control of a converted player; true if it did. */
		default boolean convert(ServerPlayer caster, ServerPlayer target) {
			return false;
		}

		/** True when this zombie player's input is ignored. */
		default boolean dropsInput(ServerPlayer caster) {
			return false;
		}

		/** Called when a player zombie leaves the roster. */
		default void onUnbound(ServerPlayer player, ZombieRoster.Entry from, ZombieRoster.EndReason reason) {
		}
	}

	/** The zombie store. Defaults store nothing. */
	public interface Store {
		/** How many zombies are stored for the caster. */
		default int storedCount(UUID casterId) {
			return 0;
		}

		/** The control key press; with nothing installed it is refused. */
		default void press(ServerPlayer caster, boolean isShift) {
			ZombieServer.refuse(caster, "");
		}

		/** A control action from the client. */
		default void onControl(ServerPlayer caster, ZombieControlPayload payload) {
		}

		/**
		 * The caster is leaving with this zombie out. True means it has been stored
		 * and only the roster unbind is left to do.
		 */
		default boolean storeOnLeave(ServerPlayer caster, LivingEntity body, LeaveReason reason) {
			return false;
		}

		/** The caster's roster gained or lost a body. */
		default void onRosterChanged(ServerPlayer caster) {
		}
	}

	/** Why a caster is leaving. */
	public enum LeaveReason {
		/** The caster logged out. */
		LOGOUT,
		/** The caster died. */
		DEATH,
		/** The caster changed dimension. */
		DIMENSION,
		/** The server stopped. */
		SHUTDOWN
	}

	private static final Mobs NO_MOBS = new Mobs() {
	};
	private static final Players NO_PLAYERS = new Players() {
	};
	private static final Store NO_STORE = new Store() {
	};

	/**
	 * These stay null until install() or first access; the accessor then discovers and caches a
	 * driver.
	 */
	private static volatile Mobs mobs;
	private static volatile Players players;
	private static volatile Store store;

	public static void install(@Nullable Mobs value) {
		// Null installs the do-nothing default, so later access skips discovery.
		mobs = value == null ? NO_MOBS : value;
	}

	public static void install(@Nullable Players value) {
		players = value == null ? NO_PLAYERS : value;
	}

	public static void install(@Nullable Store value) {
		store = value == null ? NO_STORE : value;
	}

	/** The mob driver. Discovered when nobody called {@link #install}. */
	public static Mobs mobs() {
		Mobs m = mobs;
		if (m == null) {
			// The result is cached even when it is the fallback, so a missing class is looked up
			// only once.
			mobs = m = discover("net.mcreator.bleachcraft.ability.zombie.ZombieMobs", Mobs.class, NO_MOBS);
		}
		return m;
	}

	/** The player driver. Discovered when nobody called {@link #install}. */
	public static Players players() {
		Players p = players;
		if (p == null) {
			players = p = discover("net.mcreator.bleachcraft.ability.zombie.ZombieDriver", Players.class, NO_PLAYERS);
		}
		return p;
	}

	/** The zombie store. Discovered when nobody called {@link #install}. */
	public static Store store() {
		Store s = store;
		if (s == null) {
			store = s = discover("net.mcreator.bleachcraft.ability.zombie.ZombieStorage", Store.class, NO_STORE);
		}
		return s;
	}

	/**
	 * Find an implementation by class name: its static {@code INSTANCE} field if
	 * it has one of the right type, else a new instance from its no-arg
	 * constructor. Falls back to {@code fallback} when the class is absent, of the
	 * wrong type, or fails to load.
	 */
	static <T> T discover(String className, Class<T> type, T fallback) {
		try {
			Class<?> c = Class.forName(className);
			// The type is checked before anything is built, so a class of the wrong type is never
			// constructed.
			if (!type.isAssignableFrom(c)) {
				return fallback;
			}
			try {
				// getField finds only public fields. A null or mistyped INSTANCE falls through to
				// the constructor.
				Object v = c.getField("INSTANCE").get(null);
				if (type.isInstance(v)) {
					return type.cast(v);
				}
			} catch (NoSuchFieldException e) {
				// No INSTANCE field, so fall through to a no-arg constructor.
			}
			// A public no-arg constructor is needed; without one this throws and lands in the
			// warning fallback.
			return type.cast(c.getConstructor().newInstance());
		} catch (ClassNotFoundException missing) {
			// An absent class falls back silently, while a present but broken one logs a warning.
			return fallback;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			// A class that is present but broken falls back to the default, with a warning.
			BleachcraftMod.LOGGER.warn("Zombie: {} could not be loaded ({}); using the default", className,
					failure.toString());
			return fallback;
		}
	}

	/** True when this player is a zombie whose input is ignored. */
	public static boolean dropsInput(ServerPlayer caster) {
		// && short-circuits, so the driver is asked only about players that are bound zombies.
		return caster != null && ZombieRoster.isZombie(caster) && players().dropsInput(caster);
	}

	/**
	 * Turn {@code target} into the caster's zombie: bind it to the roster, then
	 * let the mob or player driver take the body.
	 *
	 * @return false when the target was refused (immune, full, already a zombie,
	 *         not an enemy) or the driver did not take it
	 */
	public static boolean convert(ServerPlayer caster, LivingEntity target) {
		// A caster at the cap, or a target that is already a zombie, immune, or not harmable, is
		// refused before anything is bound.
		if (caster == null || target == null || !target.isAlive() || target == caster
				|| ZombieRoster.isZombie(target) || Zombification.immune(target)
				|| !Allies.canHarm(caster, target) || ZombieRoster.atCap(caster.getUUID())) {
			return false;
		}
		// The body is bound before the driver runs, so the driver sees it as the caster's zombie.
		if (!ZombieRoster.bind(caster, target, ZombieRoster.Origin.CONVERTED)) {
			return false;
		}
		// A throwing driver counts as a refusal.
		boolean taken;
		try {
			taken = target instanceof ServerPlayer p
					? players().convert(caster, p)
					: mobs().convert(caster, target);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Zombie: convert failed: {}", failure.toString());
			taken = false;
		}
		if (!taken) {
			// Undo the bind.
			ZombieRoster.BOOK.unbind(target.getUUID());
			target.getPersistentData().remove("bc_zombie");
			if (!(target instanceof ServerPlayer)) {
				Ownership.set(target, null);
			}
			ZombieRoster.syncCaster(caster);
			return false;
		}
		// Pending zombification on the new zombie is cleared.
		Zombification.clear(caster, target);
		long now = caster.level().getGameTime();
		ZombieServer.cue(caster, ZombieCuePayload.of(
				caster.getId(), ZombieCuePayload.Move.PASSIVE,
				ZombieCuePayload.Kind.CONVERT,
				now, now, target.position(), target.position(), target.getId(), 1,
				target.getUUID().getLeastSignificantBits(),
				ZombieKitMath.ZOMBIE_LIFE));
		ZombieServer.sound(caster.level(), caster, target.position(), "convert_burst");
		// The crunch follows the burst one tick later.
		ZombieServer.soundLater(caster, target, 1, "convert_crunch");
		if (!(target instanceof ServerPlayer)) {
			ZombieServer.riseCracks(caster, target);
		}
		return true;
	}

	/**
	 * True when the caster's own kill of {@code corpse} may raise a zombie: not a
	 * zombie-end kill, not a zombie or ended zombie, not a dead boy, boss, immune
	 * type or placed story NPC, and the caster is under the cap.
	 */
	public static boolean mayRise(ServerPlayer caster, LivingEntity corpse, DamageSource source) {
		if (caster == null || corpse == null || corpse == caster || source == null) {
			return false;
		}
		// Only the caster's own kill counts, and a zombie-end kill never raises a zombie.
		if (source.getEntity() != caster || ZombieUtils.isZombieEnd(source)) {
			return false;
		}
		// endLife sets bc_zombie before its kill, so an ended zombie's corpse is refused here.
		if (corpse.getPersistentData().getBooleanOr("bc_zombie", false) || ZombieRoster.isZombie(corpse)) {
			return false;
		}
		if (corpse instanceof DeadBoyEntity) {
			return false;
		}
		if (corpse instanceof HumanNpcEntity boss
				&& boss.isBoss()) {
			return false;
		}
		if (corpse.typeHolder().is(ZombieUtils.ZOMBIE_IMMUNE)) {
			return false;
		}
		if (corpse instanceof StoryNpc storyNpc && storyNpc.placed()) {
			return false;
		}
		return !ZombieRoster.atCap(caster.getUUID());
	}

	/**
	 * A kill by a caster with a zombie out may raise a zombie. Runs last, so a
	 * cancelled death raises nothing.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		// LOWEST priority lets other handlers cancel first, so a cancelled death raises nothing.
		if (event.isCanceled()) {
			return;
		}
		LivingEntity corpse = event.getEntity();
		if (corpse == null || corpse.level().isClientSide()) {
			return;
		}
		if (!(event.getSource().getEntity() instanceof ServerPlayer caster) || !ZombieUtils.hasZombie(caster)) {
			return;
		}
		if (!mayRise(caster, corpse, event.getSource())) {
			return;
		}
		try {
			// A driver exception is logged and swallowed, so the death event still completes.
			if (mobs().rise(caster, corpse, event.getSource())) {
				long now = caster.level().getGameTime();
				ZombieServer.cue(caster,
						ZombieCuePayload.of(caster.getId(),
								ZombieCuePayload.Move.PASSIVE,
								ZombieCuePayload.Kind.RISE,
								now, now, corpse.position(), corpse.position(), corpse.getId(), 0,
								corpse.getUUID().getLeastSignificantBits(),
								ZombieKitMath.RISE_DELAY));
				ZombieServer.sound(caster.level(), caster, corpse.position(), "risen_out");
			}
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Zombie: rise failed: {}", failure.toString());
		}
	}

	/**
	 * End a zombie: unbind it, mark it so its corpse never rises, and kill it
	 * with zombie-end damage. The master, if given, hears the end.
	 */
	public static void endLife(LivingEntity zombie, @Nullable ServerPlayer master, ZombieRoster.EndReason reason) {
		if (zombie == null) {
			return;
		}
		// The body is unbound even when it is already dead or not on a server level.
		ZombieRoster.unbind(zombie, reason);
		if (!zombie.isAlive() || !(zombie.level() instanceof ServerLevel level)) {
			return;
		}
		// Marked before the kill so mayRise refuses the corpse.
		zombie.getPersistentData().putBoolean("bc_zombie", true);
		if (master != null) {
			ZombieServer.sound(level, master, zombie.position(), "zombie_end");
		}
		// Resetting the hurt cooldown stops a recent hit from swallowing the end damage.
		zombie.invulnerableTime = 0;
		// Kill outright when the zombie-end damage does not land.
		DamageSource zombieEnd = ZombieUtils.zombieEnd(level,
				master != null && master.level() == level ? master : null);
		// The damage is at least 1,000,000 or 100 times max health: max 20 gives 1,000,000, and
		// max 50,000 gives 5,000,000.
		if (!zombie.hurtServer(level, zombieEnd, Math.max(1_000_000f, zombie.getMaxHealth() * 100f))
				&& zombie.isAlive()) {
			zombie.kill(level);
		}
	}

	/**
	 * The master is leaving: entries whose body cannot be found are unbound, mob
	 * zombies the store takes are unbound as stored, and every other zombie is
	 * ended.
	 */
	public static void masterLeft(ServerPlayer master, LeaveReason reason) {
		if (master == null || master.level().getServer() == null) {
			return;
		}
		for (ZombieRoster.Entry e : ZombieRoster.zombiesOf(master.getUUID())) {
			LivingEntity body = ZombieRoster.find(master.level().getServer(), e);
			if (body == null) {
				// With no body to end, only the roster entry is dropped.
				ZombieRoster.BOOK.unbind(e.zombieId);
				continue;
			}
			// Only mob zombies are offered to the store, so player zombies are always ended.
			if (e.body == ZombieRoster.Body.MOB) {
				boolean stored;
				try {
					stored = store().storeOnLeave(master, body, reason);
				} catch (RuntimeException failure) {
					BleachcraftMod.LOGGER.warn("Zombie: store on leave failed: {}", failure.toString());
					stored = false;
				}
				if (stored) {
					// A stored zombie is unbound as STORED and left alive.
					ZombieRoster.unbind(body, ZombieRoster.EndReason.STORED);
					continue;
				}
			}
			endLife(body, master, ZombieRoster.EndReason.MASTER_LEFT);
		}
	}
}
