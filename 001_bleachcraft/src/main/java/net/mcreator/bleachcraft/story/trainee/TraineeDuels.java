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
 * Hakuda bouts with trainee partners: bare hands only, and the partner yields at half health. The
 * hit rules live in {@link AcademyDuels}; what's here is the bookkeeping — which player is
 * mid-bout with which partner, the win and loss, the reset that puts the partner back on its spot,
 * and the bounds that call off a bout nobody can finish.
 */
public final class TraineeDuels {

    /** A bout running longer than this (four minutes) is called off. */
    static final long TIMEOUT_TICKS = 4800L;

    /** A partner this far from the player is a bout nobody is watching. */
    static final double LEASH = 48.0;

    /** Below this fraction of max health the partner yields. */
    static final float YIELD_AT = 0.5F;

    /** One live bout, keyed by the partner; the player rides along for lookups. */
    record Bout(UUID player, UUID npc, String npcId, long startedAt) {
    }

    /**
     * Keyed by partner UUID so the damage handler finds a bout in one lookup; a player's bout
     * needs the linear scan in byPlayer. Concurrent so tick can remove entries while other
     * handlers read.
     */
    private static final Map<UUID, Bout> BY_NPC = new ConcurrentHashMap<>();

    private TraineeDuels() {
    }

    static boolean anyLive() {
        return !BY_NPC.isEmpty();
    }

    /** The bout a partner is in, if any. */
    static @Nullable Bout byNpc(UUID npc) {
        return npc == null ? null : BY_NPC.get(npc);
    }

    static @Nullable Bout byPlayer(UUID player) {
        for (Bout bout : BY_NPC.values()) {
            if (bout.player().equals(player)) return bout;
        }
        return null;
    }

    /** Opens a bout between the player and a living partner; false when either is missing. */
    static boolean start(ServerPlayer player, HumanNpcEntity npc) {
        if (player == null || npc == null || !npc.isAlive()) return false;
        // Closes and resets any earlier partner before the new bout is stored, so byPlayer never
        // sees two bouts for one player.
        endFor(player); // one bout per player; a fresh challenge replaces any stale one
        BY_NPC.put(npc.getUUID(), new Bout(player.getUUID(), npc.getUUID(), npc.npcId(),
                player.level().getGameTime()));
        // The partner starts each bout at full health, so the yield at half health always takes
        // the same amount of damage.
        npc.setHealth(npc.getMaxHealth());
        npc.setNoAi(false);
        npc.spar(player);
        player.sendSystemMessage(Component.literal("A Hakuda bout: bare hands only. Put your partner down.")
                .withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    /** A hit on a partner: blocked, refused for a weapon, turned into a win, or let through.
     *  @return true when the hit lands for real. */
    static boolean onNpcHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc) {
        Entity attacker = event.getSource().getEntity();
        Bout bout = byNpc(npc.getUUID());
        // Only the player this bout belongs to counts as sparring; anyone else hitting the partner
        // is judged as an outsider.
        boolean sparring = bout != null && attacker instanceof ServerPlayer p
                && p.getUUID().equals(bout.player());
        // Checked for any attacking player, not just the bout's owner, so a weapon hit can be
        // refused with a message.
        boolean unarmed = attacker instanceof ServerPlayer p && unarmed(p);
        AcademyDuels.NpcHit hit = AcademyDuels.npcHit(sparring, true,
                unarmed, npc.getHealth(), npc.getMaxHealth(), event.getAmount(), YIELD_AT);
        switch (hit) {
            case BLOCK:
                event.setCanceled(true);
                return false;
            case WRONG_WEAPON:
                event.setCanceled(true);
                ((ServerPlayer) attacker).sendSystemMessage(
                        Component.literal("Hakuda: put your weapon away. Fists only."), true);
                return false;
            case YIELD:
                // The bout ends here: the player wins, the partner is reset and speaks.
                event.setCanceled(true);
                // YIELD only comes back when sparring is true, so the attacker is the bout's
                // player and bout is not null here.
                win((ServerPlayer) attacker, bout, npc);
                return false;
            case LAND:
                return true;
            default:
                return false;
        }
    }

    /** A partner's hit on the player: capped, and a hit that would put the player down loses the bout. */
    static void onPlayerHurt(LivingIncomingDamageEvent event, ServerPlayer player, Bout bout) {
        float capped = AcademyDuels.playerHit(event.getAmount(), player.getHealth(), player.getMaxHealth());
        // A negative value from playerHit means the hit would put the player down; any other value
        // is the capped amount to apply.
        if (capped < 0) {
            // Down: the bout is lost, the partner is put back on its spot and speaks.
            event.setCanceled(true);
            Entity npc = TraineeService.entity(player.level().getServer(), bout.npc());
            // The partner may have unloaded or despawned; lose then skips the reset and speak
            // looks the partner up by id.
            lose(player, bout, npc instanceof HumanNpcEntity h ? h : null);
        } else {
            event.setAmount(capped);
        }
    }

    /** Unarmed melee family, or an empty main hand when no melee weapon resolves. */
    static boolean unarmed(ServerPlayer player) {
        MeleeWeaponResolver.Selection sel = MeleeWeaponResolver.resolve(player);
        // A resolved melee weapon decides by its family; only when nothing resolves does an empty
        // main hand count as bare.
        if (sel != null) {
            return sel.profile().family() == MeleeProfile.Family.UNARMED;
        }
        return player.getMainHandItem().isEmpty();
    }

    /** The player wins: the bout closes, the exam counts it, and the reset partner speaks. */
    static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        // Removed before the reset so that replacing the entity cannot leave a bout keyed to the
        // old partner's UUID.
        BY_NPC.remove(bout.npc());
        ServerLevel level = (ServerLevel) npc.level();
        level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), BleachSounds.COMBAT_PARRY.get(),
                SoundSource.NEUTRAL, 0.8f, 0.7f);
        QuestService.onInteract(player, "quincy_trainee.duel.exam");
        // reset swaps the entity for a new one, so the dialogue must use the returned partner and
        // not npc.
        HumanNpcEntity fresh = reset(player, bout, npc);
        speak(player, bout, fresh, "duel_won");
    }

    /** The player loses: the bout closes, the player is healed and the reset partner speaks. */
    static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
        BY_NPC.remove(bout.npc());
        // Never lowers health: a player above half keeps what they have, and one at 3 of 20 goes
        // up to 10.
        player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5f));
        // back to at least half health
        speak(player, bout, npc == null ? null : reset(player, bout, npc), "duel_lost");
    }

    /** The partner opens its dialogue at the given node a second later, once it stands on its spot. */
    private static void speak(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity fresh, String node) {
        // Waits 20 ticks for the new partner to spawn; if it is gone by then, the partner is
        // looked up again by its id.
        TraineeService.later(player, 20, p -> Dialogues.open(p, TraineeNpcs.dialogue(bout.npcId()),
                fresh != null && fresh.isAlive() ? fresh : TraineeWorld.find(p, bout.npcId()),
                Dialogues.Options.DEFAULT.startAt(node).leash(0)));
    }

    /** Replaces the partner with a fresh one: on its home spot when the grounds are in this level,
     *  otherwise where it stood. */
    static @Nullable HumanNpcEntity reset(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
        ServerLevel level = (ServerLevel) npc.level();
        Vec3 spot = npc.position();
        float yaw = npc.getYRot();
        AcademyWorld.Grounds grounds = TraineeService.grounds(player);
        // The home spot only applies in the level where the grounds are; elsewhere the partner
        // returns where it stood, with the same facing.
        if (grounds != null && grounds.level() == level) {
            AcademyRules.Spot home = TraineeRules.spot(bout.npcId());
            spot = grounds.at(home);
            yaw = grounds.facing(home);
        }
        // The old entity is removed before the new one is placed, so two copies of the partner
        // never exist at once.
        StoryNpcPlacement.remove(level.getServer(), npc.getUUID());
        return TraineeWorld.place(player, level, bout.npcId(), spot, yaw);
    }

    /** Ends the player's bout, if any, and resets a living partner. */
    static void endFor(ServerPlayer player) {
        if (player == null) return;
        Bout bout = byPlayer(player.getUUID());
        if (bout == null) return;
        BY_NPC.remove(bout.npc());
        Entity npc = TraineeService.entity(player.level().getServer(), bout.npc());
        if (npc instanceof HumanNpcEntity h && h.isAlive()) {
            reset(player, bout, h);
        }
    }

    static void forget(UUID player) {
        // Drops bouts without resetting partners; on logout endFor runs first, and this clears
        // anything it left behind.
        BY_NPC.values().removeIf(b -> b.player().equals(player));
    }

    /** Checked once a second: a bout ends when the player or partner is gone, they are in different
     *  levels or farther apart than the leash, or it runs past the timeout. */
    static void tick(MinecraftServer server) {
        // Runs only on every 20th server tick, so the leash and timeout are checked once a second
        // and can overrun by up to a second.
        if (BY_NPC.isEmpty() || server.getTickCount() % 20 != 0) return;
        // Iterates a copy because endFor and remove change the map during the loop.
        for (Bout bout : List.copyOf(BY_NPC.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(bout.player());
            Entity npc = TraineeService.entity(server, bout.npc());
            boolean broken = player == null || npc == null || !npc.isAlive()
                    || npc.level() != player.level()
                    || player.distanceTo(npc) > LEASH
                    || player.level().getGameTime() - bout.startedAt() > TIMEOUT_TICKS;
            if (!broken) continue;
            if (player != null) {
                endFor(player);
                player.sendSystemMessage(Component.literal("The bout is called off."), true);
            } else {
                // With the player offline there is no player to reset the partner for, so the
                // entry is just dropped.
                BY_NPC.remove(bout.npc());
            }
        }
    }
}
