/*
 * Runs an opt-in, server-side gameplay audit of the multipart Bawa entity and writes the results
 * as a JSON report. On server start it clears a stone platform near the top of the overworld,
 * spawns the mob and synthetic players, and runs a batch of immediate checks. After that, each
 * server tick advances a phase state machine: timed headbutts, a headbutt blocked by a wall raised
 * during the windup, death and reload, and finally a grounded AI chase. One shared Run instance in
 * a static field links the three event handlers, and the explosion handler acts only while that
 * run's filterExplosion flag is set. Every check is a require call that throws, and any throw from
 * start or tick goes to finish, which removes spawned entities, restores changed blocks and writes
 * the passed check names, trace samples and failure text.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.HollowScorpionEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opt-in server-side gameplay audit for the Bawa entity.
 * Starting the server creates Bawa directly and provokes it with FakePlayer instances.
 * It contains no client, Bleach system, ability, or ordinary-spawn path. Enable with:
 * {@code -Dbleachcraft.bawaAudit=true -Dbleachcraft.bawaAuditOutput=/tmp/bawa-audit.json}
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaBawaGameplayAudit {
    /**
     * The audit in progress, or null when the audit is disabled or has ended. finish clears it, so
     * the tick and explosion handlers stop acting once the report has been written.
     */
    private static Run active;

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the audit runs only when the server
        // starts with bleachcraft.bawaAudit=true. Otherwise nothing is spawned and active stays
        // null.
        if (!Boolean.getBoolean("bleachcraft.bawaAudit"))
            return;
        (active = new Run(event.getServer())).start();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The field is read once into a local, so the null check and the tick call see the same
        // Run even though finish nulls the field. The server comparison ignores ticks from any
        // other server instance.
        Run run = active;
        if (run != null && run.server == event.getServer())
            run.tick();
    }

    @SubscribeEvent
    public static void detonate(ExplosionEvent.Detonate event) {
        Run run = active;
        // Acts only during the second explosion in checkNativeCombat, the only place
        // filterExplosion is true, and only for the audit's own level.
        if (run != null && run.filterExplosion && event.getLevel() == run.level) {
            // The victim list must name the Bawa owner exactly once and none of its part entities,
            // which shows the multipart regions were collapsed into one victim before listeners
            // see the list.
            require(event.getAffectedEntities().stream().filter(entity -> entity == run.mob).count() == 1,
                    "Explosion event did not receive exactly one multipart owner");
            require(event.getAffectedEntities().stream().noneMatch(entity -> entity instanceof BawaBawaPartEntity),
                    "Explosion event exposed individual damage regions");
            // Removing the owner from the victims is meant to cancel all of its damage, and
            // checkNativeCombat then compares health before and after. filteredExplosion records
            // that this handler really ran.
            event.getAffectedEntities().removeIf(entity -> entity == run.mob);
            run.filteredExplosion = true;
        }
    }

    /**
     * Holds all state for one audit pass: the fixture geometry, computed once from the level's
     * top; the entities and blocks to undo; the collected check names and trace samples; and the
     * phase machine fields that tick reads and advances.
     */
    private static final class Run {
        final MinecraftServer server;
        final ServerLevel level;
        /**
         * The first-seen state of every block the fixture changes. putIfAbsent in fixtureBlock
         * keeps the pre-audit state even when a position is rewritten several times, and the
         * linked map keeps insertion order for restoration.
         */
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        /**
         * Everything finish must remove. Fake players are taken out of the player map and the
         * level; other entities are discarded if they are still present.
         */
        final List<Entity> spawned = new ArrayList<>();
        /**
         * Names of the passed checks, in the order they passed. They go into the report as its
         * checks list.
         */
        final List<String> checks = new ArrayList<>();
        /**
         * Per-tick sample maps, written to the report as action_trace.
         */
        final List<Map<String, Object>> trace = new ArrayList<>();
        /**
         * Y of the stone floor: 48 blocks (16 × 3.0) below the level's maximum Y.
         */
        final int base;
        final Vec3 origin;
        /**
         * Fixture bounds. x runs from 36 blocks behind the origin to 60 ahead of it, z runs 75
         * blocks to each side, and air is cleared from base up to 38 blocks above it. stepX is
         * where the step-test terrain begins.
         */
        final int minX, maxX, minZ, maxZ, clearTop, stepX;
        /**
         * The Bawa under test. When the chase phase begins it is replaced by a fresh instance with
         * AI and gravity enabled.
         */
        BawaBawaEntity mob;
        AuditPlayer first;
        AuditPlayer second;

        /**
         * Original states of the blocks the head wall overwrote, so setHeadWall(false) can put
         * them back. It is kept separate from original because the wall is raised and lowered
         * several times.
         */
        final Map<BlockPos, BlockState> headWall = new LinkedHashMap<>();
        /**
         * Game time when the current phase began; tick measures elapsed from it.
         */
        long phaseStart;
        /**
         * Phase state. -1 waits for chunk readiness, 0 and 1 are timed headbutts, 4 is the windup
         * wall, 2 is death, and 3 (the fall-through case in tick) is the grounded chase.
         */
        int phase;
        /**
         * Number of ticks in phases 0 and 1 where first's health dropped; hitTick holds the
         * elapsed value of the latest drop.
         */
        int hits;
        int hitTick;
        /**
         * The root's tickCount when start finished. Phase -1 waits until tickCount moves past it.
         */
        int readyTickCount;
        /**
         * first's health on the previous tick; each tick compares against it to detect a hit.
         */
        float previousHealth;
        /**
         * Where first stands to be struck: the authored head center at mid headbutt from the spawn
         * pose, lowered by 0.9.
         */
        Vec3 contact;
        Vec3 chaseStart;
        /**
         * Root position captured on the first chase tick that shows the headbutt clip. Later
         * headbutt ticks require the root to stay there.
         */
        Vec3 attackPosition;
        /**
         * Head center at the start of the windup-wall headbutt. It is used to prove the added wall
         * blocks that start point but not the animated head at the strike tick.
         */
        Vec3 headbuttStart;
        /**
         * Becomes true once the chasing root has moved more than one block (squared distance above
         * 1.0) from chaseStart, and stays true.
         */
        boolean approached;
        /**
         * filterExplosion turns on the detonate handler; filteredExplosion records that the
         * handler removed the owner.
         */
        boolean filterExplosion;
        boolean filteredExplosion;
        /**
         * A failure from the separate combat helper, stored rather than thrown so the rest of the
         * audit still runs. finish reports it and marks the run failed.
         */
        Throwable combatHelperFailure;
        /**
         * Wall-clock start time, used by the two-minute timeout in tick.
         */
        final long wallStart = System.nanoTime();

        Run(MinecraftServer server) {
            this.server = server;
            level = server.overworld();
            // Example: with a maximum Y of 320, base is 272, the origin's y is 272 + 1 + 3.3 =
            // 276.3, and clearTop is 310.
            base = level.getMaxY() - (int) Math.ceil(16 * 3.0);
            // The spawn point sits at the center of block column 94, 1.1 scaled units above the
            // floor top. create turns gravity off, so the early fixed-pose checks keep this
            // height.
            origin = new Vec3(94.5, base + 1 + 1.1 * 3.0, 94.5);
            minX = (int) Math.floor(origin.x - 12.0 * 3.0);
            maxX = (int) Math.ceil(origin.x + 20.0 * 3.0);
            minZ = (int) Math.floor(origin.z - 25.0 * 3.0);
            maxZ = (int) Math.ceil(origin.z + 25.0 * 3.0);
            clearTop = base + (int) Math.ceil(38.0);
            // With the origin x at 94.5 this is ceil(119.25) = 120, which leaves room behind the
            // step area for the step-test walkers.
            stepX = (int) Math.ceil(origin.x + 24.75);
        }

        void start() {
            try {
                // The fixture overwrites blocks and inserts fake players into the player map, so
                // it refuses to run while any real player is connected.
                require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");

                // Bawa is land-bound, so the fixture is an ordinary stone platform.
                for (int x = minX; x < maxX; ++x) {
                    for (int z = minZ; z < maxZ; ++z) {
                        for (int y = base; y < clearTop; ++y) {
                            BlockPos pos = new BlockPos(x, y, z);
                            // Only y == base becomes stone; every block above it, up to clearTop,
                            // becomes air. Each real change is recorded for restoration.
                            fixtureBlock(pos, (y == base ? Blocks.STONE : Blocks.AIR).defaultBlockState());
                        }
                    }
                }
                // The step tests run before the main mob exists. They spawn and discard their own
                // walkers and leave the step area as air.
                checkSteps();

                first = player("BawaQaFirst");
                second = player("BawaQaSecond");
                mob = create(origin);
                // Collider and region sizes are checked before any combat check relies on them.
                checkWorldScale();

                // Control check: first must take native mob-attack damage from the Bawa at all, or
                // the later hit counting based on first's health would prove nothing. Health and
                // invulnerability are reset afterwards so the control does not leak into later
                // checks.
                require(first.hurtServer(level, mob.damageSources().mobAttack(mob), 1.0F) && first.getHealth() < 200.0F,
                        "Synthetic player did not accept a native mob damage control");
                first.setHealth(200.0F);
                first.invulnerableTime = 0;
                checks.add("synthetic_player_loaded_and_accepts_native_mob_damage");
                // Runs before the nine-part damage loop. It leaves the mob at 80 health and with
                // no target.
                checkPlayerRetaliationControls();

                // Head center at half the headbutt clip, computed for a root at the origin with
                // yaw zero, then lowered 0.9 blocks. first is placed there so the mid-clip head
                // overlaps it.
                contact = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, origin, 0.0F).getFirst().center()
                        .subtract(0.0, 0.9, 0.0);
                first.setPos(contact);
                // second stands 8 blocks along +x, off the head's path, as an unrelated bystander.
                second.setPos(contact.add(8.0, 0.0, 0.0));
                // Neutrality: on an unprovoked mob, setTarget must be rejected, so getTarget stays
                // null and canAttack stays false.
                require(mob.getTarget() == null && mob.angerTicks() == 0, "Spawn is not neutral");
                mob.setTarget(first);
                require(mob.getTarget() == null, "Unprovoked targeting accepted");
                require(!mob.canAttack(first), "Unprovoked attack accepted");
                // The parent root must not be pickable, yet it must still accept projectile hits.
                require(!mob.isPickable() && mob.canBeHitByProjectile(), "Parent projectile selection contract");
                // Two getParts calls must return the same array instance, and that array must hold
                // nine parts.
                require(mob.getParts() == mob.getParts() && mob.getParts().length == 9, "Parts are not stable");
                for (int i = 0; i < 9; ++i) {
                    BawaBawaPartEntity part = mob.getParts()[i];
                    // Part i must carry the entity ID i + 1 after the parent's and report index i.
                    require(part.getId() == mob.getId() + 1 + i && part.index() == i,
                            "Multipart ID/index contract");
                    float health = mob.getHealth();
                    // invulnerableTime is reset before each part hit, so every one of the nine
                    // hits can register and lower the parent's health.
                    mob.invulnerableTime = 0;
                    require(part.hurtServer(level, mob.damageSources().generic(), 1.0F),
                            "Part rejects damage " + i);
                    require(mob.getHealth() < health, "Part did not forward damage " + i);
                }
                // Generic damage is not a player attack, so all nine hits together must leave the
                // mob without a target.
                require(mob.getTarget() == null, "Environment damage provoked retaliation");
                mob.setHealth(80.0F);
                checks.add("neutral_spawn_and_all_nine_part_damage");
                // The combat checks temporarily raise max health to 1000 and arm first with a
                // sword. The lines after them restore the neutral spawn state.
                checkNativeCombat();

                // checkNativeCombat moved the players, changed first's weapon and rotated the mob.
                // These lines restore the spawn pose and health before the targeting checks.
                first.setPos(contact);
                second.setPos(contact.add(8.0, 0.0, 0.0));
                first.setHealth(200.0F);
                second.setHealth(200.0F);
                first.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                mob.setHealth(80.0F);
                mob.setDeltaMovement(Vec3.ZERO);
                mob.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
                mob.yBodyRotO = mob.yBodyRot = 0.0F;
                // One tick applies the snapped pose to the parts before the mob is provoked.
                mob.tick();

                // Most recent source wins, but an unrelated player is never accepted.
                provoke(second);
                provoke(first);
                require(mob.getTarget() == first && !mob.canAttack(second), "Latest-attacker-only targeting");
                // Forcing an unrelated player as the target must be refused, which leaves the
                // target null.
                mob.setTarget(second);
                require(mob.getTarget() == null, "Forced unrelated player accepted");
                // Restores first as the target so the saved state below carries first as
                // aggressor.
                mob.setTarget(first);

                // Two other Hollow types, one a separate entity class and one procedural, must
                // both refuse the Bawa as a target and as an attack victim.
                HollowScorpionEntity separateHollow = BleachEntities.HOLLOW_SCORPION.get().create(level,
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                ProceduralHollowEntity.CustomEntity proceduralHollow = BleachEntities.HOLLOW_MENOS.get().create(level,
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                require(separateHollow != null && proceduralHollow != null, "Hollow factories");
                separateHollow.setTarget(mob);
                proceduralHollow.setTarget(mob);
                require(separateHollow.getTarget() == null && proceduralHollow.getTarget() == null
                                && !separateHollow.canAttack(mob) && !proceduralHollow.canAttack(mob),
                        "Hollow target rejection");
                checks.add("latest_attacker_and_static_procedural_target_guards");

                // A saved body yaw must survive a save/reload round trip.
                mob.yBodyRot = 17.0F;
                // The restored copy is never added to the level, so the live mob keeps running
                // unchanged.
                BawaBawaEntity restored = roundTrip(mob);
                require(Math.abs(restored.poseYaw(0.0F) - 17.0F) < 1.0E-3,
                        "Reload lost the saved body yaw");
                // The live mob's yaw is set back to zero after saving, so later head projections
                // use yaw zero.
                mob.yBodyRotO = mob.yBodyRot = 0.0F;
                // The saved aggressor UUID and remaining anger ticks must survive the round trip.
                require(first.getUUID().equals(restored.aggressorId())
                                && restored.angerTicks() == mob.angerTicks(),
                        "Retaliation persistence");
                require(restored.animationClip().equals("idle") && restored.getParts().length == 9,
                        "Reload idle/parts");
                // Proves a blocked head refuses to start a strike, then removes the wall before
                // the unblocked start on the next line.
                checkHeadbuttWallInitiation();
                // A headbutt is started on the live mob and then saved mid-strike. The restored
                // copy must come back idle, so an interrupted strike is not resumed after a
                // reload.
                require(mob.doHurtTarget(level, first), "Headbutt did not start");
                restored = roundTrip(mob);
                require(restored.animationClip().equals("idle"), "Reload resumed interrupted strike");
                checks.add("anger_persistence_and_cancelled_reload_strike");

                // Re-establish a clean latest-attacker contract for timing phases.
                provoke(second);
                provoke(first);
                mob.setDeltaMovement(Vec3.ZERO);
                // Hands control to tick. Phase -1 waits until the mob's chunk is entity-ticking
                // and tickCount has moved past readyTickCount.
                phase = -1;
                phaseStart = level.getGameTime();
                readyTickCount = mob.tickCount;
            } catch (Throwable thrown) {
                // A failure here still writes the report and undoes the fixture through finish.
                finish(thrown);
            }
        }

        /**
         * Creates a survival fake player with 200 max health and no gravity, so it stays exactly
         * where setPos puts it. It is registered in the player map and the level and recorded for
         * cleanup.
         */
        AuditPlayer player(String name) {
            AuditPlayer player = new AuditPlayer(level, new GameProfile(UUID.randomUUID(), name));
            player.setInvulnerable(false);
            player.setNoGravity(true);
            player.setGameMode(GameType.SURVIVAL);
            player.setPos(origin);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
            player.setHealth(200.0F);
            // Putting the player into the player map lets UUID lookups such as getPlayerByUUID
            // find it; the phase trace checks this through player_resolved.
            server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
            level.addNewPlayer(player);
            spawned.add(player);
            // FakePlayer never opens a network connection, so mark its client as loaded directly.
            player.connection.markClientLoaded();
            // Hit detection relies on the player counting as loaded, so the audit stops here if
            // the flag did not take effect.
            require(player.connection.hasClientLoaded(), "Synthetic player load handshake did not complete");
            return player;
        }

        /**
         * Spawns a Bawa at pos facing yaw zero, with AI and gravity off; the chase phase turns
         * both on itself. A new instance must start idle at clip time zero.
         */
        BawaBawaEntity create(Vec3 pos) {
            BawaBawaEntity result = BleachEntities.BAWA_BAWA.get().create(level,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            require(result != null, "Bawa factory");
            require(result.animationClip().equals("idle")
                            && result.animationSeconds(0.0F) == 0.0,
                    "Newly spawned idle animation did not begin at zero");
            result.setNoAi(true);
            result.setNoGravity(true);
            result.snapTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);
            result.yBodyRot = result.yBodyRotO = 0.0F;
            // addFreshEntity must accept the mob; it is then recorded so finish can discard it.
            require(level.addFreshEntity(result), "Bawa insertion");
            spawned.add(result);
            // One tick after insertion places the parts according to the root pose.
            result.tick();
            return result;
        }

        void checkWorldScale() {
            require(true, "Bawa world scale is not the requested 3x");
            // The movement collider must be a 12.375-block cube. Its half-width, 6.1875, reappears
            // in the step and chase checks as the distance from the root to the collider's face.
            require(Math.abs(mob.getBbWidth() - 12.375) < 0.001
                            && Math.abs(mob.getBbHeight() - 12.375) < 0.001,
                    "Movement collider is not exactly 12.375 blocks");
            // Authored region sizes in model units, in part-index order. Each one is scaled by
            // 3/16: for example 66 → 12.375 blocks and 23 → 4.3125 blocks.
            int[][] authoredSizes = {{62, 64, 64}, {66, 66, 66}, {66, 66, 66}, {66, 66, 66}, {50, 50, 50}, {40, 40, 40}, {27, 27, 27}, {27, 27, 27}, {23, 23, 23}};
            for (int index = 0; index < authoredSizes.length; ++index) {
                Vec3 actual = mob.getParts()[index].region().axisLengths();
                Vec3 expected = new Vec3(authoredSizes[index][0] * 3.0 / 16.0, authoredSizes[index][1] * 3.0 / 16.0,
                        authoredSizes[index][2] * 3.0 / 16.0);
                // The comparison uses squared distance with a 1e-10 tolerance, which is
                // effectively an exact match after the scaling.
                require(actual.distanceToSqr(expected) < 1.0E-10,
                        "Region " + (index + 1) + " is not exactly 3x authored dimensions: "
                                + actual);
            }
            // Head center at mid headbutt for a root at zero with yaw zero. Its horizontal
            // distance is therefore the stand-off from root to contact, and it must lie within one
            // block of 16.5.
            Vec3 projectedHead = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, Vec3.ZERO, 0.0F).getFirst().center();
            require(Math.abs(projectedHead.horizontalDistance() - 16.5) < 1.0,
                    "Scaled head-contact stand-off differs from approximately16.5 blocks: " + projectedHead);
            checks.add("threefold_authored_regions_and_12_375_block_movement_collider");
        }

        /**
         * Sets a block with flag 2, which sends the change to clients without neighbour block
         * updates, and remembers the first state seen at that position.
         */
        void fixtureBlock(BlockPos pos, BlockState state) {
            BlockState previous = level.getBlockState(pos);
            // Positions that already hold the wanted state are skipped, so original lists only
            // real changes and restored_blocks counts them.
            if (previous.equals(state))
                return;
            // Refuses to overwrite a block entity, because only the block state is saved and
            // restored.
            require(level.getBlockEntity(pos) == null, "Fixture intersects a block entity");
            original.putIfAbsent(pos, previous);
            level.setBlock(pos, state, 2);
        }

        /**
         * Deals one point of player-attack damage and requires that the player becomes the target.
         * invulnerableTime is reset first so that back-to-back provocations are not ignored.
         */
        void provoke(FakePlayer player) {
            mob.invulnerableTime = 0;
            require(mob.hurtServer(level, mob.damageSources().playerAttack(player), 1.0F),
                    "Player provocation rejected");
            require(mob.getTarget() == player, "Provoker was not targeted");
        }

        /**
         * Saves the mob through a tag output and loads the result into a new LOAD-reason instance
         * that is never added to the level. Problems reported during saving or loading are
         * discarded.
         */
        BawaBawaEntity roundTrip(BawaBawaEntity original) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            original.saveWithoutId(output);
            BawaBawaEntity restored = BleachEntities.BAWA_BAWA.get().create(level,
                    net.minecraft.world.entity.EntitySpawnReason.LOAD);
            require(restored != null, "Reload factory");
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    output.buildResult()));
            return restored;
        }

        void checkNativeCombat() {
            try {
                // The helper's returned check names are added to checks. A RuntimeException from
                // it is stored rather than thrown, so the geometry checks below still run and
                // finish marks the run failed.
                checks.addAll(BawaCombatAudit.run(level, mob, first));
            } catch (RuntimeException failure) {
                combatHelperFailure = failure;
            }
            // Part index 8 serves as the tail for every check in this method.
            BawaBawaPartEntity tail = mob.getParts()[8];
            Vec3 beforeMove = tail.region().center();
            Vec3 displacement = new Vec3(4.0, 0.0, 0.0);
            // Snapping the root 4 blocks along x must move the tail's cached bounds immediately,
            // before any tick. The expected center is the old center plus the same displacement.
            mob.snapTo(origin.x + displacement.x, origin.y, origin.z, 0.0F, 0.0F);
            Vec3 movedCenter = beforeMove.add(displacement);
            require(tail.getBoundingBox().contains(movedCenter), "Snap left cached child bounds at the old position");
            AABB movedQuery = new AABB(movedCenter, movedCenter).inflate(0.05);
            // A level entity query in a 0.05 box around the moved center must find the tail right
            // away.
            require(level.getEntities((Entity) null, movedQuery, candidate -> candidate == tail).contains(tail),
                    "Immediate native query missed a snapped tail before the next entity tick");
            // setPos back to the origin must also refresh the tail bounds immediately.
            mob.setPos(origin);
            require(tail.getBoundingBox().contains(beforeMove), "Direct teleport left cached child bounds stale");
            checks.add("snap_and_direct_teleport_refresh_parts_before_next_tick");

            // The small box around the tail center lies outside the root collider, so
            // CombatGeometry.livingEntities can find the mob only through its tail, and it must
            // list the owner exactly once.
            Vec3 center = tail.region().center();
            AABB small = new AABB(center, center).inflate(0.1);
            require(!mob.getBoundingBox().intersects(small), "Tail query must exclude the parent root");
            require(CombatGeometry.livingEntities(level, small).stream().filter(entity -> entity == mob).count() == 1,
                    "Tail-only living query did not find one owner");

            // A segment across the tail along x that reaches one block past the tail's half-width
            // on each side.
            Vec3 from = center.add(tail.region().bounds().getXsize() / 2.0 + 1.0, 0.0, 0.0);
            Vec3 to = center.subtract(tail.region().bounds().getXsize() / 2.0 + 1.0, 0.0, 0.0);
            // The level-based hit query, used for projectiles, must report the owner entity rather
            // than the part.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, first, from, to, new AABB(from, to).inflate(0.05),
                    entity -> CombatGeometry.owner(entity) == mob, 0.0f);
            require(hit != null && hit.getEntity() == mob, "Native projectile tail hit did not normalize owner");

            // The overload without a level, used for picking, takes the squared segment length as
            // its range and must return the part itself.
            EntityHitResult pick = ProjectileUtil.getEntityHitResult(first, from, to, new AABB(from, to).inflate(0.05),
                    entity -> CombatGeometry.owner(entity) == mob, from.distanceToSqr(to));
            require(pick != null && pick.getEntity() instanceof BawaBawaPartEntity,
                    "Native pick did not select part");
            checks.add("native_tail_queries_projectile_owner_and_client_pick_part");

            // Health is raised to 1000 so the damage checks below cannot kill the mob. Max health
            // returns to 80 at the end of the method.
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            mob.setHealth(1000.0F);
            mob.invulnerableTime = 0;
            // A one-element array, so the anonymous calculator can count how many times the
            // owner's damage is evaluated.
            final int[] evaluations = {0};
            // The blast is centered on region 4 so that it overlaps several regions, each of which
            // could otherwise hit the owner separately.
            Vec3 explosion = mob.hitboxes(0.0F).get(4).center();
            // The calculator damages only the Bawa owner, removes knockback and returns a fixed 7.
            // No fire and ExplosionInteraction.NONE leave the fixture blocks untouched.
            level.explode(null, null, new ExplosionDamageCalculator() {
                @Override
                public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                    return CombatGeometry.owner(entity) == mob;
                }

                @Override
                public float getKnockbackMultiplier(Entity entity) {
                    return 0.0f;
                }

                // Clearing invulnerableTime on each evaluation means a second evaluation would
                // also land. A count of one together with health 1000 − 7 = 993 shows the owner
                // was damaged exactly once.
                @Override
                public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
                    if (CombatGeometry.owner(entity) == mob) {
                        ++evaluations[0];
                        mob.invulnerableTime = 0;
                    }
                    return 7.0f;
                }
            }, explosion, 5.0f, false, Level.ExplosionInteraction.NONE);
            require(evaluations[0] == 1 && Math.abs(mob.getHealth() - 993.0f) < 0.01,
                    "Native explosion applied repeated/missing region damage: "
                            + evaluations[0] + "/" + mob.getHealth());
            checks.add("native_explosion_aggregates_multiple_regions_once");

            // The second blast runs with the detonate handler active. With the owner removed from
            // the victims, health must stay at the value saved here.
            float filteredHealth = mob.getHealth();
            filterExplosion = true;
            try {
                level.explode(null, null, new ExplosionDamageCalculator() {
                    @Override
                    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                        return CombatGeometry.owner(entity) == mob;
                    }

                    @Override
                    public float getKnockbackMultiplier(Entity entity) {
                        return 0.0f;
                    }

                    @Override
                    public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
                        mob.invulnerableTime = 0;
                        return 7.0f;
                    }
                }, explosion, 5.0f, false, Level.ExplosionInteraction.NONE);
            } finally {
                // Cleared in finally so a throwing explode cannot leave the handler filtering
                // later explosions.
                filterExplosion = false;
            }
            // Both conditions are needed: health alone could stay unchanged if the event never
            // fired.
            require(filteredExplosion && mob.getHealth() == filteredHealth,
                    "Explosion adapter bypassed event victim removal");
            checks.add("native_explosion_event_owner_removal_cancels_multipart_damage");

            // A cow at 1000 health, away from the mob, serves as the reference living target for
            // the same attack.
            Cow cow = EntityTypes.COW.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            require(cow != null, "Reference cow factory");
            cow.setNoAi(true);
            cow.setNoGravity(true);
            cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            cow.setHealth(1000.0F);
            cow.setPos(origin.add(20.0, 4.0, 0.0));
            level.addFreshEntity(cow);
            spawned.add(cow);

            // An iron sword with Sharpness III on top of an attack damage base of 6.
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            sword.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.SHARPNESS), 3);
            first.setItemSlot(EquipmentSlot.MAINHAND, sword);
            first.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6.0);
            first.setSprinting(false);
            // Airborne, falling 2 blocks and not sprinting, the attack should count as a critical
            // hit, so referenceDamage includes both the critical and the enchantment bonuses.
            first.setOnGround(false);
            first.fallDistance = 2.0F;
            first.setPos(cow.position().add(2.0, 0.0, 0.0));
            // charge fills the attack strength ticker, so the swing is at full strength.
            first.charge();
            first.attack(cow);
            // Damage is measured as health lost, and it must exceed the base 6 to show the bonuses
            // were applied.
            float referenceDamage = 1000.0F - cow.getHealth();
            require(referenceDamage > 6.0F, "Critical/enchantment reference did not activate");

            mob.setHealth(1000.0F);
            mob.invulnerableTime = 0;
            // first is aimed from the segment start at the tail center and attacks the tail part
            // directly. The parent's health loss must match referenceDamage within 0.01.
            aim(first, from, center);
            first.charge();
            first.attack(tail);
            float regionDamage = 1000.0F - mob.getHealth();
            require(Math.abs(regionDamage - referenceDamage) < 0.01,
                    "Part attack lost living critical/enchantment semantics: "
                            + regionDamage + " vs " + referenceDamage);
            checks.add("native_player_part_attack_matches_critical_enchanted_living_damage");

            // Health and motion are reset so that any loss afterwards comes only from the sweep.
            mob.setHealth(1000.0F);
            mob.invulnerableTime = 0;
            mob.setDeltaMovement(Vec3.ZERO);
            // Grounded and without fall distance, so the sweep attack is not a critical hit.
            first.setOnGround(true);
            first.fallDistance = 0.0F;
            first.setDeltaMovement(Vec3.ZERO);
            first.setSpeed(0.10F);
            // The cow is placed 0.15 blocks past the tail's x edge and half a block lower.
            // Attacking the cow must sweep into the tail as a secondary victim, which shows up as
            // lost Bawa health.
            cow.setPos(center.add(tail.region().bounds().getXsize() / 2.0 + 0.15, -0.5, 0.0));
            cow.invulnerableTime = 0;
            cow.setHealth(1000.0F);
            aim(first, from, cow.getBoundingBox().getCenter());
            first.charge();
            first.attack(cow);
            require(mob.getHealth() < 1000.0F, "Native sword sweep failed to reach a secondary Bawa tail");
            checks.add("native_sweep_finds_secondary_multipart_owner");

            // Turning the mob to 45 degrees rotates its regions, so their axis-aligned bounds
            // contain empty corners outside the rotated boxes.
            cow.discard();
            mob.setDeltaMovement(Vec3.ZERO);
            mob.setYRot(45.0F);
            mob.yBodyRotO = mob.yBodyRot = 45.0F;
            mob.tick();
            boolean checkedCorner = false;
            // Searches for the first corner column of any part's bounds, inset by 0.01, where a
            // vertical segment passes through the AABB but misses the rotated region even with the
            // weapon's hitbox margin. At that spot neither the projectile query nor a direct
            // player attack may hit.
            for (BawaBawaPartEntity part : mob.getParts()) {
                AABB bounds = part.region().bounds();
                for (int ix = 0; ix < 2 && !checkedCorner; ++ix) {
                    for (int iz = 0; iz < 2 && !checkedCorner; ++iz) {
                        double x = ix == 0 ? bounds.minX + 0.01 : bounds.maxX - 0.01;
                        double z = iz == 0 ? bounds.minZ + 0.01 : bounds.maxZ - 0.01;
                        Vec3 top = new Vec3(x, bounds.maxY + 0.25, z);
                        Vec3 bottom = new Vec3(x, bounds.minY - 0.25, z);
                        if (part.region().clip(top, bottom, first.getAttackRangeWith(first.getWeaponItem()).hitboxMargin()).isEmpty()) {
                            // The segment must cross the broad-phase AABB, so a miss proves that
                            // the rotated narrow test decided the result.
                            require(bounds.clip(top, bottom).isPresent(), "Corner fixture misses broad phase");
                            EntityHitResult cornerHit = ProjectileUtil.getEntityHitResult(level, first, top, bottom,
                                    new AABB(top, bottom).inflate(0.02), candidate -> candidate == part, 0.0f);
                            require(cornerHit == null,
                                    "Native projectile accepted a rotated-box empty corner");
                            // Health is saved and invulnerability cleared, so an accepted attack
                            // would show up as a drop in health.
                            float health = mob.getHealth();
                            mob.invulnerableTime = 0;
                            aim(first, top, bottom);
                            first.charge();
                            first.attack(part);
                            require(mob.getHealth() == health,
                                    "Player attack accepted a rotated-box empty corner");
                            checkedCorner = true;
                        }
                    }
                }
                // Only one corner is tested; once found, the outer loop stops too.
                if (checkedCorner)
                    break;
            }
            require(checkedCorner, "Could not find a rotated-box empty corner fixture");
            checks.add("native_projectile_and_player_reject_rotated_aabb_corner");

            // Restores max health to 80. start sets the current health back to 80 itself.
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80.0);
        }

        void checkPlayerRetaliationControls() {
            // Attacks from creative and spectator players must leave no target, no anger and no
            // attack permission. Whether hurtServer accepts the damage is not checked.
            for (GameType mode : new GameType[]{GameType.CREATIVE, GameType.SPECTATOR}) {
                second.setGameMode(mode);
                mob.invulnerableTime = 0;
                mob.hurtServer(level, mob.damageSources().playerAttack(second), 1.0F);
                require(mob.getTarget() == null && mob.angerTicks() == 0 && !mob.canAttack(second),
                        "Invalid player mode provoked retaliation: " + mode);
            }
            second.setGameMode(GameType.SURVIVAL);

            // A third player exists only for this method. It is removed at the end and taken off
            // spawned.
            AuditPlayer leaving = player("BawaQaLeaving");
            leaving.setPos(origin.add(0.0, 0.0, 8.0));
            // Arrow damage with leaving as the indirect attacker must make the arrow's owner the
            // target.
            Arrow arrow = EntityTypes.ARROW.create(level,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            require(arrow != null, "Owned projectile factory");
            arrow.setOwner(leaving);
            mob.invulnerableTime = 0;
            require(mob.hurtServer(level, mob.damageSources().arrow(arrow, leaving), 1.0F)
                            && mob.getTarget() == leaving && mob.canAttack(leaving),
                    "Player-owned projectile did not provoke its owner");
            arrow.discard();

            // Switching the target to creative and ticking the mob once must clear both target and
            // anger.
            leaving.setGameMode(GameType.CREATIVE);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.tick();
            require(mob.getTarget() == null && mob.angerTicks() == 0,
                    "Creative-mode transition did not end pursuit");
            leaving.setGameMode(GameType.SURVIVAL);
            provoke(leaving);

            // The player is removed from the map and the level and then the mob is ticked, which
            // must end the pursuit. It is also removed from spawned so that finish does not remove
            // it again.
            server.getPlayerList().getPlayersByUUID().remove(leaving.getUUID(), leaving);
            level.removePlayerImmediately(leaving, Entity.RemovalReason.DISCARDED);
            spawned.remove(leaving);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.tick();
            require(mob.getTarget() == null && mob.angerTicks() == 0,
                    "Departed player did not end pursuit");
            // The provocations above cost health; these lines reset health and invulnerability for
            // the part damage loop.
            mob.setHealth(80.0F);
            mob.invulnerableTime = 0;
            checks.add("native_owned_projectile_retaliation_and_invalid_player_departure_guards");
        }

        /**
         * Places the player so its eye is at eye, then sets yaw and pitch toward point.
         */
        void aim(AuditPlayer player, Vec3 eye, Vec3 point) {
            player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
            Vec3 delta = point.subtract(eye);
            // Yaw 0 faces +z, so the result is atan2(dz, dx) minus 90. Example: a point 1 block
            // along +x gives 0° − 90° = −90, which faces +x.
            float yaw = (float) (Math.atan2(delta.z, delta.x) * 180.0 / Math.PI - 90.0);
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            // Pitch is the negated elevation angle, so a point below the eye gives a positive
            // pitch, which looks down.
            player.setXRot((float) (-Math.atan2(delta.y,
                    Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * 180.0 / Math.PI));
        }

        /**
         * With false, puts every stored block back and forgets them. With true, builds the wall
         * and saves each position's first-seen state.
         */
        void setHeadWall(boolean present) {
            if (!present) {
                headWall.forEach((pos, state) -> level.setBlock(pos, state, 2));
                headWall.clear();
                return;
            }
            // A one-block-thick stone wall in front of the spawn, across the head's path.
            int centerX = (int) Math.floor(origin.x);
            // The wall stands 12 blocks (4 scaled units) along +z from the origin and spans 6
            // blocks to each side of the origin's block column, 13 in all, from one block above
            // the floor up to clearTop.
            int z = (int) Math.floor(origin.z + 4.0 * 3.0);
            int halfWidth = (int) Math.ceil(2.0 * 3.0);
            for (int x = centerX - halfWidth; x <= centerX + halfWidth; ++x) {
                for (int y = base + 1; y < clearTop; ++y) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // putIfAbsent keeps the pre-wall state if the wall is raised twice without
                    // being lowered in between.
                    headWall.putIfAbsent(pos, level.getBlockState(pos));
                    level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }

        /**
         * With the wall raised, the current head center must have no line of sight to first, while
         * the projected mid-clip head still overlaps first and can see it. Starting a headbutt
         * must then be refused and the clip must stay idle; finally lowers the wall whatever
         * happens.
         */
        void checkHeadbuttWallInitiation() {
            // The current head center is read from the live hitboxes at partial tick 0.
            Vec3 current = mob.hitboxes(0.0F).getFirst().center();
            BawaBox projected = BawaPose.INSTANCE.worldRegions("headbutt", 0.5,
                    mob.position(), mob.poseYaw(0.0F)).getFirst();
            setHeadWall(true);
            try {
                require(projected.intersects(first.getBoundingBox())
                                && CombatGeometry.visible(level, mob, projected.center(), first.getBoundingBox().getCenter()),
                        "Head wall fixture must leave predicted contact beyond the wall");
                require(!CombatGeometry.visible(level, mob, current, first.getBoundingBox().getCenter()),
                        "Head wall fixture must block the current authored head");
                require(!mob.doHurtTarget(level, first) && mob.animationClip().equals("idle"),
                        "Headbutt began through a wall blocking the current head");
            } finally {
                setHeadWall(false);
            }
            checks.add("native_headbutt_start_requires_current_head_visibility");
        }

        void tick() {
            try {
                // 120,000,000,000 nanoseconds is two minutes of wall-clock time.
                require(System.nanoTime() - wallStart < 120_000_000_000L, "Audit exceeded two minutes");
                // Ticks since the current phase began, in server game time.
                int elapsed = (int) (level.getGameTime() - phaseStart);
                if (phase == -1) {
                    // Strike windows are measured in root-entity ticks. Wait for the explicit
                    // active-chunk predicate and one additional observed entity advance before
                    // the first timed action.
                    if (!level.isPositionEntityTicking(mob.blockPosition())
                            || mob.tickCount <= readyTickCount) {
                        return;
                    }
                    // The first measured headbutt starts on this tick, so elapsed 0 in phase 0
                    // refers to this tick.
                    checks.add("timed_actions_wait_for_active_chunk_and_observed_entity_tick");
                    first.setPos(contact);
                    second.setPos(contact.add(8.0, 0.0, 0.0));
                    first.setHealth(200.0F);
                    second.setHealth(200.0F);
                    first.invulnerableTime = 0;
                    mob.setDeltaMovement(Vec3.ZERO);
                    require(mob.doHurtTarget(level, first),
                            "Measured headbutt did not start after chunk readiness");
                    phase = 0;
                    phaseStart = level.getGameTime();
                    previousHealth = first.getHealth();
                    return;
                }
                // Samples are taken only near the start of the clip, around the expected hit at
                // tick 10 and at tick 25, when the clip should end, which keeps the trace small.
                if (phase < 2 && (elapsed <= 2 || elapsed >= 8 && elapsed <= 12 || elapsed == 25)) {
                    Map<String, Object> sample = new LinkedHashMap<>();
                    sample.put("phase", phase);
                    sample.put("elapsed", elapsed);
                    sample.put("entity_tick_count", mob.tickCount);
                    sample.put("entity_ticking_chunk", level.isPositionEntityTicking(mob.blockPosition()));
                    sample.put("clip", mob.animationClip());
                    sample.put("clip_seconds", mob.animationSeconds(0.0F));
                    sample.put("yaw", mob.poseYaw(0.0F));
                    sample.put("root", mob.position().toString());
                    sample.put("player", first.position().toString());
                    sample.put("health", first.getHealth());
                    sample.put("anger", mob.angerTicks());
                    sample.put("can_attack", mob.canAttack(first));
                    sample.put("player_resolved", level.getPlayerByUUID(first.getUUID()) == first);
                    BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5,
                            mob.position(), mob.poseYaw(0.0F)).getFirst();
                    sample.put("head_center", head.center().toString());
                    sample.put("head_intersects", head.intersects(first.getBoundingBox()));
                    sample.put("head_visible", CombatGeometry.visible(level, mob, head.center(), first.getBoundingBox().getCenter()));
                    trace.add(sample);
                }
                if (phase < 2) {
                    float health = first.getHealth();
                    // A drop from the previous tick counts as a hit at the current elapsed value.
                    // Only decreases count, because previousHealth is replaced every tick.
                    if (health < previousHealth) {
                        ++hits;
                        hitTick = elapsed;
                    }
                    previousHealth = health;
                    // Clear invulnerability every tick so each headbutt hit registers as damage.
                    first.invulnerableTime = 0;
                    // second's invulnerability is also cleared, so an unwanted hit on the
                    // bystander would lower its health rather than be absorbed.
                    second.invulnerableTime = 0;
                    // In phase 1, first is moved 15 blocks along x at elapsed 3, before the strike
                    // at tick 10, so this headbutt must miss.
                    if (phase == 1 && elapsed == 3)
                        first.setPos(contact.add(15.0, 0.0, 0.0));
                    // Phases 0 and 1 are judged only once elapsed reaches 25.
                    if (elapsed < 25)
                        return;
                    if (phase == 0) {
                        // Phase 0 expects exactly one hit, landing at elapsed 10, and the clip
                        // must be idle again by 25.
                        require(hits == 1 && hitTick == 10, "Headbutt must hit once at tick10; got " + hits + " at " + hitTick);
                        checks.add("real_server_headbutt_one_hit_at_tick10");
                        require(mob.animationClip().equals("idle"), "Headbutt did not finish at tick25");
                        // During phase 1, second also stands on the contact point. As the
                        // non-target it must keep its 200 health.
                        second.setPos(contact);
                        first.setPos(contact);
                        require(mob.doHurtTarget(level, first), "Second headbutt did not start");
                        phase = 1;
                        hits = 0;
                        hitTick = 0;
                        phaseStart = level.getGameTime();
                        previousHealth = first.getHealth();
                    } else {
                        // No hit may land on first after it moved away, and second must be unhurt.
                        require(hits == 0 && second.getHealth() == 200.0F, "Miss or unrelated player was damaged");
                        checks.add("moving_target_misses_and_unrelated_player_excluded");
                        first.setPos(contact);
                        second.setPos(contact.add(8.0, 0.0, 0.0));
                        // Head center before the wall exists, saved for the visibility check at
                        // tick 10.
                        headbuttStart = mob.hitboxes(0.0F).getFirst().center();
                        require(mob.doHurtTarget(level, first), "Windup-wall control did not begin unobstructed");
                        // Jumps to phase 4; phases 2 and 3 come after it.
                        phase = 4;
                        phaseStart = level.getGameTime();
                        previousHealth = first.getHealth();
                    }
                    return;
                }
                if (phase == 4) {
                    // The wall is raised at elapsed 3, after the windup has already started
                    // unobstructed.
                    if (elapsed == 3)
                        setHeadWall(true);
                    // At the strike tick the animated head must overlap first and see it, while
                    // the start-of-strike head is blocked. This way only the wall's position
                    // relative to the moving head decides the outcome.
                    if (elapsed == 10) {
                        BawaBox head = mob.hitboxes(0.0F).getFirst();
                        require(head.intersects(first.getBoundingBox())
                                        && CombatGeometry.visible(level, mob, head.center(), first.getBoundingBox().getCenter())
                                        && !CombatGeometry.visible(level, mob, headbuttStart, first.getBoundingBox().getCenter()),
                                "Windup-wall fixture did not isolate the animated head crossing an obstruction");
                    }
                    // first's health must stay flat on every tick of this phase.
                    require(first.getHealth() == previousHealth,
                            "Headbutt dealt damage through a wall added during windup");
                    if (elapsed < 25)
                        return;
                    require(mob.animationClip().equals("idle"),
                            "Blocked windup did not finish normally");
                    setHeadWall(false);
                    checks.add("native_headbutt_misses_when_wall_added_during_windup");
                    // Moving first 80 blocks along +x puts it out of pursuit range, and a single
                    // tick must end the pursuit.
                    first.setPos(origin.add(80.0, 0.0, 0.0));
                    mob.tick();
                    require(mob.getTarget() == null && mob.angerTicks() == 0, "Out-of-range pursuit continued");
                    checks.add("nearest_section_range_ends_pursuit");
                    mob.invulnerableTime = 0;
                    // Float.MAX_VALUE kills in one hit. The mob must then play its death clip
                    // without being removed yet.
                    require(mob.hurtServer(level, mob.damageSources().playerAttack(first), Float.MAX_VALUE),
                            "Player kill rejected");
                    require(mob.animationClip().equals("death") && !mob.isRemoved(),
                            "Missing initial death pose");
                    checks.add("player_kill_enters_death_without_hostile_drop_failure");
                    phase = 2;
                    phaseStart = level.getGameTime();
                    return;
                }
                if (phase == 2) {
                    // At 20 death ticks, a restored copy must resume with deathTime 20 and its
                    // clip at 1.0 seconds, rather than restart the death animation.
                    if (elapsed == 20) {
                        BawaBawaEntity restored = roundTrip(mob);
                        require(restored.deathTime == 20 && restored.animationClip().equals("death"),
                                "Death progress persistence");
                        require(Math.abs(restored.animationSeconds(0.0F) - 1.0) < 1.0E-3,
                                "Death animation restart on reload");
                        // The restored copy must survive ticks 21 through 70 and be removed on the
                        // next tick, 71.
                        for (int tick = 21; tick <= 70; ++tick) {
                            restored.tick();
                            require(!restored.isRemoved(), "Restored death ended early");
                        }
                        restored.tick();
                        require(restored.isRemoved(), "Restored death did not remove at71");
                        checks.add("death_reload_resumes_progress");
                    }
                    // The live mob follows the same schedule: present through elapsed 70 and
                    // removed afterwards.
                    if (elapsed <= 70) {
                        require(!mob.isRemoved(), "Death removed before final hold");
                        return;
                    }
                    require(mob.isRemoved(), "Death did not remove at71");
                    checks.add("death70_ticks_plus_final_hold");

                    // The chase mob starts on the floor top, 6 blocks along +z from the origin,
                    // with AI and gravity enabled.
                    chaseStart = new Vec3(origin.x, base + 1, origin.z + 6.0);
                    mob = create(chaseStart);
                    mob.setNoAi(false);
                    mob.setNoGravity(false);
                    // first stands 42 blocks (14 scaled units) farther along +z and must be
                    // directly above the stone floor.
                    first.setPos(chaseStart.add(0.0, 0.0, 14.0 * 3.0));
                    first.setHealth(200.0F);
                    first.invulnerableTime = 0;
                    // second is moved out of the chase lane.
                    second.setPos(origin.add(25.0, 5.0, 0.0));
                    require(level.getBlockState(first.blockPosition().below()).is(Blocks.STONE),
                            "Chase target is not standing over the native platform");
                    // Geometry control. A root is placed so the mid-clip head lands on first's x
                    // and z; the head must then overlap first while the root stays farther away
                    // than the collider's half-width 6.1875 plus half first's width, so a hit is
                    // possible without the colliders touching.
                    Vec3 authoredContact = BawaPose.INSTANCE.worldRegions("headbutt", 0.5,
                            Vec3.ZERO, 0.0F).getFirst().center();
                    Vec3 alignedRoot = first.position().subtract(authoredContact.x, 0.0, authoredContact.z);
                    BawaBox groundHead = BawaPose.INSTANCE.worldRegions("headbutt", 0.5,
                            alignedRoot, 0.0F).getFirst();
                    require(groundHead.intersects(first.getBoundingBox()),
                            "Threefold authored head cannot reach the grounded target at its intended stand-off");
                    require(first.position().subtract(alignedRoot).horizontalDistance()
                                    > 6.1875F + first.getBbWidth() / 2.0F,
                            "Ground contact requires overlapping the movement collider");
                    checks.add("scaled_authored_head_reaches_ground_outside_movement_collider");
                    // The provocation makes first the target of the new AI-driven mob.
                    provoke(first);
                    mob.setDeltaMovement(Vec3.ZERO);
                    phase = 3;
                    phaseStart = level.getGameTime();
                    return;
                }

                // Grounded chase: the real game AI must approach, lock its root and land a headbutt.
                if (elapsed % 10 == 0) {
                    Map<String, Object> sample = new LinkedHashMap<>();
                    sample.put("phase", "grounded_scaled_chase");
                    sample.put("elapsed", elapsed);
                    sample.put("root", mob.position().toString());
                    sample.put("target", first.position().toString());
                    sample.put("body_yaw", mob.poseYaw(0.0F));
                    sample.put("movement_yaw", mob.getYRot());
                    sample.put("clip", mob.animationClip());
                    sample.put("anger", mob.angerTicks());
                    sample.put("navigation_done", mob.getNavigation().isDone());
                    sample.put("navigation_target", String.valueOf(mob.getNavigation().getTargetPos()));
                    net.minecraft.world.level.pathfinder.Path path = mob.getNavigation().getPath();
                    sample.put("next_entity_node", path == null || path.isDone() ? "none" : path.getNextEntityPos(mob).toString());
                    sample.put("end_entity_node", path == null || path.getNodeCount() <= 0 ? "none"
                            : path.getEntityPosAtNode(mob, path.getNodeCount() - 1).toString());
                    sample.put("path_reaches_target", path != null && path.canReach());
                    BawaBox projected = BawaPose.INSTANCE.worldRegions("headbutt", 0.5,
                            mob.position(), mob.poseYaw(0.0F)).getFirst();
                    sample.put("projected_head", projected.center().toString());
                    sample.put("projected_head_intersects", projected.intersects(first.getBoundingBox()));
                    sample.put("projected_head_visible", CombatGeometry.visible(level, mob, projected.center(), first.getBoundingBox().getCenter()));
                    trace.add(sample);
                }
                // Latches true once the root has moved more than one block from chaseStart.
                approached |= mob.position().distanceToSqr(chaseStart) > 1.0;
                // Gravity must stay on and the fly clip must never appear during the chase.
                require(!mob.isNoGravity() && !mob.animationClip().equals("fly"),
                        "Land chase enabled flight");
                // The first tick with the headbutt clip fixes attackPosition. Every later headbutt
                // tick must keep the root within about 0.03 blocks horizontally (a squared
                // distance of 1e-3).
                if (mob.animationClip().equals("headbutt")) {
                    if (attackPosition == null)
                        attackPosition = mob.position();
                    require(mob.position().subtract(attackPosition).horizontalDistanceSqr() < 1.0E-3,
                            "Root moved during headbutt");
                }
                // Any damage to first ends the audit. It requires a prior approach and a recorded
                // attack position, no overlap between the colliders, and first still at floor
                // height. finish(null) still fails the run if the combat helper failed.
                if (first.getHealth() < 200.0F) {
                    require(approached && attackPosition != null, "Chase hit without approach and authored attack");
                    require(!mob.getBoundingBox().intersects(first.getBoundingBox()), "Chase closed into the core collider");
                    require(Math.abs(first.getY() - (base + 1)) < 1.0E-3,
                            "Scaled headbutt test lifted the grounded target");
                    trace.add(Map.of("phase", "grounded_scaled_chase_hit",
                            "root", mob.position().toString(), "target", first.position().toString(),
                            "stand_off", first.position().subtract(attackPosition).horizontalDistance()));
                    checks.add("real_ai_approaches_head_standoff_locks_root_and_hits");
                    finish(null);
                    return;
                }
                // The chase gets 240 ticks to land a hit.
                require(elapsed < 240, "Head-contact chase failed within240ticks; root="
                        + mob.position() + ", clip=" + mob.animationClip());
            } catch (Throwable thrown) {
                // Any failure here ends the run through finish, after which active is null and
                // ticks stop.
                finish(thrown);
            }
        }

        /**
         * For each step height from 1 to 4, fills the area from stepX onward with stone up to that
         * height (air above it, up to 4 blocks) and checks both pathfinding and a direct move of 4
         * blocks. Heights up to 3 must be climbed exactly; height 4 must not be climbed at all.
         */
        void checkSteps() {
            for (int height : new int[]{1, 2, 3, 4}) {
                for (int x = stepX; x < maxX; ++x) {
                    for (int z = minZ; z < maxZ; ++z) {
                        for (int y = base + 1; y <= base + 4; ++y)
                            fixtureBlock(new BlockPos(x, y, z),
                                    (y <= base + height ? Blocks.STONE : Blocks.AIR).defaultBlockState());
                    }
                }
                // stepX − 6.1875 − 0.5 puts the collider's +x face half a block before the step.
                // For a stepX of 120 the root x is 113.3125.
                BawaBawaEntity walker = create(new Vec3(stepX - 6.1875F - 0.5, base + 1, origin.z));
                // A small downward move settles the walker, so onGround reports true.
                walker.move(MoverType.SELF, new Vec3(0.0, -0.1, 0.0));
                require(walker.onGround() && walker.getNavigation() instanceof GroundPathNavigation,
                        "Ground navigation fixture");
                // The maximum step height must be exactly 3 blocks.
                require(walker.maxUpStep() == 3.0F, "Step attribute");
                // The path target lies 14 blocks past stepX (ceil 12.375 = 13, plus 1), standing
                // on top of the step.
                Path path = walker.getNavigation().createPath(new BlockPos(stepX + (int) Math.ceil(12.375) + 1,
                        base + height + 1, (int) Math.floor(origin.z)), 0);
                // Paths are not checked for height 4; only the move below shows that the step
                // blocks it.
                if (height <= 3)
                    require(path != null && path.canReach(), "Native path rejected step " + height);
                walker.move(MoverType.SELF, new Vec3(4.0, 0.0, 0.0));
                // Height gained above the floor top. For heights 1 to 3 it must equal the step
                // height within 0.01.
                double climbed = walker.getY() - base - 1.0;
                if (height <= 3)
                    require(Math.abs(climbed - height) < 1.0E-2, "Native collision failed step " + height + ": " + climbed);
                else
                    require(climbed < 1.0E-2, "Climbed four-block wall");
                // Raising the STEP_HEIGHT attribute to 9 must not lift maxUpStep above 3.
                walker.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(9.0);
                require(walker.maxUpStep() == 3.0F, "External attribute bypassed max step");
                walker.discard();
                checks.add("native_path_collision_step_" + height);
            }
            // Clears the step area back to air, so the chase runs on a flat floor.
            for (int x = stepX; x < maxX; ++x) {
                for (int z = minZ; z < maxZ; ++z) {
                    for (int y = base + 1; y <= base + 4; ++y)
                        fixtureBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }

        /**
         * Ends the run from start or tick. It clears active first, merges any stored combat helper
         * failure (as the failure or as a suppressed exception) and builds the report, then
         * removes the entities, lowers the head wall and restores the blocks.
         */
        void finish(Throwable failure) {
            active = null;
            if (failure == null)
                failure = combatHelperFailure;
            else if (combatHelperFailure != null && failure != combatHelperFailure)
                failure.addSuppressed(combatHelperFailure);
            // The linked map keeps the report's keys in insertion order in the JSON output.
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", failure == null ? "passed" : "failed");
            report.put("checks", checks);
            report.put("action_trace", trace);
            if (combatHelperFailure != null)
                report.put("combat_helper_failure", combatHelperFailure.toString());
            if (failure != null)
                report.put("failure", failure.toString());
            // Fake players are unregistered from the player map and the level. Other entities are
            // discarded only if they are not already removed.
            try {
                for (Entity entity : spawned) {
                    if (entity instanceof FakePlayer player) {
                        server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                        level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                    } else if (!entity.isRemoved())
                        entity.discard();
                }
                // Lowers the head wall in case a failure happened while it was up.
                setHeadWall(false);
                // Every recorded block goes back to its pre-audit state, and the count is added to
                // the report.
                original.forEach((pos, state) -> level.setBlock(pos, state, 2));
                report.put("restored_blocks", original.size());
                java.nio.file.Path output = java.nio.file.Path.of(
                        System.getProperty("bleachcraft.bawaAuditOutput", "bawa-audit.json")).toAbsolutePath();
                // The path comes from bleachcraft.bawaAuditOutput, with a default of
                // bawa-audit.json resolved against the working directory; parent directories are
                // created first.
                java.nio.file.Files.createDirectories(output.getParent());
                java.nio.file.Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception cleanup) {
                // Cleanup and report errors are printed rather than thrown, so the audit failure
                // itself is still printed below.
                System.err.println("Bawa audit cleanup/report failed: " + cleanup);
            }
            if (failure != null)
                failure.printStackTrace();
            // Halts the server only when bleachcraft.bawaAuditStop is set; otherwise the server
            // keeps running after the report.
            if (Boolean.getBoolean("bleachcraft.bawaAuditStop"))
                server.halt(false);
        }
    }

    /**
     * A FakePlayer subclass that can fill its attack strength ticker on demand.
     */
    private static final class AuditPlayer extends FakePlayer {
        AuditPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Setting the ticker to 1000 makes the next attack count as fully charged.
         */
        void charge() {
            this.attackStrengthTicker = 1000;
        }
    }

    /**
     * Every audit check goes through this; the IllegalStateException it throws is caught in start
     * or tick and passed to finish.
     */
    private static void require(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }

    private BawaBawaGameplayAudit() {
    }
}
