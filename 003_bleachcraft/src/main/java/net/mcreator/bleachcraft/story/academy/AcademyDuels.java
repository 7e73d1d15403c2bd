package net.mcreator.bleachcraft.story.academy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.arena.TemporaryProtection;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The joined bout between a player and an Academy partner.
 *
 * <ul>
 *   <li>Damage to the player is scaled by {@link #POWER} and capped at
 *   {@link #MAX_HIT}.</li>
 *   <li><b>Losing</b> — a blow that would take the player to
 *   {@link #PLAYER_FLOOR} of max health is cancelled, the bout ends, and the
 *   player is topped back to half health before the dialogue continues.</li>
 *   <li><b>Winning</b> — bringing the partner to its yield threshold ends the
 *   bout and advances the bout's objective.</li>
 *   <li><b>Called off</b> — a bout ends if the player goes more than
 *   {@link #LEASH} blocks away, leaves the level, the partner is gone, or
 *   {@link #TIMEOUT_TICKS} pass.</li>
 * </ul>
 *
 * <p>One bout per player, one partner per bout. Runtime-only state; bouts do
 * not survive logout (the objective stays pending; interact again).
 */
public final class AcademyDuels {
    /**
     * Share of incoming damage the player takes during a bout, and the cap on
     * a single hit.
     */
    static final float POWER = 0.5F;
    static final float MAX_HIT = 4.0F;

    /**
     * Fraction of the player's max health at which a blow ends the bout as a
     * loss.
     */
    static final float PLAYER_FLOOR = 0.3F;

    /** Hard limit on a bout: four minutes at 20 TPS, then it ends cleanly. */
    static final long TIMEOUT_TICKS = 4800L;

    /** Beyond this distance from the partner, the bout is off. */
    static final double LEASH = 48.0;

    /**
     * The walk to the mark when a bout starts: total ticks allowed, ticks
     * between polls, and the distance that counts as arrived.
     */
    static final int APPROACH_TICKS = 20 * 6;
    static final int APPROACH_POLL = 5;
    static final double ARRIVED = 1.6;

    /**
     * A bout with one partner. {@code live} turns true at the moment the
     * partner actually engages (immediately if already standing in place).
     */
    record Bout(UUID player, UUID npc, String npcId, String key,
                boolean unarmed, float yieldAt, long startedAt, boolean live) {
        Bout engaged() {
            return new Bout(player, npc, npcId, key, unarmed, yieldAt, startedAt, true);
        }
    }

    /** Active bouts keyed by partner uuid; one bout per player. */
    private static final Map<UUID, Bout> BY_NPC = new ConcurrentHashMap<>();

    /**
     * "playerUuid:npcId" pairs for which a bout has been started; cleared when
     * the player is forgotten.
     */
    private static final java.util.Set<String> OPENED = ConcurrentHashMap.newKeySet();

    private AcademyDuels() {
    }

    /** Objective key of the bout each partner conducts. */
    public static String key(String npcId) {
        // Any id other than renji or daichi shares the exam bout's key.
        return switch (npcId) {
            case "renji" -> "academy.duel.renji";
            case "daichi" -> "academy.duel.daichi";
            default -> "academy.duel.exam";
        };
    }

    /** The fraction of max health at which this partner calls the bout. */
    public static float yieldAt(String npcId) {
        // Daichi gives ground at half health; every other partner at 35%.
        return "daichi".equals(npcId) ? 0.5F : 0.35F;
    }

    /**
     * How a hit on a partner is handled.
     */
    public enum NpcHit {
        /** A hit outside a bout with this attacker: cancelled. */
        BLOCK,
        /** A weapon in a bare-hands bout: cancelled, and the player is told. */
        WRONG_WEAPON,
        /** The hit goes through. */
        LAND,
        /** The hit would reach the yield threshold: cancelled, the partner yields. */
        YIELD
    }

    /**
     * Judged before damage applies, so {@code damage} is the pending amount,
     * checked against the partner's current health.
     */
    public static NpcHit npcHit(boolean inBoutWithAttacker, boolean unarmedBout, boolean attackerUnarmed,
                                float health, float maxHealth, float damage, float yieldAt) {
        if (!inBoutWithAttacker) {
            return NpcHit.BLOCK;
        }
        if (unarmedBout && !attackerUnarmed) {
            return NpcHit.WRONG_WEAPON;
        }
        // The check uses the pending damage, so the finishing blow is cancelled before it lands;
        // with max health 20 and yieldAt 0.35, health 10 taking 3 yields (7 is at or below 7).
        return health - damage <= maxHealth * yieldAt ? NpcHit.YIELD : NpcHit.LAND;
    }

    /**
     * @return the reduced amount to apply, or a NEGATIVE number when this hit
     * would take the player to the floor — the caller cancels the event and
     * ends the bout as a loss.
     */
    public static float playerHit(float damage, float health, float maxHealth) {
        // With POWER 0.5 and MAX_HIT 4, a 6-point hit becomes 3 and a 12-point hit becomes 4, not
        // 6.
        float capped = Math.min(damage * POWER, MAX_HIT);
        // With max health 20 the floor is 6: at health 9 a 3-point hit (to 6) returns -1 and ends
        // the bout as a loss.
        return health - capped <= maxHealth * PLAYER_FLOOR ? -1F : capped;
    }

    static boolean anyLive() {
        return !BY_NPC.isEmpty();
    }

    static @Nullable Bout byNpc(UUID npc) {
        return npc == null ? null : BY_NPC.get(npc);
    }

    /**
     * Linear scan over all bouts; relies on there being at most one bout per player.
     */
    static @Nullable Bout byPlayer(UUID player) {
        for (Bout bout : BY_NPC.values()) {
            if (bout.player().equals(player)) {
                return bout;
            }
        }
        return null;
    }

    /** The quest whose "bout" objective this partner runs. */
    static String boutQuest(String npcId) {
        return switch (npcId) {
            case "renji" -> "academy/zanjutsu";
            case "daichi" -> "academy/hakuda";
            default -> "academy/exam_practical";
        };
    }

    /** Partners who fight a joined bout instead of running a quiz. */
    static boolean isPartner(String npcId) {
        return "renji".equals(npcId) || "daichi".equals(npcId)
                || "sena".equals(npcId) || "jin".equals(npcId);
    }

    /**
     * Starts a bout when the partner's quest is at its "bout" objective. Renji
     * and Daichi start right away; the others only once a bout with them has
     * been started before.
     *
     * @return true if this interaction is handled by the duel flow.
     */
    public static boolean interact(ServerPlayer player, net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        String id = npc.npcId();
        if (!isPartner(id)) {
            return false;
        }
        // Already fighting this partner: nothing more to do.
        Bout active = byNpc(npc.getUUID());
        if (active != null && active.player().equals(player.getUUID())) {
            return true;
        }
        // No pending bout for this partner: fall back to normal dialogue.
        if (!"bout".equals(QuestService.currentObjective(player, boutQuest(id)))) {
            return false;
        }
        // Renji and Daichi always open; Sena and Jin need an earlier started bout recorded in
        // OPENED for this player.
        boolean opened = "renji".equals(id) || "daichi".equals(id)
                || OPENED.contains(player.getUUID() + ":" + id);
        return opened && start(player, npc);
    }

    /** Begin the joined bout against this partner. Re-entry replaces a stale bout. */
    static boolean start(ServerPlayer player, net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        if (player == null || npc == null || !npc.isAlive()) {
            return false;
        }
        // Restarting a bout with the same partner replaces it; any other bout
        // of this player is ended.
        Bout previous = byPlayer(player.getUUID());
        // Only the partner's own map entry and protection are dropped here, so the partner is not
        // reset and replaced before being fought again.
        if (previous != null && previous.npc().equals(npc.getUUID())) {
            BY_NPC.remove(previous.npc());
            TemporaryProtection.remove(player.getUUID(), "academy_bout");
        } else {
            endFor(player);
        }
        String id = npc.npcId();
        // Recorded before the bout is built so later interactions with this partner open directly.
        OPENED.add(player.getUUID() + ":" + id);
        boolean unarmed = "daichi".equals(id);
        // The bout starts pending; it goes live when the partner engages.
        Bout bout = new Bout(player.getUUID(), npc.getUUID(), id, key(id), unarmed,
                yieldAt(id), player.level().getGameTime(), false);
        BY_NPC.put(npc.getUUID(), bout);
        TemporaryProtection.add(player.getUUID(), "academy_bout", player.level(), player.position(), 24.0);
        // The partner starts every bout at full health.
        npc.setHealth(npc.getMaxHealth());
        npc.setNoAi(false);
        // The partner walks to its mark before the fight opens, if it has one
        // and isn't standing there yet.
        net.minecraft.world.phys.Vec3 spot = spotOf(player, npc, id);
        if (spot == null || npc.position().distanceTo(spot) <= ARRIVED) {
            engage(player, bout, npc);
        } else {
            npc.setHome(spot);
            npc.runTo(spot.x, spot.y, spot.z, 1.0);
            player.sendSystemMessage(Component.literal(npcName(id) + " takes position.")
                    .withStyle(ChatFormatting.YELLOW), true);
            // 120 / 5 gives 24 polls, so the partner has about six seconds to reach its mark.
            approach(player, bout, APPROACH_TICKS / APPROACH_POLL);
        }
        return true;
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

    private static @Nullable net.minecraft.world.phys.Vec3 spotOf(ServerPlayer player,
                                                                  net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, String id) {
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        AcademyRules.Spot spot = AcademyRules.spot(id);
        return grounds != null && spot != null && grounds.level() == npc.level()
                ? grounds.at(spot) : null;
    }

    /** Poll the walk-out until the partner stands at the mark, then open. */
    private static void approach(ServerPlayer player, Bout bout, int triesLeft) {
        AcademyService.later(player, APPROACH_POLL, p -> {
            Bout now = byNpc(bout.npc());
            // A restart of the same pair makes a new Bout with a later startedAt, so older polls
            // stop here instead of engaging twice.
            if (now == null || now.live() || now.startedAt() != bout.startedAt()) {
                return; // ended, superseded, or already engaged
            }
            Entity entity = AcademyService.entity(p.level().getServer(), bout.npc());
            if (!(entity instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) || !npc.isAlive()) {
                return; // bout stays pending
            }
            net.minecraft.world.phys.Vec3 spot = spotOf(p, npc, bout.npcId());
            // When the grounds are gone the spot is null and the bout opens at once, wherever the
            // partner stands.
            if (triesLeft > 0 && spot != null && npc.position().distanceTo(spot) > ARRIVED) {
                approach(p, now, triesLeft - 1);
            } else {
                engage(p, now, npc); // arrived, or out of tries: open the bout
            }
        });
    }

    /**
     * Open the fight: stop walking, start the partner's spar or duel, mark the
     * bout live and tell the player.
     */
    static void engage(ServerPlayer player, Bout bout, net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        // Stored before the spar or duel call, so a hit landing during engage already sees a live
        // bout.
        BY_NPC.put(bout.npc(), bout.engaged());
        npc.getNavigation().stop();
        if (bout.unarmed()) {
            npc.spar(player);
        } else {
            npc.duel(player);
        }
        player.sendSystemMessage(Component.literal(bout.unarmed()
                ? "A Hakuda bout: bare hands only. Knock him down."
                : "A sparring bout. Land the first cut; it ends when one of you gives ground.")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    /**
     * {@code LivingIncomingDamageEvent} on the partner. A hit by the bout's
     * player engages a pending bout; the hit is then blocked, refused for the
     * wrong weapon, let through, or turned into the partner's yield.
     *
     * @return true when the hit should go through.
     */
    static boolean onNpcHurt(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        Entity attacker = event.getSource().getEntity();
        Bout bout = byNpc(npc.getUUID());
        boolean inBout = bout != null && attacker instanceof ServerPlayer
                && attacker.getUUID().equals(bout.player());
        // A player who strikes first engages a partner still walking to its mark.
        if (inBout && !bout.live()) {
            engage((ServerPlayer) attacker, bout, npc);
        }
        boolean unarmed = attacker instanceof ServerPlayer p && unarmed(p);
        NpcHit hit = npcHit(inBout, bout != null && bout.unarmed(), unarmed, npc.getHealth(), npc.getMaxHealth(),
                event.getAmount(), bout != null ? bout.yieldAt() : 0.35F);
        switch (hit) {
            case BLOCK -> event.setCanceled(true);
            case WRONG_WEAPON -> {
                event.setCanceled(true);
                ((ServerPlayer) attacker).sendSystemMessage(
                        Component.literal("Hakuda: put your weapon away. Fists only."), true);
            }
            case LAND -> {
                return true;
            }
            case YIELD -> {
                event.setCanceled(true); // the partner calls it at the threshold
                // Safe to cast: YIELD is only returned when inBout, which requires a ServerPlayer
                // attacker.
                win((ServerPlayer) attacker, bout, npc);
            }
        }
        return false;
    }

    /**
     * {@code LivingIncomingDamageEvent} on the player in a bout: the hit is
     * reduced, and a blow that would reach the floor is cancelled and ends
     * the bout as a loss.
     */
    static void onPlayerHurt(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            ServerPlayer player, Bout bout) {
        float amount = playerHit(event.getAmount(), player.getHealth(), player.getMaxHealth());
        if (amount < 0F) {
            // Cancelled rather than reduced, so the player never drops below the floor from this
            // blow.
            event.setCanceled(true); // the blow ends the bout before it can hurt
            Entity npc = AcademyService.entity(player.level().getServer(), bout.npc());
            lose(player, bout,
                    npc instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity h ? h : null);
            return;
        }
        event.setAmount(amount);
    }

    /**
     * Bare hands as judged by the melee weapon resolver, falling back to an
     * empty main hand when it resolves nothing.
     */
    static boolean unarmed(ServerPlayer player) {
        var sel = MeleeWeaponResolver.resolve(player);
        if (sel != null) {
            return sel.profile().family() == MeleeProfile.Family.UNARMED;
        }
        return MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
    }

    /** The partner yielded: advance the quest and talk it over. */
    static void win(ServerPlayer player, Bout bout,
                    net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");
        ServerLevel level = (ServerLevel) npc.level();
        level.playSound(null, npc.getX(), npc.getY(), npc.getZ(),
                net.mcreator.bleachcraft.registry.BleachSounds.COMBAT_PARRY.get(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 0.7F);

        // The win counts as the bout's objective interaction.
        QuestService.onInteract(player, bout.key());
        // Winning the exam bout brings in the exam Hollow.
        if ("academy.duel.exam".equals(bout.key())) {
            AcademyService.spawn(player, "exam_hollow");
        }
        // Put the partner back at its mark, then open the follow-up dialogue.
        net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity fresh = reset(player, bout, npc);
        // The 20-tick delay lets the new partner be placed before the dialogue binds to it.
        AcademyService.later(player, 20, p -> Dialogues.open(p, AcademyNpcs.dialogue(bout.npcId()),
                fresh != null && fresh.isAlive() ? fresh : AcademyWorld.find(p, bout.npcId()),
                Dialogues.Options.DEFAULT.startAt("duel_won").leash(0)));
    }

    /**
     * The player reached the floor: the bout ends, the player is topped back
     * to half health, and the dialogue continues.
     */
    static void lose(ServerPlayer player, Bout bout,
                     net.mcreator.bleachcraft.story.npc.human.@Nullable HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");
        // Health is only raised: a player already above half keeps it.
        player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5F));
        // Put the partner back at its mark, if it is still around.
        net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity fresh = npc == null ? null : reset(player, bout, npc);
        AcademyService.later(player, 20, p -> Dialogues.open(p, AcademyNpcs.dialogue(bout.npcId()),
                fresh != null && fresh.isAlive() ? fresh : AcademyWorld.find(p, bout.npcId()),
                Dialogues.Options.DEFAULT.startAt("duel_lost").leash(0)));
    }

    /**
     * Replaces the partner with a freshly placed one at its mark (or where it
     * stood, when the player's grounds are elsewhere) and returns the new
     * entity; the old one is removed.
     */
    static @Nullable net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity reset(
            ServerPlayer player, Bout bout,
            net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc) {
        ServerLevel level = (ServerLevel) npc.level();
        // Use the mark's position and facing when the grounds are in this level.
        net.minecraft.world.phys.Vec3 at = npc.position();
        float face = npc.getYRot();
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        if (grounds != null && grounds.level() == level) {
            AcademyRules.Spot spot = AcademyRules.spot(bout.npcId());
            at = grounds.at(spot);
            face = grounds.facing(spot);
        }
        // Removed before placing so the old and new partner never coexist.
        net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.remove(
                level.getServer(), npc.getUUID());
        return AcademyWorld.place(player, level, bout.npcId(), at, face);
    }

    /** Ends the player's bout, if any, and puts the partner back. */
    static void endFor(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Bout bout = byPlayer(player.getUUID());
        if (bout == null) {
            return;
        }
        // Removed from the map first so reset and later ticks no longer treat the bout as active.
        BY_NPC.remove(bout.npc());
        TemporaryProtection.remove(bout.player(), "academy_bout");
        TemporaryProtection.remove(player.getUUID(), "academy_bout");
        Entity npc = AcademyService.entity(player.level().getServer(), bout.npc());
        if (npc instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity h && h.isAlive()) {
            reset(player, bout, h);
        }
    }

    /** Disconnect: drop in-memory bouts (the objective stays pending). */
    static void forget(UUID player) {
        // Also clears OPENED, so Sena and Jin will again refuse to start until a bout is opened
        // after rejoining.
        BY_NPC.values().removeIf(bout -> bout.player().equals(player));
        OPENED.removeIf(key -> key.startsWith(player + ":"));
    }

    /**
     * The message for a bout called off without a result, translatable with
     * an English fallback.
     */
    static net.minecraft.network.chat.Component calledOff(String why) {
        String key = "bleachcraft.bout.called_off." + why;
        return net.minecraft.network.chat.Component.translatableWithFallback(key,
                switch (why) {
                    case "far" -> "Bout called off: you went too far. Talk to them again.";
                    case "slow" -> "Bout called off: it took too long. Talk to them again.";
                    default -> "Bout called off: your partner is gone. Talk to them again.";
                });
    }

    /** One-second poll of live bouts: leash, level or partner gone, timeout. */
    static void tick(net.minecraft.server.MinecraftServer server) {
        // Runs once every 20 server ticks, roughly once a second.
        if (BY_NPC.isEmpty() || server.getTickCount() % 20 != 0) {
            return; // the common case pays nothing
        }
        // Iterates a copy because endFor and remove change the map mid-loop.
        for (Bout bout : java.util.List.copyOf(BY_NPC.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(bout.player());
            Entity npc = AcademyService.entity(server, bout.npc());
            boolean stale = player == null || npc == null || !npc.isAlive()
                    || npc.level() != player.level()
                    || player.distanceTo(npc) > LEASH
                    || player.level().getGameTime() - bout.startedAt() > TIMEOUT_TICKS;
            if (stale) {
                if (player != null) {
                    endFor(player);
                    // Tell the player why the bout ended.
                    String whyEnded = npc == null || !npc.isAlive() ? "gone"
                            : npc.level() != player.level() || player.distanceTo(npc) > LEASH ? "far"
                            : "slow";
                    player.sendSystemMessage(calledOff(whyEnded), true);
                } else {
                    BY_NPC.remove(bout.npc());
                    TemporaryProtection.remove(bout.player(), "academy_bout");
                }
            }
        }
    }
}
