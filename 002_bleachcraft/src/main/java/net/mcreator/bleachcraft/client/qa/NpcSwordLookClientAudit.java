/*
 * Runs a tick-paced script on the client that creates a fresh flat single-player world and checks
 * whether human story NPCs render the player's custom sword look. Each client tick moves through a
 * queue of Steps: a step's begin action runs once, then the step holds for its tick budget before
 * the next one is taken. Server work goes to the integrated server thread through server(), which
 * records results in the shared SERVER map, while probe() reads client entities and render state
 * and appends one map to PROBES. Each completed probe rewrites npc-sword-audit.json, and finish()
 * writes the final status and stops the game. Order matters: the world must load before setup, and
 * spawn must run before probes have NPCs to inspect.
 */
package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Checks, in the real game, whether story NPCs in human form render the
 * player's sword look instead of their own.
 *
 * <p>One real world is walked through a scripted sequence of steps, probing the
 * NPC weapon pipeline after each one: the server entity's weapon stack and
 * zanpakuto visual state, the client-side entity, and the rendered puppet
 * (both the extracted sheathed snapshot and the one the render layer derives
 * from the avatar state). Each probe counts the NPC rows that show the
 * player's look.
 *
 * <p>Opt-in via {@code -Dbleachcraft.npcSwordAudit=<output-dir>}; otherwise a
 * no-op. Writes {@code npc-sword-audit.json} plus screenshots to the output
 * directory.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class NpcSwordLookClientAudit {
    /**
     * When the property is absent, the empty default makes tick return at once; otherwise every
     * screenshot and the JSON report resolve against this directory.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.npcSwordAudit", "");

    /**
     * Fixed player position. The NPC rows in spawn are laid out around PX, and setup and each
     * lifecycle respawn teleport back here. dimension_back's command repeats these values as
     * literals, so a change here must also be made in that string.
     */
    private static final double PX = 0.5;
    private static final double PY = -60.0;
    private static final double PZ = 0.5;

    /** Colours of the player's test sword. */
    private static final int GUARD_RGB = 0xFF00FF;
    /**
     * setup passes these to initializeFixedKatana. probe treats the guard colour's hex string as a
     * leak marker, so an NPC whose own guard used the same colour would also be counted as showing
     * the player's look.
     */
    private static final int HANDLE_RGB = 0x00FF00;
    private static final int BLADE_RGB = 0x0000FF;

    /**
     * Top-level report fields (world name, world path, marker error); write copies them into every
     * report it writes.
     */
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    /**
     * One map per finished probe, in completion order; it is only appended on the client thread,
     * inside probe's final task.
     */
    private static final List<Map<String, Object>> PROBES = new ArrayList<>();
    /** NPCs spawned by the audit. */
    private static final List<java.util.UUID> SPAWNED = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Written from server-thread work (setup, lifecycle, academy spawn failures, setDrawn and
     * server() errors) and copied into each probe on the client thread. A reused key overwrites,
     * so "error" holds only the latest server failure.
     */
    private static final Map<String, Object> SERVER = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Built once on the first active tick; stepIndex points at the next entry to take.
     */
    private static final List<Step> STEPS = new ArrayList<>();

    /**
     * stepTick is -1 while a world step waits for the world, otherwise the number of ticks the
     * current step has held. inWorldTicks counts consecutive in-world ticks and resets to 0
     * whenever the world is gone. waitTicks is never reset, so it adds up across every wait.
     */
    private static int stepIndex;
    private static int stepTick;
    private static int inWorldTicks;
    private static int waitTicks;
    private static boolean finished;
    private static boolean built;
    private static Step current;

    private NpcSwordLookClientAudit() {
    }

    /**
     * name is used in logs and failure messages; world marks steps that need a loaded world; ticks
     * is how long the step holds; begin runs once when the step starts and may be null.
     */
    private record Step(String name, boolean world, int ticks,
                        Consumer<Minecraft> begin) {
    }

    /**
     * Drives the step state machine once per client tick. Any Throwable, including the world-wait
     * timeout, ends the audit through finish as failed.
     */
    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        if (OUTPUT.isEmpty() || finished) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            // Requiring the integrated server means a connection to a remote server never counts
            // as being in the world.
            boolean inWorld = mc.level != null && mc.player != null
                    && mc.getSingleplayerServer() != null;
            if (inWorld) {
                // Never pause on focus loss: a paused integrated server would
                // stall every server-dispatched step.
                mc.options.pauseOnLostFocus = false;
                // The local player dies in some steps (that is their purpose).
                if (mc.player.isDeadOrDying()) {
                    // Respawn is requested here on the client, which is why the lifecycle death
                    // steps need no respawn of their own.
                    mc.player.respawn();
                } else if (mc.gui.screen() != null) {
                    // Close any screen covering the game so captures show the world.
                    mc.gui.setScreen(null);
                }
                inWorldTicks++;
                // Pin the view so every screenshot frames the spawned NPCs the same way.
                mc.player.setYRot(0.0f);
                // Setting the previous-tick rotations too keeps interpolation from blending in a
                // different angle when the frame is rendered.
                mc.player.yRotO = 0.0f;
                mc.player.setXRot(8.0f);
                mc.player.xRotO = 8.0f;
                mc.player.setYHeadRot(0.0f);
            } else {
                inWorldTicks = 0;
            }
            if (!built) {
                built = true;
                buildSteps();
            }
            // A world step taken while no world is loaded starts in the waiting state; any other
            // step begins in the same tick it is taken.
            if (current == null) {
                if (stepIndex >= STEPS.size()) {
                    finish(mc, null);
                    return;
                }
                current = STEPS.get(stepIndex++);
                stepTick = current.world() && !inWorld ? -1 : 0;
                if (stepTick == 0) {
                    begin(mc);
                }
            }
            if (stepTick < 0) {
                // Begins only after 61 consecutive in-world ticks, giving the newly loaded world
                // time to settle before the first world step.
                if (inWorld && inWorldTicks > 60) {
                    stepTick = 0;
                    begin(mc);
                }
                // The budget is shared by all waits; past 8000 waiting ticks in total, the
                // exception goes to the catch and the audit fails at this step's name.
                if (++waitTicks > 8000) {
                    throw new IllegalStateException("World never opened at " + current.name());
                }
                return;
            }
            // A world step stops counting while the world is gone and resumes where it left off.
            if (current.world() && !inWorld) {
                return;
            }
            // Example with ticks = 40: taken and begun at tick N with stepTick 0, the count
            // reaches 40 at N+39, and the next step is taken at N+40. A step that had to wait
            // begins and returns in the same tick, so it holds one tick longer.
            if (++stepTick >= current.ticks()) {
                current = null;
            }
        } catch (Throwable x) {
            finish(mc, x);
        }
    }

    private static void begin(Minecraft mc) {
        BleachcraftMod.LOGGER.info("[npc-sword] step {}", current.name());
        // Null begin actions are allowed, so a step can just wait.
        if (current.begin() != null) {
            current.begin().accept(mc);
        }
    }

    private static void buildSteps() {
        // The only step that runs without a world; the level must exist before world_ready can
        // begin.
        STEPS.add(new Step("create_world", false, 90, NpcSwordLookClientAudit::createWorld));
        // First world step; it begins only after the in-world settling delay in tick.
        STEPS.add(new Step("world_ready", true, 80, NpcSwordLookClientAudit::markWorld));
        STEPS.add(new Step("setup", true, 60, mc -> server(mc, sp -> {
            net.minecraft.server.MinecraftServer server = sp.level().getServer();
            // Suppressed output keeps the commands from writing feedback into chat.
            var source = server.createCommandSourceStack().withSuppressedOutput();
            for (String c : new String[]{
                    "time set noon", "weather clear", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "kill @e[type=!player]"}) {
                // These run as the server, not the player, so none of them depends on where the
                // player stands.
                server.getCommands().performPrefixedCommand(source, c);
            }
            sp.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            sp.teleportTo(sp.level(), PX, PY, PZ, java.util.Set.of(), 0.0f, 0.0f, true);
            // A shinigami with a sheathed custom sword in the weapon slot.
            var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(sp);
            // The race and sheathed flag are set and synced before the sword goes into the slot,
            // so the client sees a sheathed shinigami sword from the start.
            vars.Race = "Shinigami";
            vars.WeaponSheathed = true;
            vars.syncPlayerVariables(sp);
            net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(
                    net.mcreator.bleachcraft.registry.BleachItems.ZANPAKUTO_CUSTOM.get());
            net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.initializeFixedKatana(sword,
                    "hyorinmaru_guard", "senbonzakura_handle",
                    GUARD_RGB, HANDLE_RGB, BLADE_RGB);
            net.mcreator.bleachcraft.inventory.BleachInventoryService.setWeaponSlot(sp, sword);
            // Baseline look string for the sword; later SERVER entries can be compared with it.
            SERVER.put("player_slot_initial", look(
                    net.mcreator.bleachcraft.inventory.BleachInventoryService.getWeaponSlot(sp)));
        })));
        // The long budget leaves time for the spawned NPCs to reach the client before the first
        // probe.
        STEPS.add(new Step("spawn", true, 500, NpcSwordLookClientAudit::spawn));
        STEPS.add(new Step("probe_sheathed", true, 40, mc -> probe(mc, "sheathed")));
        STEPS.add(new Step("capture_sheathed", true, 30, mc -> capture(mc, "sheathed")));
        // Runs after probe_sheathed and capture_sheathed, so the first probe and screenshot show
        // the NPCs sheathed and the second pair shows them drawn.
        STEPS.add(new Step("draw_npcs", true, 80, mc -> server(mc, sp -> {
            for (java.util.UUID id : SPAWNED) {
                net.minecraft.world.entity.Entity entity = sp.level().getEntity(id);
                if (entity instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
                    setDrawn(npc, true);
                }
            }
        })));
        STEPS.add(new Step("probe_drawn", true, 40, mc -> probe(mc, "npcs_drawn")));
        STEPS.add(new Step("capture_drawn", true, 30, mc -> capture(mc, "npcs_drawn")));
        // After the reroll, the player's guard colour may no longer equal GUARD_RGB, but probe
        // also compares NPC rows against the player's current look string.
        STEPS.add(new Step("player_edit", true, 40, mc -> server(mc, sp -> {
            net.mcreator.bleachcraft.inventory.BleachInventoryService.rerollZanpakutoGuardColor(sp);
            SERVER.put("player_slot_after_edit", look(
                    net.mcreator.bleachcraft.inventory.BleachInventoryService.getWeaponSlot(sp)));
        })));
        STEPS.add(new Step("probe_after_edit", true, 20, mc -> probe(mc, "after_player_edit")));
        STEPS.add(new Step("player_draw", true, 60, mc -> server(mc,
                net.mcreator.bleachcraft.weapon.WeaponDrawService::toggleWeapon)));
        STEPS.add(new Step("probe_player_drawn", true, 20, mc -> probe(mc, "player_drawn")));
        STEPS.add(new Step("capture_both_drawn", true, 30, mc -> capture(mc, "player_and_npcs_drawn")));
        STEPS.add(new Step("third_person", true, 40, mc ->
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK)));
        // Calls Screenshot.grab directly because capture would switch back to first person before
        // grabbing.
        STEPS.add(new Step("capture_third_person", true, 30,
                mc -> net.minecraft.client.Screenshot.grab(java.nio.file.Path.of(OUTPUT).toFile(),
                        "third_person.png", mc.gameRenderer.mainRenderTarget(), 1, message -> {})));
        STEPS.add(new Step("first_person", true, 5, mc ->
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON)));
        // Death with keepInventory off and on, the player's sword drawn first.
        lifecycle("death_keepinv_off_drawn", "gamerule keep_inventory false", true);
        // Both cycles use drawnFirst; in the second, prepare only toggles if the weapon was
        // sheathed again by the first death.
        lifecycle("death_keepinv_on", "gamerule keep_inventory true", true);
        // Both teleports go through command, so they run as the player and @s resolves to it.
        STEPS.add(new Step("dimension_out", true, 100, mc ->
                command(mc, "execute in minecraft:the_nether run tp @s 0 100 0")));
        STEPS.add(new Step("dimension_back", true, 120, mc ->
                command(mc, "execute in minecraft:overworld run tp @s 0.5 -60 0.5")));
        STEPS.add(new Step("probe_after_dimension", true, 20, mc -> probe(mc, "after_dimension")));
        // Ends while the world is still loaded; when this step's ticks run out, the next tick
        // finds no step left and calls finish.
        STEPS.add(new Step("cleanup", true, 20, mc -> server(mc, sp -> {
            for (java.util.UUID id : SPAWNED) {
                net.minecraft.world.entity.Entity e = sp.level().getEntity(id);
                // Placed story NPCs are removed through their placement; anything
                // else is discarded directly.
                if (e instanceof net.mcreator.bleachcraft.story.npc.StoryNpc story && story.placed()) {
                    net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.remove(
                            sp.level().getServer(), id);
                } else if (e != null) {
                    e.discard();
                }
            }
        })));
    }

    /** One death-and-respawn cycle under the given keepInventory gamerule,
     * recording the player's weapon slot before and after. */
    private static void lifecycle(String name, String keepInventory, boolean drawnFirst) {
        // Adds four steps that share the name prefix; SERVER gets name_before and name_after so
        // the slot can be compared across the death.
        STEPS.add(new Step(name + "_prepare", true, 60, mc -> {
            command(mc, keepInventory);
            server(mc, sp -> {
                if (drawnFirst) {
                    var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(sp);
                    // Toggling only while sheathed leaves an already drawn weapon drawn instead of
                    // sheathing it.
                    if (vars.WeaponSheathed) {
                        net.mcreator.bleachcraft.weapon.WeaponDrawService.toggleWeapon(sp);
                    }
                }
                SERVER.put(name + "_before", look(
                        net.mcreator.bleachcraft.inventory.BleachInventoryService.getWeaponSlot(sp)));
            });
        }));
        STEPS.add(new Step(name + "_die", true, 120, mc -> server(mc, sp -> {
            // Survival mode for the death; the _after step switches back to creative. The 120-tick
            // hold gives tick time to respawn the player.
            sp.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            sp.kill(sp.level());
        })));
        STEPS.add(new Step(name + "_after", true, 40, mc -> server(mc, sp -> {
            sp.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            // Puts the respawned player back at the fixed spot so later captures frame the NPCs as
            // before.
            sp.teleportTo(sp.level(), PX, PY, PZ, java.util.Set.of(), 0.0f, 0.0f, true);
            SERVER.put(name + "_after", look(
                    net.mcreator.bleachcraft.inventory.BleachInventoryService.getWeaponSlot(sp)));
        })));
        STEPS.add(new Step(name + "_probe", true, 20, mc -> probe(mc, name)));
    }

    /**
     * Spawns three groups on the server thread: the academy cast in a row at z 8.5, then seven
     * mixed NPCs in a row at z 5.5, all facing the player and with AI frozen.
     */
    private static void spawn(Minecraft mc) {
        server(mc, sp -> {
            net.minecraft.server.level.ServerLevel level = sp.level();
            // Only passive NPC definitions with a human body, used for the two middle slots of the
            // mixed row.
            java.util.List<net.mcreator.bleachcraft.story.npc.StoryNpcDefinition> passive = new ArrayList<>();
            for (net.mcreator.bleachcraft.story.npc.StoryNpcDefinition d : net.mcreator.bleachcraft.story.npc.StoryNpcs.all()) {
                if (d.body() == net.mcreator.bleachcraft.story.npc.StoryNpcDefinition.Body.HUMAN
                        && d.kind() == net.mcreator.bleachcraft.story.npc.NpcKind.PASSIVE) {
                    passive.add(d);
                }
            }
            net.mcreator.bleachcraft.story.npc.human.RaceNpcs.ShinigamiRank[] ranks =
                    net.mcreator.bleachcraft.story.npc.human.RaceNpcs.ShinigamiRank.values();
            net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype[] kits = {
                    net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype.ENEMY_SIXTH_SWORDSMAN,
                    net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype.ENEMY_ELEVENTH_BERSERKER};
            // Reflective lookup of the academy cast: a missing field is recorded
            // instead of aborting every later step.
            Class<net.mcreator.bleachcraft.story.academy.AcademyNpcs> academy =
                    net.mcreator.bleachcraft.story.academy.AcademyNpcs.class;
            // Six academy NPCs at x = PX + (i - 2.5) * 1.6: i = 0 gives -3.5 and i = 5 gives 4.5,
            // 1.6 blocks apart.
            String[] cast = {"RENJI_NPC", "HINAMORI_NPC", "UKITAKE_NPC",
                    "ISANE_NPC", "TOMOE_NPC", "DAICHI_NPC"};
            for (int i = 0; i < cast.length; i++) {
                try {
                    net.mcreator.bleachcraft.story.npc.StoryNpcDefinition def =
                            (net.mcreator.bleachcraft.story.npc.StoryNpcDefinition) academy.getField(cast[i]).get(null);
                    net.minecraft.world.entity.Entity e =
                            net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.spawn(level, def,
                                    new net.minecraft.world.phys.Vec3(PX + (i - 2.5) * 1.6, PY, 8.5),
                                    180.0f, sp.getUUID());
                    // Only HumanNpcEntity results are tracked, so other entity types are never
                    // probed or cleaned up.
                    if (e instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
                        npc.setNoAi(true);
                        SPAWNED.add(npc.getUUID());
                    }
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // The failure is recorded under academy_ plus the field name, and the loop
                    // moves on to the next cast member.
                    SERVER.put("academy_" + cast[i], ex.toString());
                }
            }
            // Mixed row at x = PX + (i - 3) * 1.6 (-4.3 up to 5.3). Slots 0 to 2 are shinigami of
            // ranks 0, 1, 2 with seeds 7919, 15838, 23757. Slots 3 and 4 use passive index (i * 5)
            // % size, which for 4 definitions is 3 and then 0. Slots 5 and 6 use kits[1] then
            // kits[0], with seeds 186 and 217.
            for (int i = 0; i < 7; i++) {
                net.minecraft.world.phys.Vec3 at =
                        new net.minecraft.world.phys.Vec3(PX + (i - 3) * 1.6, PY, 5.5);
                net.minecraft.world.entity.Entity e = null;
                try {
                    if (i < 3) {
                        e = net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigami(
                                level, ranks[i % ranks.length], at, 180.0f, 7919L * (i + 1));
                    } else if (i < 5) {
                        // With no passive definitions, e stays null and nothing is tracked for
                        // that slot.
                        e = passive.isEmpty() ? null
                                : net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.spawn(
                                        level, passive.get((i * 5) % passive.size()),
                                        at, 180.0f, sp.getUUID());
                    } else {
                        e = net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnEnemy(
                                level, kits[i % kits.length].kit(), at, 180.0f, 31L * (i + 1));
                    }
                } catch (RuntimeException ex) {
                    // One broken spawn must not stop the others.
                    BleachcraftMod.LOGGER.warn("[npc-sword] spawn {} failed: {}", i, ex.toString());
                }
                // Freeze AI and track the NPC for probing and cleanup.
                if (e instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
                    npc.setNoAi(true);
                    SPAWNED.add(npc.getUUID());
                }
            }
        });
    }

    /** Probes one step from both sides: the client side reads the live level
     * on the client thread; the server side is dispatched to the server thread
     * and folded into the report by a client task. */
    private static void probe(Minecraft mc, String phase) {
        // Filled on the server thread and later copied on the client thread, so it needs a
        // concurrent map.
        java.util.Map<String, Object> serverSide = new java.util.concurrent.ConcurrentHashMap<>();
        server(mc, sp -> {
            serverSide.put("player_slot", look(
                    net.mcreator.bleachcraft.inventory.BleachInventoryService.getWeaponSlot(sp)));
            serverSide.put("player_drawn", look(
                    net.mcreator.bleachcraft.WeaponDrawStateManager.getDrawnWeapon(sp.getUUID())));
            for (java.util.UUID id : SPAWNED) {
                net.minecraft.world.entity.Entity e = sp.level().getEntity(id);
                if (e instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity n) {
                    // Keys use the network entity id, the same value as each client row's "id", so
                    // server and client rows can be matched.
                    serverSide.put(n.getId() + ".weapon", look(n.weapon()));
                    serverSide.put(n.getId() + ".main_hand", look(n.getMainHandItem()));
                }
            }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase);
        out.put("player_client", holder(mc, mc.player));
        List<Map<String, Object>> npcs = new ArrayList<>();
        // The player's current look on the client; NPC rows are searched for this exact string.
        String player = look(
                net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState.getWeapon(mc.player.getId()));
        int leaks = 0;
        // Every entity the client level would render, so NPCs not yet synced to the client are
        // absent from the rows.
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", npc.getId());
            row.put("npc", npc.npcId());
            row.put("drawn", npc.drawn());
            row.put("client_weapon", look(npc.weapon()));
            row.put("client_main_hand", look(npc.getMainHandItem()));
            // The puppet player used to draw this NPC; only when it is an AbstractClientPlayer are
            // its slot state and sheath snapshots added.
            net.minecraft.world.entity.Entity resolved =
                    net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets.resolve(
                            npc, npc.getId());
            if (resolved instanceof net.minecraft.client.player.AbstractClientPlayer puppet) {
                row.put("puppet", holder(mc, puppet));
            }
            // The leak signature: this NPC carries the player's zanpakuto look
            // instead of one of its own.
            boolean leak = row.toString().contains(hex(GUARD_RGB))
                    || (!"empty".equals(player) && row.toString().contains(player));
            row.put("shows_player_look", leak);
            if (leak) {
                leaks++;
            }
            npcs.add(row);
        }
        out.put("npcs", npcs);
        out.put("npc_rows_with_player_look", leaks);
        // Fold in the server side collected by this probe's own dispatch.
        server(mc, sp -> mc.execute(() -> {
            out.put("server", new LinkedHashMap<>(serverSide));
            out.put("server_flags", new LinkedHashMap<>(SERVER));
            PROBES.add(out);
            // Rewriting after each probe keeps the results already collected on disk if a later
            // step fails.
            write("running", null);
        }));
    }

    /**
     * Collects one player's client slot state plus two sheath snapshots: the extractor's, and the
     * one the render layer attaches to a fresh render state.
     */
    private static java.util.Map<String, Object> holder(Minecraft mc,
                                                        net.minecraft.client.player.AbstractClientPlayer player) {
        java.util.Map<String, Object> row = new LinkedHashMap<>();
        row.put("slot_state",
                look(net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState.getWeapon(player.getId())));
        row.put("slot_drawn", net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState.isDrawn(player.getId()));
        row.put("main_hand", look(player.getMainHandItem()));
        // Both the extractor's snapshot and the one the render layer derives
        // from a freshly created avatar state.
        net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot snapshot =
                net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponSnapshotExtractor.capture(player);
        // "-" means no snapshot at all, while "none" from visual means a snapshot without a
        // zanpakuto look.
        row.put("sheath_snapshot", snapshot == null ? "-" : visual(snapshot.embeddedZanpakuto()));
        try {
            net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer>
                    innerRenderer = mc.getEntityRenderDispatcher().getPlayerRenderer(player);
            // Building a render state at partial tick 0 runs the same extraction the renderer
            // uses, without drawing a frame.
            net.minecraft.client.renderer.entity.state.AvatarRenderState avatar =
                    innerRenderer.createRenderState(player, 0.0f);
            net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot live =
                    net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer.getSnapshot(avatar);
            row.put("avatar_sheath", live == null ? "-" : visual(live.embeddedZanpakuto()));
        } catch (RuntimeException x) {
            // A render-state failure is recorded in the row instead of ending the probe.
            row.put("avatar_error", x.toString());
        }
        return row;
    }

    /**
     * Returns "empty" for null or empty stacks, the full visual string for custom zanpakuto
     * stacks, and otherwise the item's registry key.
     */
    private static String look(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        if (net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.isCustomItem(stack)
                || net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.isCustomEncoded(stack)) {
            return visual(net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState.resolve(stack));
        }
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Example for guard 0xFF00FF, handle 0x00FF00, blade 0x0000FF: the colour part reads
     * ff00ff/00ff00/0000ff after tier and the three part roots.
     */
    private static String visual(net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState v) {
        if (v == null) {
            return "none";
        }
        // Tier, part roots and colours together identify the look.
        return v.tier() + "|" + v.guardRoot() + "|" + v.handleRoot() + "|" + v.bladeRoot()
                + "|" + hex(v.guardColor()) + "/" + hex(v.handleColor()) + "/" + hex(v.bladeColor());
    }

    /**
     * Masks to 24 bits and pads to six lowercase digits, so 0xFF00FF gives "ff00ff" and an alpha
     * byte is dropped.
     */
    private static String hex(int rgb) {
        return String.format("%06x", rgb & 0xFFFFFF);
    }

    private static void setDrawn(net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, boolean value) {
        // setDrawn is not public; invoke it reflectively.
        try {
            // Looked up again on every call; an error thrown by the method itself also ends up in
            // setDrawn_error.
            java.lang.reflect.Method m = net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity.class
                    .getDeclaredMethod("setDrawn", boolean.class);
            m.setAccessible(true);
            m.invoke(npc, value);
        } catch (ReflectiveOperationException x) {
            SERVER.put("setDrawn_error", x.toString());
        }
    }

    /**
     * Forces first person so every named screenshot shares the view pinned in tick.
     */
    private static void capture(Minecraft mc, String name) {
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        net.minecraft.client.Screenshot.grab(java.nio.file.Path.of(OUTPUT).toFile(),
                name + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> {});
    }

    private static void command(Minecraft mc, String command) {
        // The source acts as the player entity at its level and position, so @s and relative
        // coordinates resolve to the player, and output is suppressed.
        server(mc, sp -> sp.level().getServer().getCommands().performPrefixedCommand(
                sp.level().getServer().createCommandSourceStack()
                        .withSuppressedOutput().withEntity(sp)
                        .withLevel(sp.level()).withPosition(sp.position()), command));
    }

    private static void createWorld(Minecraft mc) {
        // The timestamp gives each run its own save name, so a new world is always created instead
        // of reusing an old one.
        String world = "MenuQa-NpcSword-" + System.currentTimeMillis();
        REPORT.put("world", world);
        // The flat preset gives the open ground the fixed spawn height and NPC rows rely on.
        mc.createWorldOpenFlows().createFreshLevel(world,
                new net.minecraft.world.level.LevelSettings("NPC Sword QA",
                        net.minecraft.world.level.GameType.CREATIVE,
                        net.minecraft.world.level.LevelSettings.DifficultySettings.DEFAULT,
                        true, net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
                net.minecraft.world.level.levelgen.WorldOptions.defaultWithRandomSeed(),
                registries -> registries.lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                        .value().createWorldDimensions(), mc.gui.screen());
    }

    private static void markWorld(Minecraft mc) {
        try {
            Path root = mc.getSingleplayerServer()
                    .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath().normalize();
            REPORT.put("world_path", root.toString());
            // Leaves a marker file in the world root so the save can be recognised later as
            // created by this audit.
            Files.writeString(root.resolve(".bleachcraft-npcsword-qa"),
                    "Disposable NPC sword look audit world (NpcSwordLookClientAudit), created "
                            + Instant.now() + "\n");
        } catch (Exception x) {
            // Not fatal: the audit does not delete worlds.
            REPORT.put("marker_error", x.toString());
        }
    }

    /**
     * Runs work on the server thread for the server copy of the local player, found by UUID. If
     * that player is absent the work is silently skipped; a RuntimeException is logged and stored
     * under "error", and the step keeps running.
     */
    private static void server(Minecraft mc, Consumer<net.minecraft.server.level.ServerPlayer> work) {
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) {
                try {
                    work.accept(sp);
                } catch (RuntimeException x) {
                    BleachcraftMod.LOGGER.error("[npc-sword] server work failed", x);
                    SERVER.put("error", x.toString());
                }
            }
        });
    }

    private static void write(String status, Throwable failure) {
        try {
            // Starts from a copy of REPORT and PROBES, so the shared collections are never handed
            // to the serializer.
            Map<String, Object> out = new LinkedHashMap<>(REPORT);
            out.put("status", status);
            if (failure != null) {
                // The failing step's name comes from current, or "?" when no step was active.
                out.put("failure", failure + " at "
                        + (current == null ? "?" : current.name()));
            }
            out.put("probes", new ArrayList<>(PROBES));
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT).resolve("npc-sword-audit.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(out));
        } catch (Exception e) {
            // A failed write is only logged, so the audit continues even when the report cannot be
            // saved.
            BleachcraftMod.LOGGER.error("[npc-sword] report", e);
        }
    }

    private static void finish(Minecraft mc, Throwable failure) {
        // A second call returns at once, so the report and shutdown happen only once.
        if (finished) {
            return;
        }
        finished = true;
        if (failure != null) {
            BleachcraftMod.LOGGER.error("[npc-sword] audit", failure);
        }
        write(failure == null ? "done" : "failed", failure);
        // Closes the client after the final report, so the run ends without further input.
        mc.stop();
    }
}
