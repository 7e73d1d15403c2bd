package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.DialogueContext;
import net.mcreator.bleachcraft.story.core.StoryPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Quest progress for players: starting, crediting, turning in, tracking and
 * syncing quests. A record not attached to the active character is read but
 * never written.
 */
public final class QuestService {

    public static final String KEY = "bc_quest_log";
    /** Ticks between progress checks. */
    static final int CHECK_TICKS = 10;

    private QuestService() {}

    // ─── Log access ─────────────────────────────────────────────────────────

    /**
     * Read the log for the ACTIVE character, claiming legacy records as we go.
     */
    public static QuestLog log(ServerPlayer player) {
        if (player == null) return new QuestLog();
        CompoundTag data = player.getPersistentData();
        if (!data.contains(KEY) && !data.contains("bc_quest_stash")) {
            return new QuestLog();
        }

        java.util.UUID active = net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player);
        QuestSaveSchema.Claim claim = QuestSaveSchema.claim(data, KEY, "quest",
                active, net.mcreator.bleachcraft.souls.Souls.liveCharacters(player));
        CompoundTag record = claim.record();
        if (claim.owner() == QuestSaveSchema.Owner.ADOPT) {
            net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
                    "Quest log of {} adopted by character {} (its old stamp was gone)",
                    player.getGameProfile().name(), active);
        }
        // A record the migration rejects yields an empty, unwritable log so the stored data is
        // never overwritten by this version.
        if (!QuestSaveSchema.migrateQuestLog(record)) {
            QuestLog newer = new QuestLog();
            newer.setWritable(false);
            return newer;
        }
        // An unattached record is stamped with the active character only in memory; the log stays
        // unwritable, so the stamp is not persisted.
        if (!claim.attached()) record.putString("Character",
                active == null ? "" : active.toString());

        QuestLog log = QuestLog.decode(record, active);
        // Only a record attached to the active character may be written back by save().
        log.setWritable(claim.attached());

        // Repair rows whose objectives no longer match their definition.
        for (java.util.Map.Entry<String, QuestLog.Progress> e : log.quests().entrySet()) {
            QuestDefinition q = QuestRegistry.get(e.getKey());
            if (q != null) e.getValue().fit(q.objectives().size());
        }
        return log;
    }

    /** The log for reading only: nothing here is saved back. */
    public static QuestLog peek(ServerPlayer player) {
        return log(player);
    }

    /** The ids of the quests the active character has under way. */
    public static List<String> activeQuests(ServerPlayer player) {
        return log(player).active();
    }

    static void save(ServerPlayer player, QuestLog log) {
        long now = player.level().getGameTime();
        // Every row gets its stage stamped with the current game time before encoding, including
        // when nothing is written.
        for (QuestLog.Progress p : log.quests().values()) p.stampStage(now);
        // Unidentifiable player → the in-memory object still drives this call
        // and dies with it; nothing is written.
        if (log.writable()) {
            player.getPersistentData().put(KEY,
                    log.encode(net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player)));
        }
        // Client sync, watch sets, waypoints and markers are refreshed even for an unwritable log,
        // so the session reflects in-memory progress.
        sync(player, log);
        watch(player, log);
        OrderService.markDirty(player);
        QuestWaypoints.refresh(player);
        QuestNpcMarkers.refresh(player);
        net.mcreator.bleachcraft.story.arcs.CapturePoints.onQuestSaved(player);
    }

    /** Saves a log that a repair pass changed. */
    public static void saveRepaired(ServerPlayer player, QuestLog log) {
        save(player, log);
    }

    // ─── Eligibility ────────────────────────────────────────────────────────

    // Players who need the per-tick watchdog. Maintained by watch() whenever
    // progress is saved.
    private static final java.util.Set<java.util.UUID> WATCHED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Whether the controller still needs the tick watchdog for this player.
     */
    static boolean watched(ServerPlayer player) {
        return player != null && WATCHED.contains(player.getUUID());
    }

    /**
     * Live view of the watch set.
     */
    static java.util.Set<java.util.UUID> watchedPlayers() {
        return WATCHED;
    }

    // Players whose current step is a STRIKE — maintained beside WATCHED.
    private static final java.util.Set<java.util.UUID> STRIKERS =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Whether a strike counts for this player right now.
     */
    static boolean striking(java.util.UUID player) {
        return player != null && STRIKERS.contains(player);
    }

    // When each player last shunpo'd, so an EXPLORE step can say whether the
    // run it is watching used it. Session-only.
    private static final java.util.Map<java.util.UUID, Long> SHUNPO_AT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Record a shunpo use.
     */
    public static void onShunpo(ServerPlayer player) {
        if (player != null) SHUNPO_AT.put(player.getUUID(), player.level().getGameTime());
    }

    static boolean shunpoSince(ServerPlayer player, long since) {
        Long at = player == null ? null : SHUNPO_AT.get(player.getUUID());
        // A use at exactly the start tick counts as within the run.
        return at != null && at >= since;
    }

    // Same, for hirenkyaku.
    private static final java.util.Map<java.util.UUID, Long> HIRENKYAKU_AT =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static void onHirenkyaku(ServerPlayer player) {
        if (player != null)
            HIRENKYAKU_AT.put(player.getUUID(), player.level().getGameTime());
    }

    static boolean hirenkyakuSince(ServerPlayer player, long since) {
        Long at = player == null ? null : HIRENKYAKU_AT.get(player.getUUID());
        return at != null && at >= since;
    }

    /**
     * Did a technique this objective asks for come off during this run?
     */
    static boolean stepSince(ServerPlayer player, QuestDefinition.Objective o, long since) {
        // Hirenkyaku takes precedence: an objective needing it is judged only on hirenkyaku use,
        // never on shunpo.
        if (QuestRules.needsHirenkyaku(o)) return hirenkyakuSince(player, since);
        return QuestRules.needsShunpo(o) && shunpoSince(player, since);
    }

    // Players whose current step is to survive with Blut Vene up.
    private static final java.util.Set<java.util.UUID> VENE =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Last game time seen and ticks accrued, per holder.
     */
    private static final java.util.Map<java.util.UUID, long[]> VENE_HELD =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Whether this player has a Blut Vene survival step current.
     */
    public static boolean holdingVene(java.util.UUID player) {
        return player != null && VENE.contains(player);
    }

    /**
     * Accrues the time Blut Vene has been held and credits whole seconds to
     * current SURVIVE steps that ask for it.
     */
    public static boolean onBlutVene(ServerPlayer player) {
        if (player == null || !VENE.contains(player.getUUID())) return false;
        long now = player.level().getGameTime();
        // Each entry is {last game time seen, ticks not yet credited}; -1 in the first slot means
        // no time has been seen yet.
        long[] held = VENE_HELD.computeIfAbsent(player.getUUID(), u -> new long[]{-1L, 0L});
        // The first accrual after a gap passes -1, so QuestRules.veneTicks decides what the
        // opening call is worth rather than measuring from a stale time.
        long since = held[0] < 0 ? -1 : now - held[0];
        held[0] = now;
        held[1] += QuestRules.veneTicks(since);
        // Only whole seconds are credited and the remainder stays in held[1]; for example 47
        // accrued ticks credit 2 seconds and keep 7 for the next call.
        int seconds = (int) (held[1] / 20L);
        if (seconds <= 0) return false;
        held[1] -= (long) seconds * 20L;
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest == null || p == null || quest.isOrder()) continue;
            QuestDefinition.Objective before = QuestRules.current(quest, p);
            if (!QuestRules.blutVeneSurvive(before)) continue;
            if (QuestRules.credit(quest, p, ObjectiveType.SURVIVE,
                    QuestRules::blutVeneSurvive, seconds)) {
                changed = true;
                progressMessage(player, quest, before, p);
            }
        }
        if (changed) afterProgress(player, log);
        return changed;
    }

    /**
     * Rebuilds the WATCHED, STRIKERS and VENE membership from the current step of every active
     * quest; a player with no qualifying step is removed from each.
     */
    static void watch(ServerPlayer player, QuestLog log) {
        if (player == null) return;
        boolean need = false, strike = false, vene = false;
        for (String id : log.active()) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (q == null || p == null) continue;
            QuestDefinition.Objective cur = QuestRules.current(q, p);
            need |= QuestRules.needsCheck(cur);
            strike |= cur != null && cur.type() == ObjectiveType.STRIKE;
            vene |= QuestRules.blutVeneSurvive(cur);
        }
        if (need) WATCHED.add(player.getUUID());
        else WATCHED.remove(player.getUUID());
        if (strike) STRIKERS.add(player.getUUID());
        else STRIKERS.remove(player.getUUID());
        if (vene) VENE.add(player.getUUID());
        else { VENE.remove(player.getUUID()); VENE_HELD.remove(player.getUUID()); }
    }

    // ─── Knowledge (the condition vocabulary) ───────────────────────────

    /**
     * The one fact a quest holds about this player, for authored conditions.
     */
    public static QuestConditions.State state(ServerPlayer player, String questId) {
        return QuestRules.state(QuestRegistry.get(questId), log(player).get(questId));
    }

    public static String currentObjective(ServerPlayer player, String questId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog.Progress p = log(player).get(questId);
        QuestDefinition.Objective cur = quest == null || p == null
                ? null : QuestRules.current(quest, p);
        return cur == null ? "" : cur.id();
    }

    // ─── Authored conditions ────────────────────────────────────────────

    /**
     * This player's knowledge, where the condition vocabulary asks.
     */
    public static QuestConditions.Context context(ServerPlayer player) {
        return context(player, log(player));
    }

    /**
     * The same knowledge, read from a log the caller already holds.
     */
    public static QuestConditions.Context context(ServerPlayer player, QuestLog log) {
        return new QuestConditions.Context() {
            public QuestConditions.State state(String id) {
                return QuestRules.state(QuestRegistry.get(id), log.get(id));
            }

            public boolean available(String id) {
                QuestDefinition q = QuestRegistry.get(id);
                return q != null && QuestRules.startable(q, log.get(id))
                        && QuestConditions.all(q.prerequisites(), this);
            }

            public int loyalty(net.mcreator.bleachcraft.faction.FactionIdentity.Faction f) {
                return net.mcreator.bleachcraft.faction.FactionStanding.effective(player, f);
            }

            public Boolean external(QuestCondition c) {
                if (c.raw() == null || !DialogueConditions.known(c.type())) return null;
                return DialogueConditions.test(player, c.raw(),
                        new DialogueContext(StoryPlayer.of(player), player, "quest", null, null, null));
            }
        };
    }

    /**
     * Whether this quest may be offered to this player right now.
     */
    public static boolean available(ServerPlayer player, String questId) {
        return context(player).available(questId);
    }

    /**
     * Every quest this NPC may hand out to this player right now.
     */
    public static List<String> offeredBy(ServerPlayer player, String npcId) {
        List<String> out = new ArrayList<>();
        QuestConditions.Context context = context(player);
        for (QuestDefinition q : QuestRegistry.all().values()) {
            if (q.giver().equals(npcId) && context.available(q.id())) out.add(q.id());
        }
        return out;
    }

    // ─── Lifecycle ──────────────────────────────────────────────────────

    public enum StartResult {STARTED, UNKNOWN, ALREADY, LOCKED}

    /**
     * Take a quest. Admin/forced starts bypass prerequisites, not ownership.
     */
    public static StartResult start(ServerPlayer player, String questId, boolean force) {
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) return StartResult.UNKNOWN;
        // Orders start only through startOrder.
        if (quest.isOrder()) return StartResult.LOCKED;
        QuestLog log = log(player);
        QuestLog.Progress existing = log.get(questId);
        // Startability is checked before prerequisites, so an active or non-repeatable quest
        // reports ALREADY even on a forced start.
        if (!QuestRules.startable(quest, existing)) return StartResult.ALREADY;
        if (!force && !QuestConditions.all(quest.prerequisites(), context(player))) {
            return StartResult.LOCKED;
        }

        long now = player.level().getGameTime();
        if (existing == null) {
            existing = new QuestLog.Progress(quest.objectives().size(), now);
            log.put(questId, existing);
        } else {
            existing.restart(quest.objectives().size(), now);
        }
        log.track(questId);
        // Held items and position are credited at once, so a player who already meets a RETRIEVE
        // or EXPLORE step is not left waiting for the next tick.
        refreshHeld(player, quest, existing);
        refreshPlace(player, quest, existing);
        save(player, log);
        return StartResult.STARTED;
    }

    /**
     * Open an order quest. Fails while that order is already active.
     */
    static boolean startOrder(ServerPlayer player, QuestDefinition quest, String key,
                              String dimension, int x, int z, long deadline, String sender) {
        QuestLog log = log(player);
        QuestLog.Progress existing = log.get(quest.id());
        // A finished or failed order row is restarted in place; only an active one blocks.
        if (existing != null && existing.status() == QuestLog.Status.ACTIVE) return false;
        long now = player.level().getGameTime();
        if (existing == null) {
            existing = new QuestLog.Progress(quest.objectives().size(), now);
            log.put(quest.id(), existing);
        } else {
            existing.restart(quest.objectives().size(), now);
        }
        existing.setOrder(key, dimension, x, z, deadline, sender);
        log.track(quest.id());
        save(player, log);
        return true;
    }

    /**
     * Settle an arrival: credit the site and whatever stock ran short.
     * Returns whether the order was newly spawned.
     */
    static boolean orderArrived(ServerPlayer player, String orderKey,
                                java.util.Map<ObjectiveType, Integer> shortfall) {
        QuestLog log = log(player);
        boolean found = false, opened = false, credited = false;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest == null || p == null) continue;
            if (!orderKey.equals(p.orderKey())) continue;
            found = true;
            // opened is true only on the first arrival for an order; later arrivals still credit
            // and trigger afterProgress when they change progress.
            opened |= !p.spawned();
            p.setSpawned(true);
            QuestDefinition.Objective before = QuestRules.current(quest, p);
            boolean changed = QuestRules.credit(quest, p, ObjectiveType.EXPLORE,
                    o -> o.area() != null && o.area().site(), 1);
            // Credit each stock the shortfall names, one unit at a time.
            for (java.util.Map.Entry<ObjectiveType, Integer> s : shortfall.entrySet()) {
                ObjectiveType stock = s.getKey();
                // Crediting stops at the first unit that cannot be applied, so a shortfall larger
                // than the step's remaining need is not over-counted.
                for (int i = 0; i < s.getValue() && QuestRules.credit(quest, p, stock,
                        o -> QuestRules.orderOwned(o, stock), 1); i++) changed = true;
            }
            credited |= changed;
            if (changed) progressMessage(player, quest, before, p);
        }
        // Credit applied to an order that was already spawned is saved through afterProgress
        // here as well.
        if (found && (opened || credited)) afterProgress(player, log);
        return opened;
    }

    /**
     * Credit one unit to an order-owned step of the given type.
     */
    static boolean creditOrder(ServerPlayer player, String orderKey, ObjectiveType stock) {
        if (orderKey == null || orderKey.isEmpty()) return false;
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest == null || p == null || !orderKey.equals(p.orderKey())) continue;
            QuestDefinition.Objective before = QuestRules.current(quest, p);
            if (QuestRules.credit(quest, p, stock, o -> QuestRules.orderOwned(o, stock), 1)) {
                changed = true;
                progressMessage(player, quest, before, p);
            }
        }
        if (changed) afterProgress(player, log);
        return changed;
    }

    /**
     * Credit one kill to the order with this key.
     */
    static boolean creditOrderKill(ServerPlayer player, String orderKey) {
        return creditOrder(player, orderKey, ObjectiveType.KILL);
    }

    /**
     * Drop a quest and its progress.
     */
    static void abandon(ServerPlayer player, String questId) {
        QuestLog log = log(player);
        if (log.remove(questId)) save(player, log);
    }

    public enum TurnInResult {COMPLETED, NOT_ACTIVE, NOT_READY, WRONG_NPC, MISSING_ITEMS}

    /**
     * Turn a quest in at an NPC. RETRIEVE items are consumed here, never at
     * pickup.
     */
    public static TurnInResult turnIn(ServerPlayer player, String questId, @Nullable String npcId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (quest == null || p == null || p.status() != QuestLog.Status.ACTIVE) {
            return TurnInResult.NOT_ACTIVE;
        }
        // Readiness is checked first without an NPC, so a quest that is not done reports NOT_READY
        // rather than WRONG_NPC.
        if (!QuestRules.readyToTurnIn(quest, p, null)) return TurnInResult.NOT_READY;
        if (npcId != null && !QuestRules.readyToTurnIn(quest, p, npcId)) {
            return TurnInResult.WRONG_NPC;
        }

        // Check every retrieve at once: partial consumption is forbidden.
        int missing = QuestRules.retrieveShortfall(quest, p, o -> held(player, o.item()));
        if (missing >= 0) {
            QuestDefinition.Objective o = quest.objectives().get(missing);
            // The short objective's tally is rewound to what is actually held, so progress never
            // shows more than the inventory can pay.
            QuestRules.rewind(p, missing, held(player, o.item()));
            save(player, log);
            player.sendSystemMessage(Component.translatable(
                    "quest.bleachcraft.missing_items", Component.translatable(o.text())), true);
            return TurnInResult.MISSING_ITEMS;
        }

        // Consume only the RETRIEVE objectives marked to consume.
        for (QuestDefinition.Objective o : quest.objectives()) {
            if (o.type() == ObjectiveType.RETRIEVE && o.consume()) {
                take(player, o.item(), o.count());
            }
        }
        finish(player, quest, log, p);
        return TurnInResult.COMPLETED;
    }

    /**
     * Admin escape hatch: complete without meeting objectives.
     */
    public static boolean forceComplete(ServerPlayer player, String questId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) return false;
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (p == null || p.status() == QuestLog.Status.COMPLETE) {
            // A completed non-repeatable quest cannot be forced again; a completed repeatable one
            // is restarted first.
            if (p != null && !quest.repeatable()) return false;
            // Retake a repeatable quest cleanly.
            if (p == null) {
                p = new QuestLog.Progress(quest.objectives().size(), player.level().getGameTime());
                log.put(questId, p);
            } else p.restart(quest.objectives().size(), player.level().getGameTime());
        }
        // Fill every tally, not just the stage.
        for (int i = 0; i < quest.objectives().size(); i++) {
            p.setCount(i, quest.objectives().get(i).count());
        }
        p.setStage(quest.objectives().size());
        finish(player, quest, log, p);
        return true;
    }

    private static void finish(ServerPlayer player, QuestDefinition quest, QuestLog log,
                               QuestLog.Progress p) {
        // Fill every remaining tally and move past the last stage.
        for (int i = p.stage(); i < quest.objectives().size(); i++) {
            p.setCount(i, quest.objectives().get(i).count());
        }
        p.setStage(quest.objectives().size());
        p.complete(player.level().getGameTime());
        // The tracked quest moves on only if it was this one; nextTracked may return "" when
        // nothing is active.
        if (log.tracked().equals(quest.id())) log.track(nextTracked(log));
        // The log is saved before rewards and completion hooks run, so those hooks read the
        // completed state.
        save(player, log);
        grant(player, quest.rewards());
        if (quest.isOrder()) OrderService.onCompleted(player, quest, p);
        else StoryChapters.onQuestCompleted(player, quest.id(), log);
        net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("Quest {} completed by {}",
                quest.id(), player.getGameProfile().name());
    }

    // ─── Completion & perishable outcomes ───────────────────────────────

    private static String nextTracked(QuestLog log) {
        // Follow story order rather than chronology, preferring a quest whose
        // current step is not a rest.
        List<String> ids = new ArrayList<>(log.active());
        // Active quests are ordered by story order; the first whose current step is not REST wins,
        // otherwise the first in order, or "" if none.
        ids.sort(java.util.Comparator.comparingInt(StoryChapters::storyOrder));
        for (String id : ids) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            QuestDefinition.Objective cur = q == null || p == null
                    ? null : QuestRules.current(q, p);
            if (cur != null && cur.type() != ObjectiveType.REST) return id;
        }
        // getFirst needs a Java 21 List; it is guarded by the empty check.
        return ids.isEmpty() ? "" : ids.getFirst();
    }

    static void grant(ServerPlayer player, QuestDefinition.Rewards rewards) {
        StoryPlayer story = StoryPlayer.of(player);
        if (rewards.souls() > 0) story.giveSouls(rewards.souls());
        rewards.items().forEach((item, count) -> {
            // A reward naming an unknown item is logged and skipped; the rest of the rewards are
            // still granted.
            if (!story.giveItem(item, count)) {
                net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
                        "Quest reward names no item '{}'", item);
            }
        });
        // Faction standing goes through the faction engine.
        if (!rewards.loyalty().isZero()) {
            net.mcreator.bleachcraft.faction.FactionStanding.add(player, rewards.loyalty());
        }
        if (!rewards.flags().isEmpty()) {
            net.mcreator.bleachcraft.story.core.StoryState state =
                    net.mcreator.bleachcraft.story.core.StoryState.of(player);
            for (String flag : rewards.flags()) state.setFlag(flag, true);
        }
    }

    // ─── Tracking and reset ─────────────────────────────────────────────

    /**
     * Forget one quest, or the whole log when questId is null.
     */
    public static boolean reset(ServerPlayer player, @Nullable String questId) {
        QuestLog log = log(player);
        boolean changed;
        if (questId == null) {
            changed = !log.quests().isEmpty();
            log.clear();
        } else {
            changed = log.remove(questId);
        }
        // The log is saved even when nothing changed, which also resyncs the client.
        save(player, log);
        return changed;
    }

    /**
     * Track the earliest active quest in story order, if it isn't tracked
     * already.
     */
    public static void trackEarliest(ServerPlayer player) {
        if (player == null) return;
        QuestLog log = log(player);
        String next = nextTracked(log);
        if (next.isEmpty() || next.equals(log.tracked())) return;
        log.track(next);
        save(player, log);
    }

    /**
     * Point the HUD at a quest.
     */
    public static boolean track(ServerPlayer player, String questId) {
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        // A null or empty id clears tracking; otherwise only an active quest can be tracked.
        if (questId == null || questId.isEmpty()
                || (p != null && p.status() == QuestLog.Status.ACTIVE)) {
            log.track(questId);
            save(player, log);
            return true;
        }
        return false;
    }

    /**
     * The story points the HUD at an active quest, unless the player chose to track nothing.
     */
    public static void follow(ServerPlayer player, String questId) {
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (log.untracked() || p == null || p.status() != QuestLog.Status.ACTIVE
                || questId.equals(log.tracked())) return;
        log.track(questId);
        save(player, log);
    }

    /** The player tracks nothing until they pick a quest or resume. */
    public static void untrack(ServerPlayer player) {
        QuestLog log = log(player);
        log.untrack();
        save(player, log);
    }

    /** Back to automatic tracking: the earliest active quest in story order. */
    public static void resumeTracking(ServerPlayer player) {
        QuestLog log = log(player);
        log.resume(nextTracked(log));
        save(player, log);
    }

    // ─── Kill credit ────────────────────────────────────────────────────

    public static void onKill(ServerPlayer player, net.minecraft.world.entity.LivingEntity victim) {
        QuestRules.KillFacts facts = killFacts(victim);
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (q == null || p == null) continue;
            QuestDefinition.Objective before = QuestRules.current(q, p);
            if (QuestRules.credit(q, p, ObjectiveType.KILL,
                    o -> QuestRules.matches(o.kill(), facts), 1)) {
                changed = true;
                progressMessage(player, q, before, p);
                // A quest credited on its current step is not also credited ahead for the same
                // kill.
                continue;
            }
            // Kills that match a later step can be credited in advance when the current step does
            // not take them.
            if (QuestRules.creditAhead(q, p, o -> QuestRules.matches(o.kill(), facts))) {
                changed = true;
            }
        }
        if (changed) afterProgress(player, log);
    }

    /**
     * Build the facts for a slain living entity from the registries.
     */
    public static QuestRules.KillFacts killFacts(net.minecraft.world.entity.LivingEntity victim) {
        net.minecraft.resources.Identifier type =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        net.mcreator.bleachcraft.faction.FactionIdentity faction =
                net.mcreator.bleachcraft.faction.Factions.of(victim);
        // Kills of non-story entities carry an empty NPC id.
        String npc = victim instanceof net.mcreator.bleachcraft.story.npc.StoryNpc s ? s.definition().id() : "";
        return new QuestRules.KillFacts(type == null ? "" : type.toString(),
                faction, npc, victim instanceof net.minecraft.world.entity.monster.Monster,
                victim.getPersistentData().getStringOr("bc_order_key", ""),
                victim.entityTags());
    }

    /**
     * Credit one unit to every matching current step of the active non-order
     * quests.
     */
    private static boolean creditStory(ServerPlayer player, ObjectiveType type,
                                       java.util.function.Predicate<QuestDefinition.Objective> matches) {
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest == null || p == null || quest.isOrder()) continue;
            QuestDefinition.Objective before = QuestRules.current(quest, p);
            if (QuestRules.credit(quest, p, type, matches, 1)) {
                changed = true;
                progressMessage(player, quest, before, p);
            }
        }
        if (changed) afterProgress(player, log);
        return changed;
    }

    public static boolean onCast(ServerPlayer player, String kido,
                                 net.minecraft.world.entity.@Nullable LivingEntity target) {
        if (player == null || kido == null) return false;
        // Spell names are trimmed and lower-cased with the root locale before matching, so case
        // and stray spaces do not matter.
        String wanted = kido.trim().toLowerCase(java.util.Locale.ROOT);
        QuestRules.KillFacts facts = target == null ? null : killFacts(target);
        return creditStory(player, ObjectiveType.CAST,
                o -> QuestRules.castMatches(o.key(), wanted, false)
                        && (o.kill() == null || (facts != null && QuestRules.matches(o.kill(), facts))));
    }

    /**
     * Credit a Ginto cast; matched like a kido cast, with the Ginto flag set.
     */
    public static boolean onGintoCast(ServerPlayer player, String spell,
                                      net.minecraft.world.entity.@Nullable LivingEntity target) {
        if (player == null || spell == null) return false;
        String wanted = spell.trim().toLowerCase(java.util.Locale.ROOT);
        QuestRules.KillFacts facts = target == null ? null : killFacts(target);
        return creditStory(player, ObjectiveType.CAST,
                o -> QuestRules.castMatches(o.key(), wanted, true)
                        && (o.kill() == null || (facts != null && QuestRules.matches(o.kill(), facts))));
    }

    /**
     * Credit a strike by weapon and, where the objective names a target, by
     * target.
     */
    public static boolean onStrike(ServerPlayer player,
                                   net.minecraft.world.entity.LivingEntity target, String weapon) {
        if (player == null || target == null) return false;
        QuestRules.KillFacts facts = killFacts(target);
        return creditStory(player, ObjectiveType.STRIKE,
                o -> QuestRules.weaponMatches(o.key(), weapon)
                        && QuestRules.matchesOptional(o.kill(), facts));
    }

    /**
     * Credit a konso by its target.
     */
    public static boolean onKonso(ServerPlayer player,
                                  net.minecraft.world.entity.LivingEntity soul) {
        if (player == null || soul == null) return false;
        QuestRules.KillFacts facts = killFacts(soul);
        return creditStory(player, ObjectiveType.KONSO,
                o -> QuestRules.matchesOptional(o.kill(), facts));
    }

    /**
     * Credit INTERACT steps whose key matches.
     */
    public static boolean onInteract(ServerPlayer player, String key) {
        if (player == null || key == null || key.isBlank()) return false;
        String wanted = key.trim();
        return creditStory(player, ObjectiveType.INTERACT, o -> o.key().equals(wanted));
    }

    /**
     * Credit REST steps whose key matches, unless the story arc needs a
     * higher step level first.
     */
    public static boolean onRest(ServerPlayer player, String key) {
        if (player == null || key == null || key.isBlank()) return false;
        String wanted = key.trim();
        // Refuse the rest, and say why, while the arc needs a higher step level.
        for (String id : log(player).active()) {
            int need = net.mcreator.bleachcraft.story.arcs.StoryArcs.stepLevelNeeded(player, id);
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log(player).get(id);
            QuestDefinition.Objective cur = q == null || p == null ? null : QuestRules.current(q, p);
            if (need > 0 && cur != null && cur.type() == ObjectiveType.REST
                    && cur.key().equals(wanted)) {
                net.mcreator.bleachcraft.story.arcs.StoryArcs.tellStepLevel(player, need);
                return false;
            }
        }
        return creditStory(player, ObjectiveType.REST, o -> o.key().equals(wanted));
    }

    /**
     * Credit a capture objective.
     */
    public static boolean onCapture(ServerPlayer player, String key) {
        if (player == null || key == null || key.isBlank()) return false;
        String wanted = key.trim();
        return creditStory(player, ObjectiveType.CAPTURE_POINT, o -> o.key().equals(wanted));
    }

    /**
     * Credit EVOLUTION steps whose key matches by the given amount.
     */
    public static boolean onEvolution(ServerPlayer player, String key, int amount) {
        // Zero or negative amounts are rejected so a count can never fall through this path.
        if (player == null || key == null || key.isBlank() || amount <= 0) return false;
        String wanted = key.trim();
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest == null || p == null || quest.isOrder()) continue;
            QuestDefinition.Objective before = QuestRules.current(quest, p);
            if (QuestRules.credit(quest, p, ObjectiveType.EVOLUTION,
                    o -> o.key().equals(wanted), amount)) {
                changed = true;
                progressMessage(player, quest, before, p);
            }
        }
        if (changed) afterProgress(player, log);
        return changed;
    }

    /**
     * Fill a KILL objective by its id.
     */
    public static boolean fillKill(ServerPlayer player, String questId, String objectiveId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (quest == null || p == null || p.status() != QuestLog.Status.ACTIVE) return false;
        int idx = quest.indexOf(objectiveId);
        QuestDefinition.Objective o = idx < 0 ? null : quest.objectives().get(idx);
        // Only a KILL step at or after the current stage that is not yet full can be filled.
        if (o == null || o.type() != ObjectiveType.KILL || idx < p.stage()
                || p.count(idx) >= o.count()) return false;
        QuestDefinition.Objective before = QuestRules.current(quest, p);
        p.setCount(idx, o.count());
        QuestRules.advance(quest, p);
        // Comparison is by identity, so the message appears only when the current step actually
        // changed.
        if (QuestRules.current(quest, p) != before) progressMessage(player, quest, before, p);
        afterProgress(player, log);
        return true;
    }

    /**
     * Mirror an active quest's EVOLUTION counts from live state. Counts may
     * fall as well as rise, and the stage is recomputed from them.
     */
    public static boolean mirror(ServerPlayer player, String questId,
                                 java.util.function.ToIntFunction<QuestDefinition.Objective> counts) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (quest == null || p == null || p.status() != QuestLog.Status.ACTIVE
                || quest.isOrder()) return false;
        QuestDefinition.Objective before = QuestRules.current(quest, p);
        int beforeCount = before == null ? 0 : p.count(p.stage());
        boolean changed = false;
        for (int i = 0; i < quest.objectives().size(); i++) {
            QuestDefinition.Objective o = quest.objectives().get(i);
            if (o.type() != ObjectiveType.EVOLUTION) continue;
            int value = counts.applyAsInt(o);
            // A negative value means the caller has no live figure for this objective and it is
            // left alone.
            if (value < 0) continue;
            // Values are clamped to the objective's target, e.g. 12 for a target of 10 stores 10.
            value = Math.min(o.count(), value);
            if (p.count(i) != value) {
                p.setCount(i, value);
                changed = true;
            }
        }
        if (!changed) return false;
        // Step over what is genuinely done, never over what was not.
        int stage = 0;
        while (stage < quest.objectives().size()) {
            QuestDefinition.Objective o = quest.objectives().get(stage);
            if (o.type() == ObjectiveType.TURN_IN || p.count(stage) < o.count()) break;
            stage++;
        }
        p.setStage(stage);
        QuestDefinition.Objective now = QuestRules.current(quest, p);
        if (before != null && (now != before
                || p.count(quest.indexOf(before.id())) > beforeCount)) {
            progressMessage(player, quest, before, p);
        }
        afterProgress(player, log);
        return true;
    }

    public static int progress(ServerPlayer player, String questId, String objectiveId) {
        QuestLog.Progress p = log(player).get(questId);
        QuestDefinition quest = QuestRegistry.get(questId);
        int idx = quest == null ? -1 : quest.indexOf(objectiveId);
        return p == null || idx < 0 ? 0 : p.count(idx);
    }

    /**
     * Credit a TALK_TO objective for the NPC the player just conversed with.
     */
    public static boolean onTalk(ServerPlayer player, String npcId, boolean fromDialogue) {
        if (npcId == null || npcId.isEmpty()) return false;
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (q == null || p == null) continue;
            QuestDefinition.Objective before = QuestRules.current(q, p);
            if (QuestRules.credit(q, p, ObjectiveType.TALK_TO,
                    o -> java.util.List.of(o.npc().split("\\|")).contains(npcId)
                            && (fromDialogue || o.auto()), 1)) {
                changed = true;
                progressMessage(player, q, before, p);
            }
        }
        if (changed) afterProgress(player, log);
        return changed;
    }

    /**
     * Manually advance the CURRENT objective (admin/scripted progress).
     */
    public static boolean advance(ServerPlayer player, String questId, String objectiveId, int amount) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog log = log(player);
        QuestLog.Progress p = log.get(questId);
        if (quest == null || p == null) return false;
        QuestDefinition.Objective cur = QuestRules.current(quest, p);
        // TURN_IN steps cannot be advanced here; they complete only through turnIn.
        if (cur == null || cur.type() == ObjectiveType.TURN_IN) return false;
        if (objectiveId != null && !objectiveId.isEmpty() && !cur.id().equals(objectiveId)) return false;
        // The amount is floored at 1, so zero or negative input still credits one unit.
        if (!QuestRules.credit(quest, p, cur.type(), o -> true, Math.max(1, amount))) return false;
        progressMessage(player, quest, cur, p);
        afterProgress(player, log);
        return true;
    }

    // ─── Position / retrieve watchdog ───────────────────────────────────

    /**
     * Re-check held items and the current EXPLORE area of every active quest.
     */
    public static void tick(ServerPlayer player) {
        QuestLog log = log(player);
        boolean changed = false;
        for (String id : log.active()) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (q == null || p == null) continue;
            QuestDefinition.Objective before = QuestRules.current(q, p);
            int beforeCount = before == null ? 0 : p.count(p.stage());
            boolean moved = false;
            moved |= refreshHeld(player, q, p);
            moved |= refreshPlace(player, q, p);

            if (moved) {
                changed = true;
                if (before != null && (QuestRules.current(q, p) != before
                        || p.count(q.indexOf(before.id())) > beforeCount)) {
                    progressMessage(player, q, before, p);
                }
            }
        }
        if (changed) afterProgress(player, log);
        else watch(player, log);
    }

    private static boolean refreshHeld(ServerPlayer player, QuestDefinition quest,
                                       QuestLog.Progress p) {
        return QuestRules.updateHeld(quest, p, o -> held(player, o.item()));
    }

    private static boolean refreshPlace(ServerPlayer player, QuestDefinition quest,
                                        QuestLog.Progress p) {
        QuestDefinition.Objective cur = QuestRules.current(quest, p);
        // Site areas are credited by order arrival, not by position.
        if (cur == null || cur.type() != ObjectiveType.EXPLORE || cur.area() == null
                || cur.area().site()) return false;

        long elapsed = player.level().getGameTime() - p.stageAt();
        // Whether the technique this step asks for was used during this run.
        boolean qualifies = stepSince(player, cur, p.stageAt());

        if (!QuestRules.reached(cur.area(), placeFacts(player))) {
            if (cur.timeLimit() > 0) {
                // Remaining seconds are computed from ticks at 20 per second; a negative result
                // means time ran out.
                long left = cur.timeLimit() - elapsed / 20L;
                String hint = !QuestRules.needsStep(cur) || qualifies
                        ? "quest.bleachcraft.time_left"
                        : QuestRules.needsHirenkyaku(cur)
                        ? "quest.bleachcraft.time_left_hirenkyaku"
                        : "quest.bleachcraft.time_left_shunpo";
                player.sendSystemMessage(left >= 0
                        ? Component.translatable(hint,
                        left, Component.translatable(cur.text()))
                        : Component.translatable("quest.bleachcraft.time_over",
                        Component.translatable(cur.text())), true);
            }
            return false;
        }
        if (cur.timeLimit() > 0) {
            // Reaching the area always credits the step; being late or skipping the required
            // technique only withholds the in-time flag.
            boolean inTime = QuestRules.inTime(cur, elapsed, qualifies);
            if (inTime && !cur.inTimeFlag().isEmpty()) {
                net.mcreator.bleachcraft.story.core.StoryState.of(player)
                        .setFlag(cur.inTimeFlag(), true);
            }
            String verdict = inTime ? "quest.bleachcraft.in_time"
                    : !QuestRules.inTime(cur, elapsed) ? "quest.bleachcraft.too_late"
                    : QuestRules.needsHirenkyaku(cur)
                    ? "quest.bleachcraft.no_hirenkyaku"
                    : "quest.bleachcraft.no_shunpo";
        }
        // Reaching the area credits the EXPLORE step regardless of timing.
        return QuestRules.credit(quest, p, ObjectiveType.EXPLORE, o -> true, 1);
    }

    /**
     * Snapshot what a reached() check can ask about the player's position.
     */
    static QuestRules.PlaceFacts placeFacts(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos at = player.blockPosition();
        String biome = level.getBiome(at).unwrapKey()
                .map(k -> k.identifier().toString()).orElse("");
        net.mcreator.bleachcraft.story.core.StoryState story =
                net.mcreator.bleachcraft.story.core.StoryState.of(player);
        return new QuestRules.PlaceFacts(level.dimension().identifier().toString(),
                player.getX(), player.getY(), player.getZ(), biome,
                (block, radius) -> blockNear(level, at, block, radius),
                name -> QuestMarkers.get(story, name));
    }

    /**
     * Whether the block is anywhere in the cube around the player. The radius
     * is capped at 16 and unloaded positions are skipped.
     */
    static boolean blockNear(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos at,
                             String blockId, double radius) {
        net.minecraft.resources.Identifier key =
                net.minecraft.resources.Identifier.tryParse(blockId);
        if (key == null) return false;
        net.minecraft.world.level.block.Block block =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(key);
        // The radius is capped at 16 and rounded up, so 2.5 scans a 7×7×7 cube and anything larger
        // scans 33 per side.
        int r = (int) Math.ceil(Math.min(16.0, radius));
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                at.offset(-r, -r, -r), at.offset(r, r, r))) {
            // Unloaded positions are skipped so the scan never loads chunks.
            if (level.isLoaded(pos) && level.getBlockState(pos).is(block)) return true;
        }
        return false;
    }

    private static void afterProgress(ServerPlayer player, QuestLog log) {
        for (String id : log.active()) {
            QuestDefinition q = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (q != null && p != null && QuestRules.finishedWithoutTurnIn(q, p)) {
                finish(player, q, log, p);
                return; // finish() persisted and re-watched already.
            }
        }
        save(player, log);
    }

    private static void progressMessage(ServerPlayer player, QuestDefinition quest,
                                        QuestDefinition.@Nullable Objective before, QuestLog.Progress p) {
        QuestDefinition.Objective now = QuestRules.current(quest, p);
        if (before != null && now == before) {
            // Still on the same step: show its tally against its target.
            player.sendSystemMessage(Component.translatable("quest.bleachcraft.progress",
                    p.count(p.stage()), before.count(),
                    Component.translatable(before.text())), true);
        } else if (now != null) {
            player.sendSystemMessage(Component.translatable("quest.bleachcraft.next",
                    Component.translatable(now.text())), true);
        }
    }

    // ─── Inventory plumbing ─────────────────────────────────────────────

    /**
     * Items this player has, counting both the real inventory and the
     * virtual bag.
     */
    public static int held(ServerPlayer player, String id) {
        int count = virtual(player, id);
        net.minecraft.world.item.Item item = itemOf(id);
        if (item != null) {
            // Only the main non-equipment slots are counted; armour and off-hand are ignored.
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                if (stack.is(item)) count += stack.getCount();
            }
        }
        return count;
    }

    // Virtual counts cached per player for as long as the inventory tag is
    // the same object.
    private static final class VirtualCount {
        final net.minecraft.nbt.Tag tag;
        final java.util.Map<String, Integer> counts = new java.util.HashMap<>();

        VirtualCount(net.minecraft.nbt.Tag tag) {
            this.tag = tag;
        }
    }

    /**
     * Weak keys let a departed ServerPlayer and its cache be collected without an explicit
     * cleanup; access is not synchronized, so it is meant for the server thread.
     */
    private static final java.util.Map<ServerPlayer, VirtualCount> VIRTUAL_COUNTS = new java.util.WeakHashMap<>();

    private static int virtual(ServerPlayer player, String id) {
        String key = net.mcreator.bleachcraft.souls.SoulItemTier.byId(id) instanceof net.mcreator.bleachcraft.souls.SoulItemTier tier
                ? tier.virtualKey() : "item:" + id.substring(id.indexOf(':') + 1);
        net.minecraft.nbt.Tag invTag = player.getPersistentData().get("bc_inv_data");
        if (invTag == null) {
            return net.mcreator.bleachcraft.inventory.BleachInventoryService.getVirtualItemCount(player, key);
        }

        VirtualCount cached = VIRTUAL_COUNTS.get(player);
        // The cache is keyed on identity of the inventory tag: once the tag object is replaced,
        // every cached count for that player is discarded.
        if (cached == null || cached.tag != invTag) {
            cached = new VirtualCount(invTag);
            VIRTUAL_COUNTS.put(player, cached);
        }
        Integer count = cached.counts.get(key);
        if (count == null) {
            count = net.mcreator.bleachcraft.inventory.BleachInventoryService.getVirtualItemCount(player, key);
            // The count is cached only if the inventory tag is still the same object after the
            // lookup, so a tag replaced during the call never stores a stale count.
            if (player.getPersistentData().get("bc_inv_data") == invTag) cached.counts.put(key, count);
        }
        return count;
    }

    /**
     * Consume up to {@code count}, taking from the virtual bag first, then
     * from the inventory.
     */
    static void take(ServerPlayer player, String id, int count) {
        int left = count;
        int virtual = virtual(player, id);
        if (virtual > 0) {
            String key = net.mcreator.bleachcraft.souls.SoulItemTier.byId(id) instanceof net.mcreator.bleachcraft.souls.SoulItemTier tier
                    ? tier.virtualKey() : "item:" + id.substring(id.indexOf(':') + 1);
            // The virtual call is handed a negative amount and its return is negated again, so
            // left drops by the number actually removed from the bag.
            left -= -net.mcreator.bleachcraft.inventory.BleachInventoryService.addVirtualItemCountSilent(player, key, -java.lang.Math.min(virtual, left));
        }
        net.minecraft.world.item.Item item = itemOf(id);
        // Once the bag covered the whole amount, or the id names no real item, the inventory is
        // left untouched.
        if (left <= 0) return;
        if (item == null) return;

        for (net.minecraft.world.item.ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (left <= 0) break;
            if (!stack.is(item)) continue;
            int n = java.lang.Math.min(left, stack.getCount());
            stack.shrink(n);
            left -= n;
        }
        player.getInventory().setChanged();
    }

    public static net.minecraft.world.item.@Nullable Item itemOf(String id) {
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        if (key == null) return null;
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key);
        // Unknown ids resolve to air in the registry, which is treated as no item.
        return item == null || item == net.minecraft.world.item.Items.AIR ? null : item;
    }

    // ─── Network ────────────────────────────────────────────────────────

    /**
     * Push the current log to this player's client.
     */
    public static void sync(ServerPlayer player) {
        sync(player, log(player));
    }

    static void sync(ServerPlayer player, QuestLog log) {
        // A player without a connection yet, such as during login, gets no packet.
        if (player != null && player.connection != null) {
            PacketDistributor.sendToPlayer(player, QuestSyncPayload.of(log));
        }
    }

    // ─── Player-entity lifecycle ────────────────────────────────────────

    /**
     * A different character is now bound to this player: repair, finish
     * stranded quests and resync.
     */
    public static void onCharacterChanged(ServerPlayer player) {
        if (player == null) return;
        net.mcreator.bleachcraft.story.arcs.StoryRepairs.run(player);
        QuestLog log = finishStranded(player, log(player));
        sync(player, log);
        watch(player, log);
        OrderService.refresh(player);
        net.mcreator.bleachcraft.story.arcs.CapturePoints.onQuestSaved(player);
    }

    /**
     * Repair, finish stranded quests and resync, without refreshing orders
     * or capture points.
     */
    static void resume(ServerPlayer player) {
        if (player == null) return;
        net.mcreator.bleachcraft.story.arcs.StoryRepairs.run(player);
        QuestLog log = finishStranded(player, log(player));
        sync(player, log);
        watch(player, log);
    }

    private static QuestLog finishStranded(ServerPlayer player, QuestLog log) {
        // An unwritable log is never auto-completed, so a record owned by another character stays
        // untouched.
        if (!log.writable()) return log;
        // A copy is iterated because finish() changes the active set and the log is re-read after
        // each completion.
        for (String id : java.util.List.copyOf(log.active())) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress p = log.get(id);
            if (quest != null && p != null && QuestRules.finishedWithoutTurnIn(quest, p)) {
                finish(player, quest, log, p);
                log = log(player); // finish() saved; read the log back.
            }
        }
        return log;
    }

    /**
     * Drop the per-player session state when a player leaves.
     */
    static void forget(java.util.UUID player) {
        WATCHED.remove(player);
        STRIKERS.remove(player);
        SHUNPO_AT.remove(player);
        HIRENKYAKU_AT.remove(player);
        VENE.remove(player);
        VENE_HELD.remove(player);
    }

    /**
     * After a data reload, re-run the character-change refresh for every
     * online player on the server thread.
     */
    static void onReload() {
        net.minecraft.server.MinecraftServer server =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The refresh is queued on the server thread, since a reload may arrive on another thread.
        server.execute(() -> server.getPlayerList().getPlayers().forEach(QuestService::onCharacterChanged));
    }

    /**
     * The stored quest record, or null when there is none.
     */
    static @Nullable CompoundTag record(ServerPlayer player) {
        // A present but non-compound entry yields an empty tag rather than null.
        return player.getPersistentData().contains(KEY)
                ? player.getPersistentData().getCompoundOrEmpty(KEY) : null;
    }
}
