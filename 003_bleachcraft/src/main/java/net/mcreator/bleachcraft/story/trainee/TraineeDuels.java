package net.mcreator.bleachcraft.story.trainee;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyDuels;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Hakuda bouts against a named trainee: bare hands only. Below half health the
 * trainee yields and the player wins the bout. A bout that runs too long, whose
 * player strays too far, or whose trainee is gone is called off.
 *
 * Server-only. AcademyDuels owns the hit verdicts and thresholds.
 */
public final class TraineeDuels {

    /** 4 minutes. A bout that runs longer than this is called off. */
    static final long TIMEOUT_TICKS = 4800;

    /** Past this the spar is called off — you can't spar halfway down the block. */
    static final double LEASH = 48.0;

    /** Below this fraction of health the trainee yields and you win. */
    static final float YIELD_AT = 0.5f;

    /** One live bout: the player, the trainee who's fighting them, and when it began. */
    record Bout(UUID player, UUID npc, String npcId, long startedAt) {
    }

    /**
     * Keyed by the trainee's uuid, so a trainee fights at most one player at a time. The
     * one-bout-per-player rule is kept by start calling endFor first, and byPlayer scans the
     * values to find a player's bout.
     */
    private static final Map<UUID, Bout> BY_NPC = new ConcurrentHashMap<>();

    private TraineeDuels() {
    }

    /** Anyone fighting? A cheap guard so the damage hooks can skip work. */
    static boolean anyLive() {
        return !BY_NPC.isEmpty();
    }

    static @Nullable Bout byNpc(UUID npc) {
        return npc == null ? null : BY_NPC.get(npc);
    }

    static @Nullable Bout byPlayer(UUID player) {
        // This is a linear scan over live bouts. It returns the first match, and start keeps that
        // to at most one per player.
        for (Bout b : BY_NPC.values()) {
            if (b.player().equals(player)) return b;
        }
        return null;
    }

    // ---------------------------------------------------------------- start

    /** Open a bout against {@code npc} for {@code player}. */
    static boolean start(ServerPlayer player, HumanNpcEntity npc) {
        if (player == null || npc == null || !npc.isAlive()) return false;
        // An earlier bout this player still has open is torn down and its trainee reset, so a
        // second start never leaves two ledger entries for one player.
        endFor(player); // one bout per player
        // The bout is recorded before the trainee is woken and set sparring, so any hit that
        // arrives from here on already finds its bout. startedAt is game time, which tick compares
        // against TIMEOUT_TICKS.
        BY_NPC.put(npc.getUUID(), new Bout(player.getUUID(), npc.getUUID(), npc.npcId(),
                player.level().getGameTime()));
        // A fresh fight: full health, awake.
        npc.setHealth(npc.getMaxHealth());
        npc.setNoAi(false);
        npc.spar(player);
        player.sendSystemMessage(Component.literal(
                        "A Hakuda bout: bare hands only. Put your partner down.")
                .withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    // ---------------------------------------------------------------- damage

    /**
     * A hit on the trainee. Gates it to the bout's player and bare hands and
     * applies the verdict; a yielding hit wins the bout. Returns true only when
     * the blow actually lands.
     */
    static boolean onNpcHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc) {
        Entity attacker = event.getSource().getEntity();
        Bout bout = byNpc(npc.getUUID());
        // Only the bout's own player counts as in the bout. A hit from anyone else, or from a
        // non-player source, is judged as outside it.
        boolean inBout = bout != null && attacker instanceof ServerPlayer p
                && p.getUUID().equals(bout.player());
        boolean unarmed = attacker instanceof ServerPlayer p && unarmed(p);
        // The true argument is passed straight through to AcademyDuels, which owns the verdict.
        // Current health, max health, the incoming amount and YIELD_AT let it decide whether this
        // blow would take the trainee under half, for example 10 of 20.
        AcademyDuels.NpcHit hit = AcademyDuels.npcHit(inBout, true, unarmed,
                npc.getHealth(), npc.getMaxHealth(), event.getAmount(), YIELD_AT);
        switch (hit) {
            case BLOCK -> event.setCanceled(true);
            // A WRONG_WEAPON or YIELD verdict implies a player attacker, which is why the casts
            // below are made.
            case WRONG_WEAPON -> {
                event.setCanceled(true);
                ((ServerPlayer) attacker).sendSystemMessage(
                        Component.literal("Hakuda: put your weapon away. Fists only."), true);
            }
            // The yielding blow is cancelled, so the trainee is never actually brought under the
            // threshold. It is replaced whole by reset inside win.
            case YIELD -> {
                event.setCanceled(true);
                win((ServerPlayer) attacker, bout, npc);
            }
            case LAND -> { return true; }
        }
        return false;
    }

    /**
     * The bout's trainee hits you: AcademyDuels scales the blow, and a blow it
     * refuses (negative) cancels the hit and loses you the bout.
     */
    static void onPlayerHurt(LivingIncomingDamageEvent event,
                             ServerPlayer player, Bout bout) {
        float out = AcademyDuels.playerHit(event.getAmount(), player.getHealth(),
                player.getMaxHealth());
        // A negative result is the sentinel for a blow AcademyDuels refuses. The hit is dropped,
        // and the player loses instead of taking the damage.
        if (out < 0) {
            event.setCanceled(true);
            Entity e = TraineeService.entity(player.level().getServer(), bout.npc());
            // The trainee may have despawned already. Passing null tells lose to skip the reset
            // and let speak look the trainee up by id.
            lose(player, bout, e instanceof HumanNpcEntity h ? h : null);
        } else {
            event.setAmount(out);
        }
    }

    /** Is the player fighting hand-to-hand right now (the spar's ONLY rule)? */
    static boolean unarmed(ServerPlayer player) {
        var resolved = MeleeWeaponResolver.resolve(player);
        // A resolved melee profile decides the question. Only when none resolves does an empty
        // main hand count as bare hands.
        if (resolved != null) {
            return resolved.profile().family() == MeleeProfile.Family.UNARMED;
        }
        return MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
    }

    // ---------------------------------------------------------------- outcomes

    /** You wore the trainee down: it yields, you win, the bout resolves. */
    static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        // The bout is removed before any quest or Hollow work, so a second hit arriving during
        // that work finds no bout and cannot win twice.
        BY_NPC.remove(bout.npc());
        ServerLevel level = (ServerLevel) npc.level();
        level.playSound(null, npc.getX(), npc.getY(), npc.getZ(),
                BleachSounds.COMBAT_PARRY.get(), SoundSource.NEUTRAL, 0.8f, 0.7f);

        // The bout's objective, then the exam Hollow.
        QuestService.onInteract(player, "quincy_trainee.duel.exam");
        TraineeService.examHollow(player);

        // reset removes the fought entity, so the dialogue must be opened on the returned
        // replacement, which may be null.
        HumanNpcEntity fresh = reset(player, bout, npc);
        speak(player, bout, fresh, "duel_won");
    }

    /**
     * You went down first: you keep at least half your health.
     * {@code npc} is the bout-era entity if it's still here (null when it is
     * gone); only then is the trainee reset.
     */
    static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        // Health is raised to half of max only when it is below that, never lowered. For example,
        // 3 of 20 becomes 10, and 15 stays 15.
        player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5f));
        speak(player, bout, npc == null ? null : reset(player, bout, npc), "duel_lost");
    }

    /** Open the trainee's dialogue at {@code node} for the player a second later. */
    private static void speak(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity fresh, String node) {
        // This runs 20 ticks later. If the fresh entity is gone by then, the trainee is looked up
        // by npcId instead. leash(0) is passed on to the dialogue options.
        TraineeService.later(player, 20,
                p -> Dialogues.open(p, TraineeNpcs.dialogue(bout.npcId()),
                        fresh != null && fresh.isAlive() ? fresh
                                : TraineeWorld.find(p, bout.npcId()),
                        Dialogues.Options.DEFAULT.startAt(node).leash(0)));
    }

    /**
     * Swap a fought trainee for a fresh, whole one. Returns whatever
     * TraineeWorld.place gives back.
     */
    static @Nullable HumanNpcEntity reset(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        ServerLevel level = (ServerLevel) npc.level();
        // Prefer the character's own post on the grounds; otherwise reset where it stands.
        Vec3 pos = npc.position();
        float yaw = npc.getYRot();
        AcademyWorld.Grounds g = TraineeService.grounds(player);
        // The post on the grounds is used only when the grounds are in this same level. Otherwise
        // the spot from another level would be applied to this one.
        if (g != null && g.level() == level) {
            AcademyRules.Spot spot = TraineeRules.spot(bout.npcId());
            pos = g.at(spot);
            yaw = g.facing(spot);
        }
        // The old entity is removed before the replacement is placed, so the same trainee is never
        // present twice.
        StoryNpcPlacement.remove(level.getServer(), npc.getUUID());
        return TraineeWorld.place(player, level, bout.npcId(), pos, yaw);
    }

    /** Tear down this player's bout (relog, edit, abort). */
    static void endFor(ServerPlayer player) {
        if (player == null) return;
        Bout bout = byPlayer(player.getUUID());
        if (bout == null) return;
        // The ledger entry goes even when the entity cannot be found or is dead. In that case
        // there is simply nothing to reset.
        BY_NPC.remove(bout.npc());
        Entity e = TraineeService.entity(player.level().getServer(), bout.npc());
        if (e instanceof HumanNpcEntity h && h.isAlive()) {
            reset(player, bout, h);
        }
    }

    /** Drop ledger entries for a disconnecting player. */
    static void forget(UUID player) {
        // This clears the ledger only and does not reset any entity. Callers run endFor first
        // while the player is still resolvable.
        BY_NPC.values().removeIf(b -> b.player().equals(player));
    }

    /** Feedback when the spar is called off — tells the player WHY, so no softlock. */
    static Component calledOff(String why) {
        String fallback = switch (why) {
            case "far" -> "Bout called off: you went too far. Talk to them again.";
            case "slow" -> "Bout called off: it took too long. Talk to them again.";
            default -> "Bout called off: your partner is gone. Talk to them again.";
        };
        // The reason string becomes a translation key suffix. An unknown reason gets the "gone"
        // text as its fallback.
        return Component.translatableWithFallback("bleachcraft.bout.called_off." + why, fallback);
    }

    // ---------------------------------------------------------------- tick

    /** End bouts that run past the timeout or whose partner is lost. */
    static void tick(MinecraftServer server) {
        // The check runs only once every 20 server ticks, so the leash and timeout can be exceeded
        // by up to a second before the bout ends.
        if (BY_NPC.isEmpty() || server.getTickCount() % 20 != 0) return;
        // The loop works on a snapshot because endFor and remove change the map while it iterates.
        for (Bout b : List.copyOf(BY_NPC.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(b.player());
            Entity e = TraineeService.entity(server, b.npc());
            // Every stale reason ends the bout in this tick — including a vanished
            // trainee — so a random despawn can never wedge it.
            boolean stale = p == null || e == null || !e.isAlive()
                    || e.level() != p.level()
                    || p.distanceTo(e) > LEASH
                    || p.level().getGameTime() - b.startedAt() > TIMEOUT_TICKS;
            // e.level() differing from p.level() is tested before distanceTo, so a distance is
            // never taken across dimensions.
            if (!stale) continue;
            if (p != null) {
                endFor(p);
                // Say WHY the spar stopped, so the player knows they can talk to
                // the trainee to spar again.
                String why = e == null || !e.isAlive() ? "gone"
                        : e.level() != p.level() || p.distanceTo(e) > LEASH ? "far"
                        : "slow";
                p.sendSystemMessage(calledOff(why), true);
            } else {
                BY_NPC.remove(b.npc());
            }
        }
    }
}
