package net.mcreator.bleachcraft.client.deathdissolve;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Forming animation for human NPCs. An {@link HumanNpcEntity} stays hidden until the client first notices it; if the
 * reiatsu shader is active it then plays {@link DeathDissolveClient#form(Entity)} (generated NPCs at any distance,
 * others once within {@link #RANGE}), otherwise it simply appears. The arrived set is cleared on logout.
 */
public final class NpcArrivalClient {
    /** Distance within which a non-generated NPC starts forming. */
    static final double RANGE = 24.0;

    /** NPCs the client has already seen (forming started or skipped) this session. */
    private static final Set<UUID> ARRIVED = ConcurrentHashMap.newKeySet();

    /**
     * Guards against adding the listeners twice if register is called again.
     */
    private static boolean registered;

    private NpcArrivalClient() {}

    static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcArrivalClient::tick);
        // forget all arrivals when leaving the world
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ARRIVED.clear());
    }

    /** True while a human NPC has not been seen by the client yet and must stay hidden. */
    public static boolean waiting(Entity entity) {
        // A new NPC is hidden from its first frame until tick marks it arrived; only human NPCs
        // are ever hidden.
        return entity instanceof HumanNpcEntity && !ARRIVED.contains(entity.getUUID());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while paused so forming does not start and finish unseen.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // do nothing while the level is still loading
        if (mc.gui.screen() instanceof LevelLoadingScreen) return;
        // Compared against squared distance to avoid a square root per NPC, 24 blocks gives 576.
        double range = RANGE * RANGE;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Each UUID is handled once per session, so forming plays at most once per NPC until
            // logout.
            if (!(entity instanceof HumanNpcEntity npc) || ARRIVED.contains(npc.getUUID())) continue;
            // without the shader (or for dead or dissolving NPCs) there is nothing to animate: appear instantly
            if (!npc.isAlive() || DeathDissolveClient.dissolving(npc.getId()) || !ReiatsuShaderClient.isActive()) {
                // Marked arrived so it shows at once; otherwise it would stay hidden while the
                // shader is off.
                ARRIVED.add(npc.getUUID());
                continue;
            }
            // generated NPCs form regardless of distance; others wait until the player is close enough
            if (!npc.generated() && mc.player.distanceToSqr(npc) > range) continue;
            // Marked before form so a later tick cannot start a second forming animation.
            ARRIVED.add(npc.getUUID());
            DeathDissolveClient.form(npc);
        }
    }
}
