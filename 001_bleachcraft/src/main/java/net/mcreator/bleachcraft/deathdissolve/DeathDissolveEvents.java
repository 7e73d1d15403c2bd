/*
 * Turns a server-side death into one network message from which clients play a dissolve effect.
 * onDeath first filters the victim with dissolves. It then sorts the damage into a numeric kind
 * and picks an impact point on or near the victim's bounding box. It sends these with the killer's
 * id, a delay from delayTicks, a random float and the game time to every player tracking the
 * victim and to the victim itself. The normal it sends is always straight up.
 */
package net.mcreator.bleachcraft.deathdissolve;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalAction;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DeathDissolveEvents {
    private DeathDissolveEvents() {}

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        // Deaths are handled only on the server; entities that fail the filter get no message at
        // all.
        if (killed.level().isClientSide() || !dissolves(killed)) return;

        DamageSource source = event.getSource();
        Entity trueSource = source.getEntity();
        Entity directSource = source.getDirectEntity();
        AABB hurtBox = killed.getBoundingBox();
        Vec3 hurtCenter = hurtBox.getCenter();
        // 0 = melee, 1 = projectile, 2 = explosion, 3 = fire, 4 = other
        int source_kind = 0;
        Vec3 location = hurtCenter;
        Vec3 normal = new Vec3(0, 1, 0);

        // Only the first matching branch runs, so fire damage that is also an explosion or
        // projectile is reported as fire; a melee hit leaves the kind at 0.
        if (source.is(GearDamageEvents.BURNS_GEAR) || source.is(DamageTypeTags.IS_FIRE)) {
            source_kind = 3;
            // Fire puts the point on the floor of the box, directly below its centre.
            location = new Vec3(hurtCenter.x, hurtBox.minY, hurtCenter.z);
        } else if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            source_kind = 2;
            Vec3 sourcePos = source.getSourcePosition();
            // Tries the damage's own position, then the direct entity, then the box centre, so a
            // sourceless blast still gets a point.
            location = sourcePos != null ? sourcePos : directSource != null ? directSource.position() : hurtCenter;
        } else if (directSource instanceof Projectile || source.is(DamageTypeTags.IS_PROJECTILE)) {
            source_kind = 1;
            Vec3 sourcePos = directSource != null ? directSource.position() : hurtCenter;
            // The projectile's position is pulled onto the box, e.g. an arrow 0.5 blocks past one
            // side lands on that face.
            location = clamp(hurtBox, sourcePos);
        } else if (trueSource instanceof LivingEntity attacker && directSource == attacker) {
            Vec3 eye = attacker.getEyePosition();
            Vec3 end = eye.add(attacker.getLookAngle().scale(8.0));
            // Casts an 8-block ray from the attacker's eye along its look. If the ray misses the
            // box grown by 0.10, it falls back to eye height on the box's central axis.
            location = hurtBox.inflate(0.10).clip(eye, end)
                    .orElse(clamp(hurtBox, new Vec3(hurtCenter.x, eye.y, hurtCenter.z)));
            // Keeps the point 0.10 inside the top and bottom of the box; x and z stay as found.
            location = new Vec3(
                    location.x,
                    Math.clamp(location.y, hurtBox.minY + 0.10, hurtBox.maxY - 0.10),
                    location.z);
        } else if (trueSource != null) {
            source_kind = 4;
            location = clamp(hurtBox, trueSource.getEyePosition());
        } else {
            source_kind = 4;
            // With no killer at all, the point sits 60% of the way up, e.g. 1.2 blocks above the
            // feet for a 2-block-tall victim.
            location = new Vec3(hurtCenter.x, hurtBox.minY + hurtBox.getYsize() * 0.60, hurtCenter.z);
        }

        int sourceId = trueSource == null ? -1 : trueSource.getId();
        DeathDissolvePayload payload = new DeathDissolvePayload(killed.getId(), source_kind,
                (float) location.x, (float) location.y, (float) location.z,
                (float) normal.x, (float) normal.y, (float) normal.z,
                sourceId, delayTicks(killed), killed.getRandom().nextFloat(), killed.level().getGameTime());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(killed, payload, new CustomPacketPayload[0]);
    }

    /**
     * Players dissolve only when the JVM system property bleachcraft.deathDissolvePlayers is true.
     * Other entities need a registry key in the bleachcraft namespace whose path lacks dummy.
     */
    static boolean dissolves(LivingEntity entity) {
        if (entity instanceof Player)
            return Boolean.getBoolean("bleachcraft.deathDissolvePlayers");
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return type != null
                && "bleachcraft".equals(type.getNamespace())
                && !type.getPath().contains("dummy");
    }

    /** Server death tick is 19, so subtract it from each action timeline's death beat. */
    static int delayTicks(LivingEntity entity) {
        int death = 20; // default for entities without their own death timeline
        if (entity instanceof FishboneDEntity)
            death = 68;
        else if (entity instanceof NeutralHollowEntity)
            death = 64;
        else if (entity instanceof SpiderHollowEntity)
            death = 62;
        else if (entity instanceof AcidwireEntity)
            death = 72;
        else if (entity instanceof BawaBawaEntity)
            death = 70;
        else if (entity instanceof AbstractBleachAnimalEntity animal)
            death = animal.definition().deathTicks() + AnimalAction.transition("death", false);
        // E.g. FishboneDEntity gives 68 - 19 = 49 and the default gives 1; the floor of 0 covers
        // timelines shorter than 19.
        return Math.max(0, death - 19);
    }

    /**
     * Clamps each axis on its own, giving the nearest point on or in the box; points already
     * inside come back unchanged.
     */
    private static Vec3 clamp(AABB box, Vec3 point) {
        return new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }
}
