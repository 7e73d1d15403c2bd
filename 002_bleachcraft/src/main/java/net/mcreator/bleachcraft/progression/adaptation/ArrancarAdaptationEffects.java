package net.mcreator.bleachcraft.progression.adaptation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side effects of kept Arrancar adaptations: outgoing-damage scaling and on-hit effects resolved
 * through {@link #hit(LivingEntity, LivingEntity, float, Source, Hurt)}, Pale Precision's crit bonus,
 * Predator's Pounce's sonido window, the Tide Shell ward, and the persistent sonido-speed modifier.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarAdaptationEffects {
  /** Venom Barb: number of delayed bites the venom is split into. */
  static final int VENOM_PULSES = 3;
  /**
   * Ticks between Venom Barb bites. The first bite lands one interval after the hit.
   */
  static final int VENOM_INTERVAL = 20;
  /** Needle Maw's bonus applies to targets below this fraction of their max health. */
  static final float NEEDLE_MAW_BELOW = 0.35F;
  /** How long a Marked Impact mark lasts, in ticks. */
  static final int MARK_TICKS = 100;
  /** Predator's Pounce: the window after a sonido in which the next strike gets the bonus. */
  static final int POUNCE_TICKS = 40;
  /**
   * Most ticks allowed between Crushing Weight M1 hits in one chain.
   */
  static final int CRUSH_WINDOW = 80;
  /**
   * Prism Gaze gives no bonus within this many blocks.
   */
  static final double PRISM_NEAR = 4.0;
  /**
   * Prism Gaze gives its full bonus at or beyond this many blocks.
   */
  static final double PRISM_FAR = 14.0;
  /** Tide Shell triggers below 40% HP. */
  static final float SHELL_BELOW = 0.4F;
  /**
   * Ticks a Tide Shell ward lasts.
   */
  static final int SHELL_TICKS = 120;
  /**
   * Ticks from one Tide Shell trigger until the next is allowed.
   */
  static final int SHELL_COOLDOWN = 900;
  /**
   * Ticks of slow from Binding Tendrils.
   */
  static final int BIND_TICKS = 40;
  /**
   * Ticks of slow from a crush.
   */
  static final int CRUSH_SLOW_TICKS = 20;

  // --- Outgoing hits ---
  /** How a blow was dealt; every source but ARTS is a strike and carries on-hit traits. */
  public enum Source {
    M1, INSTINCT, RELEASE, ARTS;
    public boolean strike() {
      return this != ARTS;
    }
  }

  /** The deferred hurt: apply this blow's damage through the caller's path, report landing. */
  @FunctionalInterface
  public interface Hurt {
    boolean apply(float damage);
  }

  // --- Constants ---
  /** The persistent sonido-speed modifier, managed by {@link #refresh}. */
  static final Identifier SPEED_ID =
      Identifier.fromNamespaceAndPath("bleachcraft", "adaptation_sonido_instinct");
  /** The Tide Shell absorption-cap modifier. */
  static final Identifier SHELL_ID =
      Identifier.fromNamespaceAndPath("bleachcraft", "adaptation_tide_shell");
  /**
   * ARGB colours for the dust bursts.
   */
  private static final int VENOM = 0xFF66D66B;
  private static final int BLOOD = 0xFFB01E2E;
  private static final int MARK = 0xFFE8364A;
  private static final int TENDRIL = 0xFF9966C6;

  /** One outgoing blow on the wrap stack. */
  private record Blow(ServerPlayer player, Source source, @Nullable Blow outer) {}

  /**
   * Stack of the blows currently inside hurt.apply on this thread, innermost on top; critBonus
   * reads it to tell whether a swing belongs to a wrapped strike.
   */
  private static final ThreadLocal<Blow> CURRENT = new ThreadLocal<>();
  /** Non-zero while a deferred status follow-up lands — no on-hit rolls, no crit, no recursion. */
  private static final ThreadLocal<int[]> QUIET = ThreadLocal.withInitial(() -> new int[1]);

  private record Mark(UUID owner, long until) {}

  /**
   * Crushing Weight chain: current target, landed hits so far, and the tick of the last hit.
   */
  private record Count(UUID target, int hits, long last) {}

  /**
   * The ward a shell added and the tick it expires.
   */
  private record Shell(float amount, long until) {}

  private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();
  private static final Map<UUID, Count> CRUSH = new ConcurrentHashMap<>();
  private static final Map<UUID, Long> POUNCE = new ConcurrentHashMap<>();
  private static final Map<UUID, Shell> SHELLS = new ConcurrentHashMap<>();
  private static final Map<UUID, Long> SHELL_READY = new ConcurrentHashMap<>();

  private ArrancarAdaptationEffects() {}

  /**
   * Applies {@code hurt} for a kit blow, scaled by the caster's kept adaptations, then resolves the
   * on-hit effects from the health actually lost. Passes straight through unless the caster is a player
   * with kept adaptations and no quiet follow-up is running.
   */
  public static boolean hit(
      LivingEntity caster, LivingEntity target, float damage, Source source, Hurt hurt) {
    if (!(caster instanceof ServerPlayer player)
        || target == null
        || target == caster
        || QUIET.get()[0] > 0
        || !(player.level() instanceof ServerLevel level)) {
      // Non-players, self-hits, quiet follow-ups and non-server levels take the unscaled path.
      return hurt.apply(damage);
    }
    Map<ArrancarAdaptation, Integer> kept = ArrancarAdaptations.kept(player);
    if (kept.isEmpty()) return hurt.apply(damage);
    long now = level.getGameTime();
    UUID id = player.getUUID();

    float scale = 1.0F;
    boolean marked = false;
    boolean pounce = false;
    boolean crushing = false;
    if (source.strike()) {
      // Bonuses multiply rather than add. Two 20% bonuses give 1.2 * 1.2 = 1.44.
      scale *= bonus(kept, ArrancarAdaptation.PREDATOR_INSTINCT);
      // Needle Maw: extra damage against targets below 35% health.
      if (target.getHealth() < target.getMaxHealth() * NEEDLE_MAW_BELOW)
        scale *= bonus(kept, ArrancarAdaptation.NEEDLE_MAW);
      Mark mark = MARKS.get(target.getUUID());
      if (kept.containsKey(ArrancarAdaptation.MARKED_IMPACT)
          && mark != null
          && mark.owner().equals(id)
          && mark.until() >= now) {
        marked = true;
        scale *= bonus(kept, ArrancarAdaptation.MARKED_IMPACT);
      }
      Long window = POUNCE.get(id);
      if (kept.containsKey(ArrancarAdaptation.PREDATORS_POUNCE)
          && window != null
          && window >= now) {
        pounce = true;
        scale *= bonus(kept, ArrancarAdaptation.PREDATORS_POUNCE);
      }
      if (source == Source.M1 && kept.containsKey(ArrancarAdaptation.CRUSHING_WEIGHT)) {
        Count count = CRUSH.get(id);
        // The third M1 on the same target crushes, if each gap is at most CRUSH_WINDOW ticks. For
        // hits at 0 and 40, a hit at 100 crushes because 100 - 40 = 60 <= 80.
        crushing =
            count != null
                && count.target().equals(target.getUUID())
                && count.hits() >= 2
                && now - count.last() <= CRUSH_WINDOW;
        if (crushing) scale *= bonus(kept, ArrancarAdaptation.CRUSHING_WEIGHT);
      }
    } else {
      scale *= bonus(kept, ArrancarAdaptation.CERO_COMPRESSION);
      int prism = kept.getOrDefault(ArrancarAdaptation.PRISM_GAZE, 0);
      if (prism > 0) {
        // For example, a value of 20 at 9 blocks gives 0.2 * 0.5 = 0.1, so the scale is 1.1.
        double reach = ArrancarAdaptation.PRISM_GAZE.value(prism) / 100.0;
        scale *= 1.0F + (float) (reach * prismReach(player.distanceTo(target)));
      }
    }

    // Health plus absorption, read before the blow, so lost counts damage the absorption took.
    float before = target.getHealth() + target.getAbsorptionAmount();
    Blow outer = CURRENT.get();
    CURRENT.set(new Blow(player, source, outer));
    boolean landed;
    try {
      landed = hurt.apply(damage * scale);
    } finally {
      // Restoring the outer blow keeps a nested hit from leaving the stack pointing at a finished
      // blow. The outermost blow clears the slot instead.
      if (outer == null) CURRENT.remove();
      else CURRENT.set(outer);
    }
    // A blow that did not land uses up no mark, pounce window or crush count.
    if (!landed) return false;

    // Health actually lost, absorbed damage included — a fully blocked blow lost none and resolves none.
    float lost =
        Math.max(
            0.0F, before - (target.isAlive() ? target.getHealth() + target.getAbsorptionAmount() : 0));
    if (source.strike()) {
      if (marked) {
        MARKS.remove(target.getUUID());
        burst(level, target, MARK, ParticleTypes.CRIT, 14);
      }
      if (pounce) POUNCE.remove(id);
      if (source == Source.M1 && kept.containsKey(ArrancarAdaptation.CRUSHING_WEIGHT)) {
        if (crushing) {
          // A crush clears the chain, so the next crush needs three more hits.
          CRUSH.remove(id);
          CombatDebuffService.slow(player, target, CRUSH_SLOW_TICKS, 1, "adaptation_crushing_weight");
          level.sendParticles(
              ParticleTypes.CRIT,
              target.getX(),
              target.getY() + target.getBbHeight() * 0.5,
              target.getZ(),
              10,
              0.3,
              0.2,
              0.3,
              0.15);
        } else {
          Count count = CRUSH.get(id);
          // Any other target, or a gap over CRUSH_WINDOW, restarts the chain at 1.
          boolean same = count != null && count.target().equals(target.getUUID()) && now - count.last() <= CRUSH_WINDOW;
          CRUSH.put(id, new Count(target.getUUID(), same ? count.hits() + 1 : 1, now));
        }
      }
      // Venom and Blood Draw scale with health actually lost, so a fully blocked blow yields
      // neither.
      if (lost > 0) {
        int venom = kept.getOrDefault(ArrancarAdaptation.VENOM_BARB, 0);
        if (venom > 0) venom(level, player, target, lost * (float) (ArrancarAdaptation.VENOM_BARB.value(venom) / 100.0));
        int draw = kept.getOrDefault(ArrancarAdaptation.BLOOD_DRAW, 0);
        if (draw > 0 && player.isAlive()) {
          player.heal(lost * (float) (ArrancarAdaptation.BLOOD_DRAW.value(draw) / 100.0));
          burst(level, player, BLOOD, null, 4);
        }
      }
      int tendrils = kept.getOrDefault(ArrancarAdaptation.BINDING_TENDRILS, 0);
      if (tendrils > 0
          && (source == Source.INSTINCT || source == Source.RELEASE)
          && target.isAlive()) {
        // One Slowness level per 15 points of the rolled value.
        int stacks = (int) Math.round(ArrancarAdaptation.BINDING_TENDRILS.value(tendrils) / 15.0);
        CombatDebuffService.slow(player, target, BIND_TICKS, Math.max(0, stacks - 1), "adaptation_binding_tendrils");
        burst(level, target, TENDRIL, null, 6);
      }
    } else if (target.isAlive()) {
      // Arts place marks and strikes consume them. A mark is only placed on a target still alive.
      if (kept.containsKey(ArrancarAdaptation.MARKED_IMPACT))
        MARKS.put(target.getUUID(), new Mark(id, now + MARK_TICKS));
      int chorus = kept.getOrDefault(ArrancarAdaptation.DOMINION_CHORUS, 0);
      if (chorus > 0)
        CombatDebuffService.weakened(player,
            target,
            (int) Math.round(ArrancarAdaptation.DOMINION_CHORUS.value(chorus) * 20),
            0,
            "adaptation_dominion_chorus");
    }
    return true;
  }

  /** 1 + the tier's bonus as a multiplier, or 1 when the adaptation is not kept. */
  private static float bonus(Map<ArrancarAdaptation, Integer> kept, ArrancarAdaptation adaptation) {
    int tier = kept.getOrDefault(adaptation, 0);
    return tier <= 0 ? 1.0F : 1.0F + (float) (adaptation.value(tier) / 100.0);
  }

  /** Prism Gaze's reach scaler: nothing within {@link #PRISM_NEAR} blocks, the full bonus past {@link #PRISM_FAR}. */
  static double prismReach(double distance) {
    // (9 - 4) / (14 - 4) = 0.5. Distances of 4 or less give 0, and 14 or more give 1.
    return Math.max(0.0, Math.min(1.0, (distance - PRISM_NEAR) / (PRISM_FAR - PRISM_NEAR)));
  }

  /** Runs a deferred follow-up with the adaptation effects suppressed. */
  public static void quietly(Runnable step) {
    // A depth counter rather than a flag, so nested quiet steps stay suppressed until the
    // outermost one ends.
    int[] depth = QUIET.get();
    depth[0]++;
    try {
      step.run();
    } finally {
      depth[0]--;
    }
  }

  /**
   * Pale Precision: the crit-chance bonus (0..1) for {@code attacker}'s current swing, or 0. Only
   * applies inside one of the attacker's own wrapped strikes.
   */
  public static float critBonus(ServerPlayer attacker) {
    Blow blow = CURRENT.get();
    // The player is compared by identity, so a swing by a different player reads no bonus.
    if (blow == null
        || blow.player() != attacker
        || !blow.source().strike()
        || QUIET.get()[0] > 0) return 0.0F;
    return (float) (ArrancarAdaptations.value(attacker, ArrancarAdaptation.PALE_PRECISION) / 100.0);
  }

  // --- Sonido instinct window ---
  /** Arms Predator's Pounce after a sonido. */
  public static void onSonido(ServerPlayer player) {
    if (player == null) return;
    if (ArrancarAdaptations.tier(player, ArrancarAdaptation.PREDATORS_POUNCE) > 0)
      POUNCE.put(player.getUUID(), player.level().getGameTime() + POUNCE_TICKS);
  }

  /** Venom Barb's bites — the total split into delayed hits, each dealt quietly. */
  private static void venom(ServerLevel level, ServerPlayer player, LivingEntity target, float total) {
    if (total <= 0) return;
    // For example, 12 health lost with a value of 25 gives a total of 3, dealt as 1 at 20, 40 and
    // 60 ticks.
    float each = total / VENOM_PULSES;
    for (int i = 1; i <= VENOM_PULSES; i++) {
      ArrancarKendoKit.later(
          level,
          i * VENOM_INTERVAL,
          () -> {
            // The target may die or leave between scheduling and firing, so each bite checks again
            // before hurting.
            if (!target.isAlive() || target.isRemoved() || target.level() != level || player.isRemoved()) return;
            // The bite runs quietly so it rolls no on-hit effects, crit or further venom of its
            // own.
            quietly(
                () -> {
                  // The bite clears hurt immunity so a recent blow can't swallow it, then restores
                  // the old immunity and velocity so the pulse adds no knockback. hurtMarked sends
                  // the restored motion to the client.
                  int immunity = target.invulnerableTime;
                  Vec3 motion = target.getDeltaMovement();
                  target.invulnerableTime = 0;
                  boolean landed = AbilityHurtSound.muted(() -> target.hurtServer(level, player.damageSources().playerAttack(player), each));
                  target.invulnerableTime = immunity;
                  target.setDeltaMovement(motion);
                  target.hurtMarked = true;
                  if (landed) burst(level, target, VENOM, ParticleTypes.ITEM_SLIME, 5);
                });
          });
    }
  }

  private static void burst(ServerLevel level, LivingEntity at, int color, @Nullable SimpleParticleType extra, int count) {
    double y = at.getY() + at.getBbHeight() * 0.6;
    level.sendParticles(new DustParticleOptions(color, 1.1F), at.getX(), y, at.getZ(), count, 0.25, 0.3, 0.25, 0.0);
    if (extra != null)
      level.sendParticles(extra, at.getX(), y, at.getZ(), Math.max(2, count / 2), 0.25, 0.25, 0.25, 0.05);
  }

  // --- Persistent speed ---
  /** Applies, updates or removes the sonido-speed modifier to match the player's adaptations. */
  public static void refresh(ServerPlayer player) {
    AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed == null) return;
    double bonus = ArrancarAdaptations.moveSpeedBonus(player);
    if (bonus <= 0) {
      speed.removeModifier(SPEED_ID);
      return;
    }
    AttributeModifier current = speed.getModifier(SPEED_ID);
    // This skips re-adding the modifier when the amount is unchanged.
    if (current != null && current.amount() == bonus) return;
    speed.addOrUpdateTransientModifier(
        new AttributeModifier(SPEED_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
  }

  /** Expires shells and re-checks the speed modifier once a second per player. */
  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    long now = player.level().getGameTime();
    Shell shell = SHELLS.get(player.getUUID());
    // Shell expiry is checked every tick, not only on the refresh tick.
    if (shell != null && now >= shell.until()) dropShell(player, shell);
    // Offsetting by entity id spreads the refreshes across ticks instead of running every player
    // on the same tick.
    if (now % 20 == player.getId() % 20) refresh(player);
  }

  // --- Tide Shell ---
  /**
   * After taking damage below {@link #SHELL_BELOW} health, grants a short absorption ward, at most once
   * per {@link #SHELL_COOLDOWN} ticks.
   */
  @SubscribeEvent
  public static void onDamaged(LivingDamageEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)
        || !player.isAlive()
        || !(player.level() instanceof ServerLevel level)) return;
    int tier = ArrancarAdaptations.tier(player, ArrancarAdaptation.TIDE_SHELL);
    // This runs after the damage, so it tests the health that remains.
    if (tier <= 0 || player.getHealth() >= player.getMaxHealth() * SHELL_BELOW) return;
    long now = level.getGameTime();
    Long ready = SHELL_READY.get(player.getUUID());
    // The cooldown counts from the trigger, so it is independent of the 120-tick shell life.
    if (ready != null && now < ready) return;
    // For example, 20 max health with a value of 30 gives a 6-point ward.
    float amount = player.getMaxHealth() * (float) (ArrancarAdaptation.TIDE_SHELL.value(tier) / 100.0);
    AttributeInstance max = player.getAttribute(Attributes.MAX_ABSORPTION);
    if (max == null || amount <= 0) return;
    // The cap is raised before adding absorption, since setAbsorptionAmount clamps to the
    // MAX_ABSORPTION attribute.
    max.addOrUpdateTransientModifier(new AttributeModifier(SHELL_ID, amount, AttributeModifier.Operation.ADD_VALUE));
    player.setAbsorptionAmount(player.getAbsorptionAmount() + amount);
    SHELLS.put(player.getUUID(), new Shell(amount, now + SHELL_TICKS));
    SHELL_READY.put(player.getUUID(), now + SHELL_COOLDOWN);
    level.sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.7, 0.5, 0.1);
    level.sendParticles(ParticleTypes.BUBBLE_POP, player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.5, 0.7, 0.5, 0.02);
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.7F, 1.2F);
  }

  /**
   * Strips this shell's ward, clamped to whatever absorption is actually left, and removes its
   * absorption-cap modifier.
   */
  private static void dropShell(ServerPlayer player, Shell shell) {
    SHELLS.remove(player.getUUID());
    // Only what is left of this shell's ward is removed. Absorption the damage already used up is
    // not taken twice, and absorption above the shell amount stays.
    float left = Math.min(player.getAbsorptionAmount(), shell.amount());
    if (left > 0) player.setAbsorptionAmount(player.getAbsorptionAmount() - left);
    AttributeInstance max = player.getAttribute(Attributes.MAX_ABSORPTION);
    if (max != null) max.removeModifier(SHELL_ID);
  }

  /**
   * Per-player state is dropped on logout. The shell's ward and cap are stripped, and marks this
   * player placed on others are removed.
   */
  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    UUID id = event.getEntity().getUUID();
    if (event.getEntity() instanceof ServerPlayer player) {
      Shell shell = SHELLS.get(id);
      if (shell != null) dropShell(player, shell);
    }
    CRUSH.remove(id);
    POUNCE.remove(id);
    SHELL_READY.remove(id);
    MARKS.values().removeIf(mark -> mark.owner().equals(id));
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    if (MARKS.isEmpty() && CRUSH.isEmpty()) return;
    long now = event.getServer().overworld().getGameTime();
    // Overworld game time is the clock here. Entries are also checked against their timestamps
    // when read, so the sweep only bounds map size.
    if (now % 200 != 0) return; // ~10 s sweep of the timestamp-expiring trackers
    MARKS.values().removeIf(mark -> mark.until() < now);
    CRUSH.values().removeIf(count -> now - count.last() > CRUSH_WINDOW);
    POUNCE.values().removeIf(until -> until < now);
  }
}
