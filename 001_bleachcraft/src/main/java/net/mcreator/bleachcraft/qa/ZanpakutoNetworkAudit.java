/*
 * Runs a scripted multiplayer movement and melee check on a dedicated server, but only when the
 * bleachcraft.zanpakutoMultiplayerAudit system property is true. On server start a single Run
 * validates the environment and builds a stone test floor. Each server tick then advances that
 * Run: it waits for two named clients, prepares them, and steps through a fixed list of timed
 * phases, checking speed, guard state, height and travel. Any thrown failure goes to finish, which
 * writes a JSON report and schedules a server halt 100 game ticks later.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "bleachcraft")
public final class ZanpakutoNetworkAudit {
    public static final String MARKER = "BleachCraft isolated Zanpakuto network audit v1";
    /**
     * The one audit in progress; tick ignores events while it is null, and it is cleared just
     * before the server halts.
     */
    private static Run active;
    private ZanpakutoNetworkAudit() {}

    @SubscribeEvent public static void start(ServerStartedEvent e) {
        if (!Boolean.getBoolean("bleachcraft.zanpakutoMultiplayerAudit")) return;
        active = new Run(e.getServer());
        // A failed prepare still goes through finish, so a report is written and the delayed halt
        // is scheduled by later ticks.
        try { active.prepare(); } catch (Throwable x) { active.finish(x); }
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post e) {
        // The server identity check keeps a Run from acting on ticks of a different server
        // instance.
        if (active == null || active.server != e.getServer()) return;
        try { active.tick(); } catch (Throwable x) { active.finish(x); }
    }

    private static final class Run {
        final MinecraftServer server; final long wall = System.nanoTime();
        final List<String> checks = new ArrayList<>();
        final List<Map<String, Object>> measurements = new ArrayList<>();
        /**
         * The six scripted phases run first; the constructor appends 28 recovery phases, for 34 in
         * all.
         */
        final List<String> phases = new ArrayList<>(List.of("baseline_walk","combo_walk","combo_sprint","combo_idle","guard_walk","release"));
        ServerPlayer actor, observer; String phase = "await_clients"; int index = -1;
        long start, stop; boolean finished; double speed, gravity, maxY, baselineWalk; Vec3 origin; long token = 1_000_000;

        /**
         * Seven combo steps times four end states, named such as recovery_3_fresh_walk, which next
         * later splits into a clip name.
         */
        Run(MinecraftServer s) { server = s; for (int i = 1; i <= 7; i++) for (String d : List.of("katana_idle", "idle", "fresh_walk", "fresh_run")) phases.add("recovery_" + i + "_" + d); }

        void prepare() throws Exception {
            require(server.isDedicatedServer() && !server.usesAuthentication(), "Disposable offline server required");
            require("127.0.0.1".equals(server.getLocalIp()), "Loopback only");
            // The marker path property must be set and the file's trimmed text must equal MARKER
            // exactly; otherwise the audit fails before any world change.
            require(Files.readString(Path.of(System.getProperty("bleachcraft.zanpakutoMultiplayerMarker"))).trim().equals(MARKER), "Wrong marker");
            ServerLevel l = server.overworld(); l.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            // Chunks 3..10 cover block coordinates 48..175, which contain the whole stone platform
            // built below, so it stays loaded.
            for (int x = 3; x <= 10; x++) for (int z = 3; z <= 10; z++) { l.getChunk(x, z); l.setChunkForced(x, z, true); }
            // The stone layer at y=240 puts the walking surface at y=241, the height every phase
            // teleports to and measures from.
            for (int x = 55; x <= 165; x++) for (int z = 55; z <= 165; z++) l.setBlock(new BlockPos(x, 240, z), Blocks.STONE.defaultBlockState(), 2);
            BleachcraftMod.LOGGER.info("Zanpakuto multiplayer audit phase await_observer");
        }

        void preparePlayer(ServerPlayer p, boolean spectator) {
            p.setGameMode(spectator ? GameType.SPECTATOR : GameType.SURVIVAL); p.setNoGravity(spectator);
            // Health is raised to 500 so that damage cannot end a phase early.
            p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500); p.setHealth(500); p.getFoodData().setFoodLevel(20);
            BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(p);
            v.Race = "Shinigami"; v.Rank = "Human"; v.BattleMode = false; v.CharacterName = p.getScoreboardName(); v.syncPlayerVariables(p);
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(server.overworld());
            CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(p.getUUID());
            // The character slot snapshot is taken after the variables are set, so slot 0 records
            // the prepared Shinigami state as complete.
            slots.setSlot(0, CharacterSlotSnapshot.capture(p, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots.setActiveSlot(0); data.markChanged(); CharacterFlowService.close(p);
            if (!spectator) p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BleachItems.ASAUCHI.get()));
        }

        void tick() {
            long now = server.overworld().getGameTime();
            // After finish, ticks only wait for stop, then clear active and halt the server.
            if (finished) { if (now >= stop) { active = null; server.halt(false); } return; }
            // 900_000_000_000 ns is a 15 minute real-time limit on the whole audit.
            require(System.nanoTime() - wall < 900_000_000_000L, "Audit wall deadline");
            if (actor == null) {
                actor = server.getPlayerList().getPlayerByName("ZanpakutoVictim"); observer = server.getPlayerList().getPlayerByName("ZanObserver");
                // Both clients must have existed for at least 60 ticks; actor is reset to null so
                // the lookup repeats on the next tick.
                if (actor == null || observer == null || actor.tickCount < 60 || observer.tickCount < 60) { actor = null; return; }
                preparePlayer(actor, false); preparePlayer(observer, true);
                // Base speed and gravity are read once after preparation and serve as reference
                // values for every later phase.
                speed = actor.getAttributeValue(Attributes.MOVEMENT_SPEED); gravity = actor.getAttributeValue(Attributes.GRAVITY); next(now); return;
            }
            require(!actor.hasDisconnected() && !observer.hasDisconnected(), "Client disconnected");
            // maxY holds the highest point above the y=241 floor during the current phase; next
            // resets it to 0.
            int age = (int)(now - start); maxY = Math.max(maxY, actor.getY() - 241.0);
            double expectedSpeed = speed * (actor.isSprinting() ? 1.3 : 1.0);
            // During the first 12 ticks no speed check runs; guard_walk is exempt. For example,
            // base speed 0.1 while sprinting must read 0.13 within 1e-6.
            if (age > 12 && !phase.equals("guard_walk")) require(Math.abs(actor.getAttributeValue(Attributes.MOVEMENT_SPEED) - expectedSpeed) < 1e-6, "Melee changed speed in " + phase);
            if (phase.equals("guard_walk") && age > 15) require(WeaponGuardService.isGuarding(actor), "Guard input absent");
            // Phase lengths in ticks: combo phases 158, recovery phases 38, release 25, and every
            // other phase 65.
            int duration = phase.startsWith("combo_") ? 158 : phase.startsWith("recovery_") ? 38 : phase.equals("release") ? 25 : 65;
            if (age < duration) return;
            double lateral = Math.abs(actor.getX() - origin.x);
            measurements.add(Map.of("phase", phase, "lateral_distance", lateral, "total_distance", actor.position().distanceTo(origin), "max_height", maxY, "speed", actor.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            // baselineWalk is blocks per tick: 6.5 blocks over 65 ticks gives 0.1, which
            // combo_walk must beat at 0.09.
            if (phase.equals("baseline_walk")) { require(lateral > 2, "Client walk input absent"); baselineWalk = lateral / age; }
            if (phase.equals("combo_walk")) { require(lateral / age > baselineWalk * .9, "Melee reduced ordinary walking"); require(maxY > 2.5, "Authored aerial rise absent"); }
            // The idle chain must peak between 2.8 and 3.2 blocks, advance more than 6 blocks in z
            // and end within 0.1 of the floor.
            if (phase.equals("combo_idle")) { require(maxY > 2.8 && maxY < 3.2, "Idle aerial rise diverged from authored three blocks: " + maxY); require(actor.getZ() - origin.z > 6, "Authored forward advances absent"); require(Math.abs(actor.getY() - 241.0) < .1, "Full chain did not land"); }
            if (phase.equals("release")) require(Math.abs(actor.getAttributeValue(Attributes.GRAVITY) - gravity) < 1.0E-8, "Authored gravity leaked after recovery");
            checks.add(phase); next(now);
        }

        void next(long now) {
            // Incrementing past the last phase ends the audit as passed.
            if (++index >= phases.size()) { finish(null); return; }
            phase = phases.get(index); start = now; maxY = 0;
            // Both inputs are released and the actor is reset to the same spot, heading and ground
            // state, so each phase starts from identical conditions.
            MeleeCombatService.handleInput(actor, false); WeaponGuardService.handleInput(actor, false); actor.setDeltaMovement(Vec3.ZERO); actor.teleportTo(96.5, 241, 96.5); actor.setYRot(0); actor.setXRot(0); actor.setOnGround(true);
            observer.teleportTo(100.7, 243, 101.7); origin = actor.position();
            // For recovery_3_fresh_walk, split with limit 3 gives 3 and fresh_walk, so the clip is
            // shikai_combo_3_to_fresh_walk. The token is incremented before sending, so the first
            // token is 1_000_001.
            if (phase.startsWith("recovery_")) { String[] s = phase.split("_", 3); String clip = "shikai_combo_" + s[1] + "_to_" + s[2]; PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeCombatStatePayload(actor.getUUID(), clip, now, 27, 1, token += 1), new CustomPacketPayload[0]); }
            // The custom name carries the phase and start tick, in the form Zanpakuto
            // QA|phase|tick.
            actor.setCustomName(Component.literal("Zanpakuto QA|" + phase + "|" + now)); BleachcraftMod.LOGGER.info("Zanpakuto multiplayer audit phase {}", phase);
        }

        void finish(Throwable x) {
            // The finished guard makes a second call a no-op, and the halt waits 100 game ticks.
            if (finished) return; finished = true; stop = server.overworld().getGameTime() + 100;
            if (actor != null) { MeleeCombatService.handleInput(actor, false); actor.setCustomName(Component.literal("Zanpakuto QA|" + (x == null ? "done" : "failed") + "|0")); }
            LinkedHashMap<String, Object> r = new LinkedHashMap<>();
            r.put("status", x == null ? "passed" : "failed"); r.put("checks", checks); r.put("measurements", measurements);
            r.put("scope", "Real client movement/attack intent and native tracking; recovery_* stages inject presentation clocks only.");
            if (x != null) { r.put("failure", x.toString()); BleachcraftMod.LOGGER.error("Zanpakuto network audit failed", x); }
            // The output directory comes from a system property; write errors are logged only and
            // do not change status.
            try { Path p = Path.of(System.getProperty("bleachcraft.zanpakutoMultiplayerOutput")).resolve("zanpakuto-server-audit.json"); Files.createDirectories(p.getParent()); Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(r)); }
            catch (Exception e) { BleachcraftMod.LOGGER.error("Audit report failed", e); }
        }
    }

    /**
     * Every failed check throws, and that exception becomes the failure text written by finish.
     */
    private static void require(boolean b, String s) { if (!b) throw new IllegalStateException(s); }
}
