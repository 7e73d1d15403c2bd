package net.mcreator.bleachcraft.story.academy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.arena.TemporaryProtection;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

public final class AcademyDuels {

    /**
     * Share of the partner's blow that reaches the student.
     */
    static final float POWER = 0.5f;
    /**
     * Upper bound on a scaled blow, in health points.
     */
    static final float MAX_HIT = 4f;
    /**
     * Share of max health the student may not be taken to or below.
     */
    static final float PLAYER_FLOOR = 0.3f;
    static final long TIMEOUT_TICKS = 4_800L;
    /**
     * Blocks between student and partner before the bout is called off.
     */
    static final double LEASH = 48d;
    static final int APPROACH_TICKS = 120;
    static final int APPROACH_POLL = 5;
    /**
     * Blocks from the mark that count as on it.
     */
    static final double ARRIVED = 1.6d;

    /** A live bout. {@code live} flips once the partner has been set on the student. */
    record Bout(UUID player, UUID npc, String npcId, String key,
        boolean unarmed, float yieldAt, long startedAt, boolean live) {
        /**
         * Keeps startedAt, so the approach polls and the timeout still match this record.
         */
        Bout engaged() {
            return new Bout(player, npc, npcId, key, unarmed, yieldAt, startedAt, true);
        }
    }

    /**
     * Keyed by partner, so each partner holds at most one bout; a new start with him overwrites
     * the record.
     */
    private static final Map<UUID, Bout> BY_NPC = new ConcurrentHashMap<>();
    /**
     * Entries are "playerUuid:npcId".
     */
    private static final Set<String> OPENED = ConcurrentHashMap.newKeySet();
    static final double YARD_RADIUS = 14.0;
    static final double REFIGHT_RANGE = 24.0;

    private AcademyDuels() {
    }

    /** The interaction key a won bout reports to its quest. */
    public static String key(String npcId) {
        // Sena, Jin and any other id report the exam key.
        return switch (npcId) {
            case "renji" -> "academy.duel.renji";
            case "daichi" -> "academy.duel.daichi";
            default -> "academy.duel.exam";
        };
    }

    /** How far down he lets you take him, as a share of his health. Hakuda's is the highest. */
    public static float yieldAt(String npcId) {
        // Daichi yields at half health; everyone else at 35%.
        return "daichi".equals(npcId) ? 0.5f : 0.35f;
    }

    // -------------------------------------------------------------------------
    // Damage
    // -------------------------------------------------------------------------

    /** What a strike on a partner becomes. */
    public enum NpcHit {BLOCK, WRONG_WEAPON, LAND, YIELD}

    /**
     * Strikes from outside the bout are blocked, weapons are refused in an unarmed bout, and a blow
     * that takes him to his yield point ends it.
     */
    public static NpcHit npcHit(boolean inBoutWithAttacker, boolean unarmedBout, boolean attackerUnarmed,
                                float health, float maxHealth, float amount, float yieldAt) {
        // Checked first, so a stranger's strike is blocked whatever he is holding.
        if (!inBoutWithAttacker) return NpcHit.BLOCK;
        if (unarmedBout && !attackerUnarmed) return NpcHit.WRONG_WEAPON;
        // Yield is judged on the health he would have after the blow. With max 20 and yieldAt 0.35
        // the line is 7, so a 3-point hit at 10 health yields. The hit is then cancelled, so he
        // never actually drops to 7.
        return health - amount <= maxHealth * yieldAt ? NpcHit.YIELD : NpcHit.LAND;
    }

    /**
     * A partner's blow on the student, scaled down and capped, or {@code -1} when it would take the
     * student to the floor.
     */
    public static float playerHit(float amount, float health, float maxHealth) {
        float reply = Math.min(amount * POWER, MAX_HIT);
        // The floor test uses the reduced blow. A 10-point hit becomes min(5, 4) = 4; at 10 of 20
        // health the floor is 6, and 10 - 4 = 6 reaches it, so -1 is returned.
        return health - reply <= maxHealth * PLAYER_FLOOR ? -1f : reply;
    }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    static boolean anyLive() {
        return !BY_NPC.isEmpty();
    }

    static @Nullable Bout byNpc(@Nullable UUID npc) {
        return npc == null ? null : BY_NPC.get(npc);
    }

    /**
     * Linear scan returning the first match; start keeps a player to one bout.
     */
    static @Nullable Bout byPlayer(UUID player) {
        for (var b : BY_NPC.values()) {
            if (b.player().equals(player)) return b;
        }
        return null;
    }

    /** The quest a partner's {@code bout} step belongs to. */
    static String boutQuest(String npcId) {
        return switch (npcId) {
            case "renji" -> "academy/zanjutsu";
            case "daichi" -> "academy/hakuda";
            default -> "academy/exam_practical";
        };
    }

    static boolean isPartner(@Nullable String npcId) {
        return "renji".equals(npcId) || "daichi".equals(npcId)
            || "sena".equals(npcId) || "jin".equals(npcId);
    }

    // -------------------------------------------------------------------------
    // Opening
    // -------------------------------------------------------------------------

    /**
     * Interact with a partner. Returns {@code true} when the click is handled here.
     */
    public static boolean interact(ServerPlayer player, HumanNpcEntity npc) {
        String id = npc.npcId();
        if (!isPartner(id)) return false;

        // Already sparring him? Put him back on you.
        var bout = byNpc(npc.getUUID());
        if (bout != null && bout.player().equals(player.getUUID())) {
            LivingEntity t = npc.target();
            // Only a live bout retargets him; before engagement he is still walking to his mark.
            if (bout.live() && lostFoe(t == null ? null : t.getUUID(), player.getUUID())) fightOn(player, bout, npc);
            return true;
        }

        // Out of the bout step, there is nothing to start.
        if (!"bout".equals(QuestService.currentObjective(player, boutQuest(id)))) return false;

        // Sena and Jin only fight once the bout has been opened for this player.
        boolean opened = "renji".equals(id) || "daichi".equals(id)
            || OPENED.contains(player.getUUID() + ":" + id);
        return opened && start(player, npc);
    }

    /**
     * Start a bout: send the partner to his mark, then engage once he has arrived (or right away
     * when there is no mark or he is already on it).
     */
    static boolean start(ServerPlayer player, HumanNpcEntity npc) {
        if (player == null || npc == null || !npc.isAlive()) return false;

        // One bout per student. Restarting with the same partner drops the old record; any other
        // bout is ended first.
        var stale = byPlayer(player.getUUID());
        // A restart with the same partner drops only the record and protection, leaving him in
        // place; any other bout goes through endFor, which also resets that partner.
        if (stale != null && stale.npc().equals(npc.getUUID())) {
            BY_NPC.remove(stale.npc());
            TemporaryProtection.remove(player.getUUID(), "academy_bout");
        } else {
            endFor(player);
        }

        String id = npc.npcId();
        OPENED.add(player.getUUID() + ":" + id);
        boolean unarmed = "daichi".equals(id); // Hakuda is not a weapon
        var bout = new Bout(player.getUUID(), npc.getUUID(), id, key(id), unarmed,
            yieldAt(id), player.level().getGameTime(), false);
        BY_NPC.put(npc.getUUID(), bout);
        TemporaryProtection.add(player.getUUID(), "academy_bout",
            player.level(), player.position(), 24.0);

        // Every start begins him at full health.
        npc.setHealth(npc.getMaxHealth());
        // He needs AI on to walk to his mark and fight.
        npc.setNoAi(false);

        var spot = spotOf(player, npc, id);

        // Only move him across the campus when the player has been brought to the yard.
        if (spot != null && bringToYard(player, id)) sendToSpot(player, npc, id, spot);

        // With no mark he engages where he stands.
        if (spot == null || npc.position().distanceTo(spot) <= ARRIVED) {
            engage(player, bout, npc);
            return true;
        }

        // Reached only when he is still off his mark, as when the student was not brought to the
        // yard.
        npc.runTo(spot.x, spot.y, spot.z, 1.0);
        player.sendSystemMessage(Component.literal(npcName(id) + " takes position.")
            .withStyle(ChatFormatting.YELLOW), true);
        // 120 / 5 = 24 polls, five ticks apart, about six seconds at 20 ticks a second; after the
        // last one he is engaged wherever he stands.
        approach(player, bout, APPROACH_TICKS / APPROACH_POLL);
        return true;
    }

    /**
     * Bring the student to the bout stand on campus when they are too far from it.
     *
     * @return whether the yard is on campus in the player's level
     */
    private static boolean bringToYard(ServerPlayer player, String id) {
        if (!AcademyRules.isBoutPartner(id)) return false;
        var grounds = AcademyService.grounds(player);
        // Needs grounds in the player's own level and on campus; otherwise the player stays where
        // they are.
        if (grounds == null || grounds.level() != player.level() || !AcademyService.onCampus(grounds)) return false;

        var stand = grounds.at(AcademyRules.CAMPUS_BOUT_PLAYER);
        if (player.position().distanceTo(stand) > YARD_RADIUS) {
            player.teleportTo(grounds.level(), stand.x, stand.y, stand.z,
                Set.of(), grounds.facing(AcademyRules.CAMPUS_BOUT_PLAYER), 0f, false);
        }
        return true;
    }

    /**
     * Make the spot his home and stand the partner on it now, facing his mark.
     */
    private static void sendToSpot(ServerPlayer player, HumanNpcEntity npc, String id, Vec3 spot) {
        npc.setHome(spot);
        // Already on his mark: the home is still set, but there is no teleport and the placement
        // index is left alone.
        if (npc.position().distanceTo(spot) <= ARRIVED) return;

        var grounds = AcademyService.grounds(player);
        float yaw = grounds == null ? npc.getYRot()
            : grounds.facing(AcademyRules.boutSpot(id, true));
        npc.getNavigation().stop();
        npc.teleportTo(spot.x, spot.y, spot.z);
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);

        // Moved deliberately, so the placement index has to follow.
        if (npc.level() instanceof ServerLevel level) {
            var placed = PlacedNpcs.get(level);
            var old = placed.entry(npc.getUUID());
            if (old != null) {
                var at = BlockPos.containing(spot);
                placed.put(new PlacedNpcs.Entry(old.entity(), old.npcId(), old.dimension(),
                    at.getX(), at.getY(), at.getZ(), old.owner(), old.character()));
            }
        }
    }

    /** True when this partner is standing in a {@code bout} step for this player. */
    static boolean onBoutStep(ServerPlayer player, String npcId) {
        return isPartner(npcId)
            && "bout".equals(QuestService.currentObjective(player, boutQuest(npcId)));
    }

    private static String npcName(String id) {
        return switch (id) {
            case "renji" -> "Renji";
            case "daichi" -> "Daichi";
            case "sena" -> "Sena";
            case "jin" -> "Jin";
            default -> "Your partner";
        };
    }

    /** Where this partner holds his side of the mark, or null when there is none here. */
    private static @Nullable Vec3 spotOf(ServerPlayer player, HumanNpcEntity npc, String npcId) {
        var grounds = AcademyService.grounds(player);
        if (grounds == null || grounds.level() != npc.level()) return null;
        var spot = AcademyRules.boutSpot(npcId, AcademyService.onCampus(grounds));
        return spot == null ? null : grounds.at(spot);
    }

    /** Poll his arrival, then commit him. Recursion is bounded by {@code triesLeft}. */
    private static void approach(ServerPlayer player, Bout bout, int triesLeft) {
        AcademyService.later(player, APPROACH_POLL, p -> {
            var now = byNpc(bout.npc());
            // Gone, already engaged, or no longer this bout (one has been started again since).
            if (now == null || now.live() || now.startedAt() != bout.startedAt()) return;

            var e = AcademyService.entity(p.level().getServer(), bout.npc());
            if (!(e instanceof HumanNpcEntity npc) || !npc.isAlive()) return;

            var spot = spotOf(p, npc, bout.npcId());
            if (triesLeft <= 0 || spot == null || npc.position().distanceTo(spot) <= ARRIVED) {
                engage(p, now, npc);
            } else {
                // Passes the current record rather than the captured one, so every later poll
                // compares against the same startedAt.
                approach(p, now, triesLeft - 1);
            }
        });
    }

    static void engage(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        BY_NPC.put(bout.npc(), bout.engaged());
        npc.getNavigation().stop();
        fightOn(player, bout, npc);
        player.sendSystemMessage(Component.literal(bout.unarmed()
            ? "A Hakuda bout: bare hands only. Knock him down."
            : "A sparring bout. Land the first cut; it ends when one of you gives ground.")
            .withStyle(ChatFormatting.YELLOW), true);
    }

    /** Set him on the player with the fight this bout calls for. */
    private static void fightOn(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        if (bout.unarmed()) npc.spar(player);
        else npc.duel(player);
    }

    // -------------------------------------------------------------------------
    // Combat
    // -------------------------------------------------------------------------

    /** True when the partner is not targeting the player. */
    static boolean lostFoe(@Nullable UUID target, UUID player) {
        return target == null || !target.equals(player);
    }

    /**
     * Called when a partner is about to be hurt. Returns true when the hit should land; blocked,
     * refused and yielding hits are cancelled.
     */
    static boolean onNpcHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc) {
        var attacker = event.getSource().getEntity();
        var bout = byNpc(npc.getUUID());
        boolean inBout = bout != null && attacker instanceof ServerPlayer a
            && a.getUUID().equals(bout.player());

        // Struck before he reached his mark: engage now.
        if (inBout && !bout.live()) engage((ServerPlayer) attacker, bout, npc);

        // Any attacker that is not a player counts as armed.
        boolean unarmed = attacker instanceof ServerPlayer p && unarmed(p);
        return switch (npcHit(inBout, bout != null && bout.unarmed(), unarmed, npc.getHealth(), npc.getMaxHealth(),
            event.getAmount(), bout == null ? 0.35f : bout.yieldAt())) {
            case BLOCK -> {
                event.setCanceled(true);
                yield false;
            }
            case WRONG_WEAPON -> {
                event.setCanceled(true);
                ((ServerPlayer) attacker).sendSystemMessage(
                    Component.literal("Hakuda: put your weapon away. Fists only."), true);
                yield false;
            }
            case LAND -> true;
            case YIELD -> {
                event.setCanceled(true);
                win((ServerPlayer) attacker, bout, npc);
                yield false;
            }
        };
    }

    /**
     * Called when the student is about to be hurt in a bout. The blow is scaled down and capped; one
     * that would take the student to the floor loses the bout instead.
     */
    static void onPlayerHurt(LivingIncomingDamageEvent event, ServerPlayer player, Bout bout) {
        float reply = playerHit(event.getAmount(), player.getHealth(), player.getMaxHealth());
        if (reply < 0f) {
            event.setCanceled(true);
            var npc = AcademyService.entity(player.level().getServer(), bout.npc());
            lose(player, bout, npc instanceof HumanNpcEntity h ? h : null);
        } else {
            event.setAmount(reply);
        }
    }

    /**
     * Called when a student in a bout dies. A death dealt by the partner is cancelled and counts as
     * a lost bout; any other death calls the bout off.
     */
    static void onPlayerDeath(LivingDeathEvent event, ServerPlayer player) {
        var bout = byPlayer(player.getUUID());
        if (bout == null) return;

        var by = event.getSource().getEntity();
        // A partner-dealt death that killOrVoid flags is not cancelled; it falls through and calls
        // the bout off like any other death.
        if (by != null
            && by.getUUID().equals(bout.npc())
            && !AcademyEvents.killOrVoid(event.getSource())) {
            event.setCanceled(true);
            lose(player, bout, by instanceof HumanNpcEntity h ? h : null);
            return;
        }

        endFor(player);
        player.sendSystemMessage(AcademyDuels.calledOff("down"), true);
    }

    static boolean unarmed(ServerPlayer player) {
        // With no resolved weapon, the empty main hand decides.
        var selection = MeleeWeaponResolver.resolve(player);
        return selection != null
            ? selection.profile().family() == MeleeProfile.Family.UNARMED
            : MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
    }

    // -------------------------------------------------------------------------
    // Resolution
    // -------------------------------------------------------------------------

    /** He yields. Credit the quest, reset him, and open the won dialogue. */
    static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");

        var level = (ServerLevel) npc.level();
        level.playSound(null, npc.getX(), npc.getY(), npc.getZ(),
            BleachSounds.COMBAT_PARRY.get(), SoundSource.NEUTRAL, 0.8f, 0.7f);

        QuestService.onInteract(player, bout.key());

        // The practical exam's bout is followed by the exam hollow.
        if ("academy.duel.exam".equals(bout.key())) AcademyService.spawn(player, "exam_hollow");

        var fresh = reset(player, bout, npc);
        // Opens 20 ticks later. Falls back to finding the partner by id when no fresh copy was
        // placed or it has died.
        AcademyService.later(player, 20, p -> Dialogues.open(p, AcademyNpcs.dialogue(bout.npcId()),
            fresh != null && fresh.isAlive() ? fresh : AcademyWorld.find(p, bout.npcId()),
            Dialogues.Options.DEFAULT.startAt("duel_won").leash(0)));
    }

    /** The floor. Put the student back to at least half health, reset him, and open the lost dialogue. */
    static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");
        // Only raises health; a student above half keeps what they have.
        player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5f));

        var fresh = npc == null ? null : reset(player, bout, npc);
        AcademyService.later(player, 20, p -> Dialogues.open(p, AcademyNpcs.dialogue(bout.npcId()),
            fresh != null && fresh.isAlive() ? fresh : AcademyWorld.find(p, bout.npcId()),
            Dialogues.Options.DEFAULT.startAt("duel_lost").leash(0)));
    }

    /**
     * Retire the partner and place a fresh copy on his mark, or where he stood when there is no
     * mark in this level.
     */
    static @Nullable HumanNpcEntity reset(ServerPlayer player, Bout bout, HumanNpcEntity old) {
        var level = (ServerLevel) old.level();
        var where = old.position();
        float yaw = old.getYRot();

        var grounds = AcademyService.grounds(player);
        if (grounds != null && grounds.level() == level) {
            var spot = AcademyRules.boutSpot(bout.npcId(), AcademyService.onCampus(grounds));
            where = grounds.at(spot);
            yaw = grounds.facing(spot);
        }

        // The old placement is removed before the copy is placed.
        StoryNpcPlacement.remove(level.getServer(), old.getUUID());
        return AcademyWorld.place(player, level, bout.npcId(), where, yaw);
    }

    /** End whatever bout this player is in. Safe to call when they are not in one. */
    static void endFor(@Nullable ServerPlayer player) {
        if (player == null) return;
        var bout = byPlayer(player.getUUID());
        if (bout == null) return;

        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");
        TemporaryProtection.remove(player.getUUID(), "academy_bout");

        var npc = AcademyService.entity(player.level().getServer(), bout.npc());
        if (npc instanceof HumanNpcEntity h && h.isAlive()) reset(player, bout, h);
    }

    static void forget(UUID player) {
        BY_NPC.values().removeIf(b -> b.player().equals(player));
        // The colon keeps the match to this player's own keys.
        OPENED.removeIf(k -> k.startsWith(player + ":"));
    }

    /** Words for when the bout cannot stand. */
    static Component calledOff(String why) {
        String key = "bleachcraft.bout.called_off." + why;
        return Component.translatableWithFallback(key, switch (why) {
            case "slow" -> "Bout called off: it took too long. Talk to them again.";
            case "far" -> "Bout called off: you went too far. Talk to them again.";
            case "down" -> "Bout called off: you went down. Talk to them again.";
            default -> "Bout called off: your partner is gone. Talk to them again.";
        });
    }

    // -------------------------------------------------------------------------
    // Upkeep
    // -------------------------------------------------------------------------

    /**
     * Once a second: call off bouts whose player or partner is gone, too far apart, or past the
     * time limit, and keep live partners on their student.
     */
    static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks.
        if (BY_NPC.isEmpty() || server.getTickCount() % 20 != 0) return;
        // Iterates a snapshot, since endFor and remove change BY_NPC inside the loop.
        for (var bout : List.copyOf(BY_NPC.values())) {
            var player = server.getPlayerList().getPlayer(bout.player());
            var npc = AcademyService.entity(server, bout.npc());

            boolean stale = player == null
                || npc == null || !npc.isAlive()
                || npc.level() != player.level()
                || player.distanceTo(npc) > LEASH
                || player.level().getGameTime() - bout.startedAt() > TIMEOUT_TICKS;
            if (stale) {
                // With no ServerPlayer there is nothing to pass to endFor, so the partner is left
                // as he is and only the record and protection are dropped.
                if (player == null) {
                    BY_NPC.remove(bout.npc());
                    TemporaryProtection.remove(bout.player(), "academy_bout");
                    continue;
                }
                endFor(player);
                // When more than one holds, the reason reported is gone first, then far, then
                // slow.
                String why = npc == null || !npc.isAlive() ? "gone"
                    : npc.level() != player.level() || player.distanceTo(npc) > LEASH ? "far"
                    : "slow";
                player.sendSystemMessage(calledOff(why), true);
                continue;
            }

            // Put a live partner who has lost the student back on them while they are in range.
            if (bout.live() && player.isAlive() && npc instanceof HumanNpcEntity h
                && player.distanceTo(npc) <= REFIGHT_RANGE) {
                var target = h.target();
                if (lostFoe(target == null ? null : target.getUUID(), player.getUUID())) fightOn(player, bout, h);
            }
        }
    }
}
