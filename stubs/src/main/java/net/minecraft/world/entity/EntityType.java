// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/** A kind of entity: how to make one, its category and its size. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final ResourceKey<EntityType<?>> key;
    private final int clientTrackingRange;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            boolean canSerialize, ResourceKey<EntityType<?>> key, int clientTrackingRange) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
        this.key = key;
        this.clientTrackingRange = clientTrackingRange;
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** Makes an entity of this type in the level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

    /** Makes an entity, lets the caller adjust it, places it at the position and adds it to the level. */
    public T spawn(ServerLevel level, Consumer<T> beforeAdd, BlockPos pos, EntitySpawnReason reason, boolean alignToGround, boolean invertY) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // The last two arguments are ignored and the yaw is always 0 here. The game lifts the
        // entity off the ground when alignToGround or invertY ask for it, and turns it to a random
        // yaw.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        if (entity instanceof Mob mob) {
            FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), reason));
            if (event.isSpawnCancelled()) return null;
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        if (beforeAdd != null) beforeAdd.accept(entity);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Makes the entity that the saved data names by its "id", and loads the rest into it. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        return input.getString("id").map(Identifier::parse).flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .map(type -> {
                    Entity entity = type.create(level, request.reason());
                    entity.load(input);
                    return entity;
                });
    }

    /** Makes an entity of the type from saved data, then hands it to the function (which may return null). */
    public static Entity loadEntityRecursive(EntityType<?> type, CompoundTag tag, Level level, EntitySpawnReason reason,
            Function<Entity, Entity> onLoad) {
        Entity entity = type.create(level, reason);
        if (entity == null) return null;
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        // Passengers named in the saved data are neither loaded nor mounted here, unlike the game,
        // which loads them along with the entity.
        return onLoad.apply(entity);
    }

    /** The entity as this type's, or null if it is of another type. */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public boolean canSerialize() { return canSerialize; }
    public String getDescriptionId() {
        Identifier id = getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() {
        Identifier id = getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.get(BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).orElseThrow()).orElseThrow();
    }

    @Override
    public String toString() { return key != null ? key.toString() : "EntityType[" + toShortString() + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Collects what a type is made of; build gives the type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }
        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }
        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }
        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }
        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }
        public Builder<T> setTrackingRange(int range) { return clientTrackingRange(range); }
        /** Update rates and summon/peaceful flags: nothing in the stand-in reads them. */
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> setUpdateInterval(int interval) { return this; }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> notInPeaceful() { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, key, clientTrackingRange);
        }
    }
}
