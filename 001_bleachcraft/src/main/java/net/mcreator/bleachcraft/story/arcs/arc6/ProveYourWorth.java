package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Arc 6 bout with Candice or Yoruichi: the player has to bring her to half health. Only the
 * player's own damage counts, clamped so her HP never drops below half; reaching half passes the
 * bout. Dying, logging out or leaving range ends it with no reward and her healed. A boss bar
 * tracks her health.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ProveYourWorth {

    /** Her max health during the bout. */
    public static final float HEALTH = 400.0F;

    /**
     * One live bout per player: the NPC is held by UUID and dimension and looked up again each
     * use, so a despawned or unloaded NPC reads as gone instead of as a stale reference.
     */
    private record Bout(UUID npc, ResourceKey<Level> level,
                        String npcId, ServerBossEvent bar) {}

    /**
     * Keyed by player UUID. Plain HashMap, touched only from server-thread events and scheduled
     * tasks.
     */
    private static final Map<UUID, Bout> BOUTS = new HashMap<>();
    /** Pending respawn follow-up per player: dimension, spot in front of her, yaw, npc id — set on death in a bout. */
    private static final Map<UUID, Respawn> RESPAWN = new HashMap<>();
    private record Respawn(ResourceKey<Level> level,
                           Vec3 at, float yaw, UUID npc) {}

    public static final double LEASH = 48.0; // blocks — beyond this, the bout is called off.

    private ProveYourWorth() {}

    /** Begin her bout with {@code player}. */
    public static void start(ServerPlayer player, HumanNpcEntity npc) {
        if (player == null || npc == null || !(npc.level() instanceof ServerLevel level)) return;
        // Any existing bout is called off first, so the previous NPC is healed and its bar cleared
        // before BOUTS is overwritten.
        stop(player, false); // an existing bout is called off without reward
        AttributeInstance health =
                npc.getAttribute(Attributes.MAX_HEALTH);
        // The base max is set before healing, so setHealth fills to the new 400 max.
        if (health != null) health.setBaseValue(HEALTH);
        npc.setHealth(npc.getMaxHealth());
        npc.setNoAi(false);
        String npcId = npc.npcId();
        boolean candice = "arc6_candice".equals(npcId);
        // The try counter is bumped on every start, including restarts that call off a live bout.
        StoryState.of(player).add(candice ? "quincy_vollstandig.candice_tries" : "shinigami_tenshintai.yoruichi_tries", 1);
        ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(),
                Component.translatable("bossbar.bleachcraft.captain." + npcId, npc.getName()),
                BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.addPlayer(player);
        BOUTS.put(player.getUUID(), new Bout(npc.getUUID(), level.dimension(), npcId, bar));
        npc.spar(player);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.duel.start",
                "Bring her to half health.").withStyle(ChatFormatting.GOLD));
        BleachcraftMod.LOGGER.info("Arc 6 bout started: {} vs {}",
                player.getGameProfile().name(), npcId);
    }

    public static boolean fighting(ServerPlayer player) { return player != null && BOUTS.containsKey(player.getUUID()); }

    /** End the bout. {@code passed} = she stopped at half: set the pass flag, credit the quest, restore HP, run her line. */
    static void stop(ServerPlayer player, boolean passed) {
        Bout bout = BOUTS.remove(player.getUUID());
        if (bout == null) return;
        bout.bar().removeAllPlayers();
        // She may be null if gone or dead; the flag and quest credit below still apply when
        // passed.
        HumanNpcEntity npc = npc(player, bout);
        if (npc != null) {
            npc.spar(null);
            // A pass leaves her at half until after the reward, then heals her below before her
            // line.
            if (!passed) npc.setHealth(npc.getMaxHealth()); // heal her back to full
        }
        if (!passed) return; // called off → no reward
        boolean candice = "arc6_candice".equals(bout.npcId());
        StoryState.of(player).setFlag(candice ? "quincy_vollstandig.candice_passed" : "shinigami_tenshintai.yoruichi_passed", true);
        QuestService.onInteract(player, "arc6.duel_passed");
        BleachcraftMod.LOGGER.info("Arc 6 bout won: {} vs {}",
                player.getGameProfile().name(), bout.npcId());
        if (npc != null) {
            npc.setHealth(npc.getMaxHealth());
            // Her post-stop line.
            Dialogues.open(player, candice ? "arc6_candice" : "arc6_yoruichi", npc,
                    Dialogues.Options.DEFAULT.startAt("stopped"));
        }
    }

    private static @Nullable HumanNpcEntity npc(ServerPlayer player, Bout bout) {
        ServerLevel level = player.level().getServer().getLevel(bout.level());
        // Null when the dimension is not loaded, the entity is missing, is not a HumanNpcEntity,
        // or is dead.
        return level == null || !(level.getEntity(bout.npc()) instanceof HumanNpcEntity n) || !n.isAlive() ? null : n;
    }

    /** The online player in a live bout with {@code npc}, if any. */
    private static @Nullable ServerPlayer partnerOf(HumanNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return null;
        // This is a linear scan. If two players were in a bout with the same NPC, the first entry
        // found wins.
        for (var entry : BOUTS.entrySet())
            if (entry.getValue().npc().equals(npc.getUUID()))
                return level.getServer().getPlayerList().getPlayer(entry.getKey());
        return null;
    }

    /**
     * Damage to a duelist: only hits from her bout partner land; those are clamped so her HP never
     * drops below half, and the hit that reaches half ends the bout as passed on the next tick.
     * Damage from anything else is zeroed.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof HumanNpcEntity npc) || !Arc6Npcs.duelist(npc.npcId())) return;
        ServerPlayer partner = partnerOf(npc);
        if (partner != null && event.getSource().getEntity() == partner) {
            float half = npc.getMaxHealth() * 0.5F;
            if (npc.getHealth() - event.getNewDamage() > half) return; // stays above half — let it land
            // The new damage is her current HP minus half, so she lands on exactly half. At 400
            // max, 230 HP and a 50 hit: 230 - 50 = 180 is not above 200, so the hit becomes 30.
            // Math.max guards the case where she is already at or under half.
            event.setNewDamage(Math.max(0, npc.getHealth() - half)); // clamp to exactly half
            // The stop is put off to the next tick so this damage event finishes before the bout
            // is torn down and her health reset. Several hits that reach half in one tick each
            // queue a stop; only the first finds the bout, since stop returns early once it is
            // removed.
            KendoScheduler.runNextTick(
                    (ServerLevel) npc.level(), () -> stop(partner, true));
            return;
        }
        // Anything not from her partner is zeroed: other players, mobs, the environment, and every
        // hit while no bout holds her. A duelist with no bout cannot be hurt at all.
        event.setNewDamage(0);
    }

    /** Dying ends the bout with no reward and her healed; remember a spot in front of her for the respawn. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Bout bout = BOUTS.get(player.getUUID());
        if (bout == null) return;
        // The NPC is resolved before stop, because stop ends the bout and its record is needed to
        // find her.
        HumanNpcEntity npc = npc(player, bout);
        stop(player, false);
        if (npc == null) return;
        // 2.5 blocks in front of her, with yaw + 180 so the player faces back at her.
        float yaw = npc.getYRot();
        // Minecraft yaw faces along (-sin, cos) in X/Z, so this offset is the point 2.5 blocks
        // ahead of her. At yaw 0 that is +2.5 on Z.
        Vec3 front = npc.position().add(
                -Math.sin(Math.toRadians(yaw)) * 2.5, 0, Math.cos(Math.toRadians(yaw)) * 2.5);
        RESPAWN.put(player.getUUID(), new Respawn(bout.level(), front, yaw + 180F, npc.getUUID()));
    }

    /**
     * Respawn follow-up (only if a bout was lost): move the player to the spot in front of her, then
     * reopen her "try again" line.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed as it is read, so the follow-up runs once per lost bout.
        Respawn respawn = RESPAWN.remove(player.getUUID());
        if (respawn == null) return; // no bout was lost → normal respawn
        ServerLevel level = player.level().getServer().getLevel(respawn.level());
        if (level == null) return;
        // Move to the recorded spot a few ticks after respawning.
        KendoScheduler.runLater(level, 5, () -> {
            if (player.isAlive()) player.teleportTo(level, respawn.at().x, respawn.at().y, respawn.at().z,
                    Set.of(), respawn.yaw(), 0F, true);
        });
        // Then her line, a little later.
        KendoScheduler.runLater(level, 15, () -> {
            Entity entity = level.getEntity(respawn.npc());
            // She is looked up again at run time, since she may have despawned or unloaded in the
            // meantime.
            if (!(entity instanceof HumanNpcEntity npc) || !player.isAlive()) return;
            Dialogues.open(player, "arc6_candice".equals(npc.npcId()) ? "arc6_candice" : "arc6_yoruichi", npc,
                    Dialogues.Options.DEFAULT.startAt("try_again"));
        });
    }

    /** Going offline ends the bout (no reward). */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pending respawn is dropped too, so a lost bout does not teleport the player on a
        // later login.
        if (event.getEntity() instanceof ServerPlayer player) { stop(player, false); RESPAWN.remove(player.getUUID()); }
    }

    /** Keep her boss bar updated; out of range, another level or offline ends the bout. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BOUTS.isEmpty()) return;
        // The keys are copied because stop removes from BOUTS during the loop.
        for (UUID id : List.copyOf(BOUTS.keySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            Bout bout = BOUTS.get(id);
            // A player who went offline without a logout event is pruned here, with the bar
            // cleared.
            if (player == null || bout == null) {
                if (bout != null) bout.bar().removeAllPlayers();
                BOUTS.remove(id);
                continue;
            }
            HumanNpcEntity npc = npc(player, bout);
            // A dead player is skipped without stopping, so onDeath keeps ownership of ending the
            // bout and recording the respawn spot.
            if (npc == null || player.level() != npc.level() || player.distanceTo(npc) > LEASH || !player.isAlive()) {
                if (player.isAlive()) {
                    player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.duel.left",
                            "The bout is off. Talk to her to try again.").withStyle(ChatFormatting.GRAY));
                    stop(player, false);
                }
                continue;
            }
            // Clamped because health can briefly exceed max, or the max can change, which would
            // push the bar past 0–1.
            bout.bar().setProgress(Math.clamp(npc.getHealth() / npc.getMaxHealth(), 0F, 1F));
        }
    }

    /** True if {@code player} is mid-bout with {@code npc}. */
    public static boolean inBoutWith(Player player, HumanNpcEntity npc) {
        Bout bout = BOUTS.get(player.getUUID());
        return bout != null && bout.npc().equals(npc.getUUID());
    }
}
