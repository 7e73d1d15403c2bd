package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Halloween event's human NPCs: Giselle Gewelle and the Risen. Each is moved by a {@link Driver}; the
 * duel brain only ticks when the driver hands it a foe (see {@link DrivenBrain}). */
public final class HalloweenNpcs {
    private HalloweenNpcs() {}

    /**
     * Both the kit id and the entity setup id use this constant, so the two always match.
     */
    public static final String GISELLE_ID = "giselle_gewelle";

    /** Reiatsu colour of Giselle and her zombies. */
    public static final int ZOMBIE_REIATSU = 0x1C2A63;

    private static final int D = -1;

    /** Giselle's look: her Quincy uniform and bow, on the zombie reiatsu colour. */
    static final NpcLook GISELLE_LOOK = new NpcLook(true, 33, 0x33467A, 40, 0x1154C6, 42, D, 1.0, 0xE6D3C8,
            "slots|torso=giselle_uniform_shirt;legs=giselle_uniform_pants;head=quincy_hat_giselle",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, ZOMBIE_REIATSU, D, D, D, List.of(), 0);

    public static NpcLook giselleLook() {
        return GISELLE_LOOK;
    }

    /** The bow Giselle fights with. */
    private static ItemStack zombieBow() {
        // A fresh stack on each call, so the kit's weapon supplier and the held slot never share
        // one mutable stack.
        return new ItemStack(BleachItems.BOW_SPIRIT_ZOMBIE.get());
    }

    // ---- Giselle ----------------------------------------------------------------------------------------------
    static final ShinigamiKit GISELLE = ShinigamiKit.kit(GISELLE_ID, "Sternritter Z", 0, "Sternritter")
            .sternritter("Z", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("Giselle Gewelle, Z - The Zombie: the bone bow at range, her horde in front of her.")
            .named("Giselle", "Gewelle", "", GISELLE_LOOK, HalloweenNpcs::zombieBow)
            .palette(ZOMBIE_REIATSU)
            .body(520.0, 0.3, 0.6, 64.0)
            .band(9.0, 16.0)
            .chain(2, 3, 18, 30, 4.0f)
            .guard(0, 0, 0)
            .flash(0.35, 0.2, 60)
            .pressure(4)
            .tempo(22, 36, 4)
            .kidoCooldowns(1.0)
            .lowHealth(0.0)
            .moves(
                    ShinigamiKit.move("charged_shot").range(8.0, 26.0).weight(2).chant(14).armored().cooldown(120),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(80),
                    /* Escaping at close range leads straight into a charged shot. */
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE).range(0.0, 8.0).then("charged_shot")
            )
            .punish("charged_shot", "chain")
            .build();

    // ---- the Risen --------------------------------------------------------------------------------------------
    /** The risen dead: each borrows the rig of {@code lookKit}, fights by its own {@code kit} and is sized by
     * {@code scale}. */
    public enum Risen {
        /**
         * The look kit only dresses the body. Health, speed, moves and the brain all come from the
         * fourth argument.
         */
        SHAMBLER("Risen Unseated", ShinigamiKits.SIXTH_SWORDSMAN, 1.0, ShinigamiKit.kit("risen_shambler", "Risen Unseated", 0, "Unseated")
                .summary("A risen Unseated officer: its katana chain.").palette(0x5B2A1F).body(30.0, 0.2, 0.2, 48.0)
                .band(0.0, 2.5).chain(2, 3, 12, 22, 4.5f).guard(0, 0, 0).flash(0, 0.0, 400).pressure(5).tempo(24, 40, 6).kidoCooldowns(1.0).lowHealth(0.0)
                .moves(ShinigamiKit.move("strike").range(0.0, 3.5).weight(1).cooldown(80)).build()),
        RUNNER("Risen Onmitsukido", ShinigamiKits.ONMITSUKIDO_ASSASSIN, 0.92, ShinigamiKit.kit("risen_runner", "Risen Onmitsukido", 2, "Unseated")
                .summary("A risen Onmitsukido: a flash-step in, a dash cut.").palette(0x5B2A1F).body(18.0, 0.26, 0.1, 48.0)
                .band(0.0, 3.0).chain(2, 3, 14, 24, 4.0f).guard(0, 0, 0).flash(0.3, 0.4, 140).pressure(5).tempo(18, 30, 4).kidoCooldowns(1.0).lowHealth(0.0)
                .moves(
                        ShinigamiKit.move("shunpo_in").range(4.0, 14.0).weight(2).cooldown(140).tags(ShinigamiKit.Tag.CLOSER).then("chain"),
                        ShinigamiKit.move("tobikomi").range(2.0, 6.0).weight(2).cooldown(60)
                )
                .build()),
        BRUTE("Risen 11th Division", ShinigamiKits.ELEVENTH_BERSERKER, 1.4, ShinigamiKit.kit("risen_brute", "Risen 11th Division", 11, "Unseated")
                .summary("A risen 11th Division brute: heavy cuts; its overhead slam is told in red.").palette(0x5B2A1F).body(90.0, 0.19, 0.8, 48.0)
                .band(0.0, 3.0).chain(2, 3, 18, 30, 6.0f).guard(0, 0, 0).flash(0, 0.0, 400).pressure(6).tempo(26, 42, 6).kidoCooldowns(1.0).lowHealth(0.0)
                .moves(ShinigamiKit.move("strike").range(0.0, 3.5).weight(1).cooldown(80)).build()),
        KIDO("Risen Kido Corps", ShinigamiKits.KIDO_CORPS_ARTILLERY, 1.0, ShinigamiKit.kit("risen_kido", "Risen Kido Corps", 0, "Unseated")
                .summary("A risen Kido Corps officer: Hado from range.").palette(0x5B2A1F).body(24.0, 0.22, 0.1, 48.0)
                .band(10.0, 14.0).chain(1, 2, 20, 30, 3.5f).guard(0, 0, 0).flash(0.2, 0.0, 120).pressure(3).tempo(40, 60, 6).kidoCooldowns(1.0).lowHealth(0.0)
                .moves(
                        ShinigamiKit.move("shakkaho").range(5.0, 20.0).weight(3).chant(8).tags(ShinigamiKit.Tag.RANGED),
                        ShinigamiKit.move("byakurai").range(6.0, 22.0).weight(2).chant(8).tags(ShinigamiKit.Tag.RANGED),
                        ShinigamiKit.move("sokatsui").range(5.0, 16.0).weight(1).chant(12).tags(ShinigamiKit.Tag.RANGED)
                )
                .build());

        public final String name;
        /** The kit whose rig the body is spawned with. */
        final ShinigamiKit lookKit;
        /** Body scale attribute. */
        public final double scale;
        /** The kit the brain fights by; also gives health and speed. */
        final ShinigamiKit kit;

        Risen(String name, ShinigamiKit lookKit, double scale, ShinigamiKit kit) {
            this.name = name;
            this.lookKit = lookKit;
            this.scale = scale;
            this.kit = kit;
        }

        /** Max health taken from the fighting kit. */
        public double health() {
            return kit.health();
        }
    }

    /** What moves a driven NPC: {@link #hold} is asked first, then {@link #target} picks a foe (or none). */
    public interface Driver {
        /**
         * True skips the whole tick, including the foe lookup and any disengage.
         */
        boolean hold(HumanNpcEntity npc, ServerLevel level, long now);

        /**
         * A null, dead or removed entity all mean no fight.
         */
        @Nullable LivingEntity target(HumanNpcEntity npc, ServerLevel level, long now);

        /** Whether a lethal hit is absorbed instead of killing. */
        default boolean absorbsLethal(HumanNpcEntity npc, ServerLevel level, float amount) {
            return false;
        }

        /**
         * Driven NPCs are mortal unless a driver overrides this.
         */
        default boolean mortal() {
            return true;
        }

        /** Hyper armour regardless of whether the NPC is fighting. */
        default boolean armoured(HumanNpcEntity npc) {
            return false;
        }

        /** Called when the NPC dies. */
        default void onDeath(HumanNpcEntity npc, ServerLevel level) {}
    }

    /** Brain that asks the {@link Driver} for hold and target first, and only ticks the
     * {@link ShinigamiDuelBrain} while there is a living foe. */
    static final class DrivenBrain implements HumanNpcBrain {
        private final HumanNpcEntity npc;
        private final ShinigamiDuelBrain duel;
        private final Driver driver;
        private boolean fighting;

        DrivenBrain(HumanNpcEntity npc, ShinigamiKit kit, Driver driver) {
            this.npc = npc;
            this.duel = new ShinigamiDuelBrain(npc, kit);
            this.driver = driver;
        }

        @Override
        public void tick(ServerLevel level, long now) {
            // A held tick also skips the disengage below, so a fight in progress stays flagged
            // until a tick that is not held finds no foe.
            if (driver.hold(npc, level, now)) {
                return;
            }
            LivingEntity foe = driver.target(npc, level, now);
            // A dead or removed foe counts as none. The fighting flag makes the disengage run
            // once, on the tick the foe is lost, not on every idle tick after it.
            if (foe == null || !foe.isAlive() || foe.isRemoved()) {
                /* No foe: a body that was fighting disengages here. */
                if (fighting) {
                    fighting = false;
                    npc.duel(null);
                    duel.disengage();
                }
                return;
            }
            /* Keep the home point on the NPC itself so it is not tethered back anywhere. */
            npc.setHome(npc.position());
            // Engaging runs only when the foe changes. The same foe on later ticks goes straight
            // to the duel tick.
            if (npc.target() != foe) {
                if (npc.target() != null) {
                    /* Switching foes: drop the old fight first. */
                    duel.disengage();
                }
                npc.duel(foe);
                if (npc.target() != foe) {
                    /* duel() did not take the foe; target it directly. */
                    npc.setTargetEntity(foe);
                    duel.engaged(level, foe, now);
                }
            }
            // Set before the duel ticks. The event forwards below all check this flag, so the duel
            // hears of damage, defended attacks, kendo clips and death only while it has a foe.
            fighting = true;
            duel.tick(level, now);
        }

        @Override
        public void onHurt(ServerLevel level, LivingEntity attacker) {
            // Unlike the other events, hits are forwarded even when there is no fight.
            duel.onHurt(level, attacker);
        }

        @Override
        public void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {
            if (fighting) {
                duel.onDamaged(level, attacker, source, amount);
            }
        }

        @Override
        public void onKendoClip(int ticks) {
            if (fighting) {
                duel.onKendoClip(ticks);
            }
        }

        @Override
        public void onDeath(ServerLevel level) {
            // The driver is told of the death whether or not a fight was on.
            if (fighting) {
                duel.onDeath(level);
            }
            driver.onDeath(npc, level);
        }

        @Override
        public void onAttackDefended(boolean parried) {
            if (fighting) {
                duel.onAttackDefended(parried);
            }
        }

        @Override
        public void onGuardHit(boolean parried) {
            if (fighting) {
                duel.onGuardHit(parried);
            }
        }

        @Override
        public boolean hyperArmored() {
            // The driver's armour holds whether or not there is a foe. The duel's armour counts
            // only while fighting.
            return driver.armoured(npc) || (fighting && duel.hyperArmored());
        }

        void closeBar() {
            duel.closeBar();
        }

        @Override
        public boolean holdsPitch() {
            return fighting && duel.holdsPitch();
        }

        @Override
        public boolean absorbsLethal(ServerLevel level, float amount) {
            return driver.absorbsLethal(npc, level, amount);
        }

        @Override
        public boolean mortal() {
            // Mortality comes from the driver, whose default is true, not from the base brain,
            // whose default is false.
            return driver.mortal();
        }

        @Override
        public String state() {
            return fighting ? "halloween:" + duel.state() : "halloween";
        }
    }

    // ---- spawning ---------------------------------------------------------------------------------------------
    /** Spawns Giselle at {@code at}, facing {@code yaw}, driven by {@code driver}; null if it could not be added. */
    public static @Nullable HumanNpcEntity spawnGiselle(ServerLevel level, Vec3 at, float yaw, double maxHealth, Driver driver) {
        HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) {
            return null;
        }
        npc.setup(GISELLE_ID);
        npc.becomeBoss(new DrivenBrain(npc, GISELLE, driver), GISELLE_LOOK, null);
        npc.setCustomName(Component.literal("Giselle Gewelle"));
        var hp = npc.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Clamped so a zero or negative request still gives a living body. For example, 0
            // becomes 1.
            hp.setBaseValue(Math.max(1.0, maxHealth));
        }
        var kb = npc.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            kb.setBaseValue(0.6);
        }
        var spd = npc.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) {
            spd.setBaseValue(0.3);
        }
        // Runs after the max is raised, because health set earlier would be capped at the old
        // maximum.
        npc.setHealth(npc.getMaxHealth());
        npc.setItemSlot(EquipmentSlot.MAINHAND, zombieBow());
        // The bow never drops.
        npc.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        // Head and body yaw are set as well, so all three face yaw from the start.
        npc.snapTo(at.x, at.y, at.z, yaw, 0.0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // The spawn point is home only until a foe is engaged. From then on the brain keeps home
        // on the NPC's current position each tick.
        npc.setHome(at);
        // If the level refuses the body, null is returned, so callers never hold an entity that
        // was not added.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /** Spawns one of the Risen: the rig from its look kit, the brain from its own kit, scaled by {@code scale}. */
    public static @Nullable HumanNpcEntity spawnRisen(
            ServerLevel level, Risen type, Vec3 at, float yaw, long seed, Driver driver) {
        HumanNpcEntity npc = RaceNpcs.spawnEnemy(level, type.lookKit, at, yaw, seed);
        if (npc == null) {
            return null;
        }
        // No look is passed, so the body keeps the rig spawnEnemy gave it from the look kit.
        npc.becomeBoss(new DrivenBrain(npc, type.kit, driver), null, null);
        npc.setCustomName(Component.literal(type.name));
        var hp = npc.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Health and speed come from the fighting kit, not the look kit.
            hp.setBaseValue(type.health());
        }
        var scale = npc.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(type.scale);
        }
        var spd = npc.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) {
            spd.setBaseValue(type.kit.speed());
        }
        npc.setHealth(npc.getMaxHealth());
        return npc;
    }

    /** Spawns an enemy with the given kit as both rig and brain, driven by {@code driver}. */
    public static @Nullable HumanNpcEntity spawnZombieBoss(
            ServerLevel level, ShinigamiKit kit, Vec3 at, float yaw, long seed, Driver driver) {
        HumanNpcEntity npc = RaceNpcs.spawnEnemy(level, kit, at, yaw, seed);
        if (npc == null) {
            return null;
        }
        // Unlike spawnRisen, this sets no health, scale or speed, so the body keeps whatever
        // spawnEnemy gave it.
        npc.becomeBoss(new DrivenBrain(npc, kit, driver), null, null);
        return npc;
    }

    /* ---- Primitives for callers, so they do not reach into the entity directly ---------------------------------- */

    /** Makes the NPC stand still. */
    public static void stand(HumanNpcEntity npc) {
        npc.stationary();
    }

    /** Sets the NPC's facing. */
    public static void face(HumanNpcEntity npc, float yaw) {
        npc.setFacing(yaw);
    }

    /** The yaw that points from {@code from} at {@code to}. */
    public static float yawFrom(Vec3 from, Vec3 to) {
        return HumanNpcEntity.yawFrom(from, to);
    }

    /** Plays {@code clip} on channel 1 for at least one tick; a null or empty clip stops the current action. */
    public static void play(HumanNpcEntity npc, String clip, int posedTicks) {
        if (clip == null || clip.isEmpty()) {
            npc.stopAction();
        } else {
            // Ticks are raised to at least one. For example, 0 plays for 1 tick.
            npc.play(1, clip, Math.max(1, posedTicks), false);
        }
    }

    /** Hides the NPC for the given ticks. */
    public static void hide(HumanNpcEntity npc, int posedTicks) {
        npc.hideFor(posedTicks);
    }

    /** Flash-steps the NPC towards {@code wanted}, optionally facing {@code faceTo}; returns whether it moved. */
    public static boolean flash(ServerLevel level, HumanNpcEntity npc, Vec3 wanted, @Nullable LivingEntity faceTo) {
        return npc.flash(level, wanted, faceTo, true);
    }

    /** Where the NPC could stand near {@code pos}, or null if nowhere. */
    public static @Nullable Vec3 standable(ServerLevel level, HumanNpcEntity npc, Vec3 pos) {
        return npc.standable(level, pos);
    }

    /** Ends the NPC's fight, clears its target and makes it stand still. */
    public static void standDown(HumanNpcEntity npc) {
        // The brain is not told of this. If its driver still returns a foe, the next tick engages
        // that foe again.
        npc.duel(null);
        npc.cancelFight();
        npc.setTargetEntity(null);
        npc.stationary();
    }
}
