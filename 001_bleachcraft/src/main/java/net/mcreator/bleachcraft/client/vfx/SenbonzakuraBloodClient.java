package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * CLIENT-ONLY Senbonzakura blood-loss rendering.
 *
 * Entities with blood-loss stacks in {@link BleachStatusClientCache} drip
 * continuously, faster with more stacks; server payloads trigger a surface
 * spurt or an internal hemorrhage (with a pool at the feet). Every drop is a
 * {@link SenbonzakuraBloodParticle}.
 */
public final class SenbonzakuraBloodClient {

    private SenbonzakuraBloodClient() {}

    /** Max distance from the camera at which bleed drips are emitted. */
    private static final double DRIP_RANGE = 48.0;

    private static final String BLOOD_LOSS = BleachStatusType.SENBONZAKURA_BLOOD_LOSS.getId();

    private static SpriteSet sprites;

    /** Per-entity emitter state: next drop index + fractional drip credit. */
    private static final Map<Integer, Bleed> BLEEDS = new HashMap<>();

    private static boolean registered;

    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(SenbonzakuraBloodClient::providers);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBloodClient::tick);
        // Drop emitter state on logout so entity ids from the old session do not carry drop
        // counters or drip credit into a new one.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> BLEEDS.clear());
    }

    private static void providers(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BleachParticleTypes.SENBONZAKURA_BLOOD,
                set -> {
                    sprites = set;
                    // The provider never builds particles: the factory only captures the sprite
                    // set, and the emitters construct SenbonzakuraBloodParticle themselves.
                    return (t, l, x, y, z, dx, dy, dz, r) -> null; // emitter adds particles directly
                });
    }

    /** Per-entity drop counter and accumulated drip credit. */
    private static final class Bleed {
        int next;
        double owed;
    }

    private static Bleed bleed(int entityId) {
        return BLEEDS.computeIfAbsent(entityId, id -> new Bleed());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level or no sprites nothing can be drawn, so leftover drip credit is discarded
        // rather than released as a burst later.
        if (level == null || sprites == null) {
            BLEEDS.clear();
            return;
        }
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        // Forget emitters whose entity no longer bleeds.
        BLEEDS.keySet().removeIf(id -> BleachStatusClientCache.stacks(id, BLOOD_LOSS) <= 0);
        for (int id : BleachStatusClientCache.entityIds()) {
            int stacks = BleachStatusClientCache.stacks(id, BLOOD_LOSS);
            if (stacks <= 0) continue;
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()) continue;
            // Compared squared to avoid a square root: 48 blocks is 2304.
            if (entity.position().distanceToSqr(eye) > SenbonzakuraBloodClient.DRIP_RANGE * SenbonzakuraBloodClient.DRIP_RANGE) continue;
            Bleed b = bleed(id);
            // Heavier bleeders drip faster.
            b.owed += SenbonzakuraBloodMotion.dripRate(stacks);
            // Credit accumulates across ticks: at 3 stacks the rate is 0.13, so one drop falls
            // about every 8 ticks, while a rate above 1 emits several drops in one tick.
            while (b.owed >= 1.0) {
                b.owed -= 1.0;
                add(level, entity.position(),
                        SenbonzakuraBloodMotion.drip(id, b.next++, 0, entity.getBbWidth(), entity.getBbHeight()));
            }
        }
    }

    /** Server FX payload: kind 0 spurts, kind 1 hemorrhages. */
    public static void accept(SenbonzakuraFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || sprites == null) return;
        Entity entity = level.getEntity(payload.entityId());
        if (entity == null) return;
        // Kinds other than 0 and 1 are ignored.
        if (payload.kind() == 0) {
            spurt(level, entity, payload.direction(), payload.value());
        } else if (payload.kind() == 1) {
            hemorrhage(level, entity);
        }
    }

    /** True once the particle sprite set has been registered. */
    public static boolean ready() {
        return sprites != null;
    }

    /** Surface spurt along the direction; the drop count grows with stacks. */
    public static void spurt(ClientLevel level, Entity entity, Vec3 direction, int stacks) {
        Bleed b = bleed(entity.getId());
        for (int i = 0; i < SenbonzakuraBloodMotion.spurtCount(stacks); i++) {
            add(level, entity.position(),
                    SenbonzakuraBloodMotion.spurt(entity.getId(), b.next++, 0,
                            entity.getBbWidth(), entity.getBbHeight(),
                            direction.x, direction.z));
        }
    }

    /** Internal burst across the body, plus a pool at the feet when there is ground below. */
    public static void hemorrhage(ClientLevel level, Entity entity) {
        Bleed b = bleed(entity.getId());
        for (int i = 0; i < SenbonzakuraBloodMotion.HEMORRHAGE; i++) {
            add(level, entity.position(),
                    SenbonzakuraBloodMotion.hemorrhage(entity.getId(), b.next++, 0,
                            entity.getBbWidth(), entity.getBbHeight()));
        }
        // Ray down from just above the feet to find the floor; a miss skips the pool.
        Vec3 feet = entity.position();
        // The ray runs from 0.5 above the feet to 3 below, so a floor more than 3 blocks down
        // gives no pool.
        BlockHitResult hit = level.clip(new ClipContext(
                feet.add(0.0, 0.5, 0.0), feet.add(0.0, -3.0, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK) {
            add(level, feet,
                    SenbonzakuraBloodMotion.pool(entity.getId() + 1, 0, hit.getLocation().y - feet.y));
        }
    }

    private static void add(ClientLevel level, Vec3 origin, SenbonzakuraBloodMotion.Drop drop) {
        Minecraft.getInstance().particleEngine.add(
                new SenbonzakuraBloodParticle(level, sprites, origin, drop));
    }
}
