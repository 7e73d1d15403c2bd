package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.network.CombatImpactPayload;
import net.mcreator.bleachcraft.network.GillianStompPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/// Server-side cues for Gillian's stomps.
///
/// The windup and the impact are separate payloads, so clients know how long
/// it is until the landing. Each landing also kicks up impact dust.
public final class GillianStompVfx {
    private GillianStompVfx() {
    }

    /// Announces the coming stomp; nothing is sent once no windup time is left.
    public static void windup(ServerLevel level, Mob gillian, Vec3 at,
            int ticksToImpact) {
        // A zero or negative count means the landing is due now or already passed, so no windup
        // payload goes out.
        if (ticksToImpact > 0) {
            send(level, gillian, GillianStompMath.Kind.WINDUP, at,
                    9.0F, ticksToImpact);
        }
    }

    /// Starts the ring when the single downstroke lands.
    public static void stomp(ServerLevel level, Mob gillian, Vec3 ground, float radius) {
        // The single stomp uses landing index 0, so its dust key matches the first barrage landing
        // in the same tick.
        send(level, gillian, GillianStompMath.Kind.STOMP, ground,
                radius, 0);
        kickUp(level, gillian, ground, radius, 0);
    }

    /// Emits every barrage landing as its own ring and impact-dust wave.
    public static void barrageStomp(ServerLevel level, Mob gillian, Vec3 ground,
            float radius, int landingIndex, int landingTotal) {
        // The landing index rides in the windup-ticks slot so clients can tell barrage rings
        // apart.
        send(level, gillian, GillianStompMath.barrageKind(landingIndex, landingTotal),
                ground, radius, landingIndex);
        kickUp(level, gillian, ground, radius, landingIndex);
    }

    private static void kickUp(ServerLevel level, Mob gillian, Vec3 ground,
            float radius, int landingIndex) {
        // Bad input drops the dust silently instead of throwing.
        if (level == null || gillian == null || ground == null || !ground.isFinite()) {
            return;
        }
        // Game time times 8 plus the landing index gives each landing its own key within a tick,
        // as long as a barrage has fewer than 8 landings; index 8 would collide with index 0 of
        // the next tick.
        CombatImpactService.impact(level, gillian, "gillian_stomp",
                level.getGameTime() * 8L + landingIndex, ground,
                Math.max(2.0, radius * 0.6), dustStyle(radius));
    }

    /// BAWA dust with the ring spacing scaled to the stomp radius.
    static CombatImpactPayload.Style dustStyle(
            float radius) {
        CombatImpactPayload.Style base = CombatImpactPayload.Style.BAWA;
        // Spacing spreads the BAWA ring count across the stomp radius, held to 0.5..8. With 5
        // rings, a radius of 10 gives 2.0 per ring and a radius of 1 rises to 0.5.
        float spacing = Math.max(0.5F, Math.min(8.0F, radius / base.rings()));
        return new CombatImpactPayload.Style(
                spacing, base.rings(), base.puffScale(), base.speed(),
                base.size(), base.alpha(), base.rise(), base.height(),
                base.tint(), base.tintMix(), 0.0F, 0.0F,
                base.life());
    }

    private static void send(ServerLevel level, Mob gillian,
            GillianStompMath.Kind kind, Vec3 center, float radius, int windupTicks) {
        if (level == null || gillian == null || center == null || !center.isFinite()) {
            return;
        }
        long gameTime = level.getGameTime();
        // The seed mixes time, entity id and position, so two stomps in one tick from different
        // mobs or spots get different client randomness. The multiplications wrap on overflow,
        // which is intended.
        int seed = (int) (gameTime * 0x9E3779B1L)
                ^ gillian.getId() * 0x85EBCA6B
                ^ Float.floatToIntBits((float) (center.x * 31.0 + center.z));
        PacketDistributor.sendToPlayersTrackingEntity(gillian, new GillianStompPayload(
                gillian.getId(), kind, gameTime, center, radius, windupTicks, seed));
    }
}
