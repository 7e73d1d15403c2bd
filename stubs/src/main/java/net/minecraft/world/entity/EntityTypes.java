// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/**
 * The game's entity types that the code names. Kinds the stand-in has no class for are made as plain mobs
 * (or a plain entity for the minecart); players are made by the server, not by their type.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F));
    /**
     * Every type here keeps the builder's default tracking range of 5. The game gives several of
     * these types their own range, such as 6 for items and 4 for arrows.
     */
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Interaction> INTERACTION = register("interaction",
            EntityType.Builder.<Interaction>of(Interaction::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            EntityType.Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            EntityType.Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            EntityType.Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator",
            EntityType.Builder.<Vindicator>of(Vindicator::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Cow> COW = register("cow", EntityType.Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * Husks are made as plain zombies here, unlike the game, which has its own husk class.
     */
    public static final EntityType<Zombie> HUSK = register("husk", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian",
            EntityType.Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    /**
     * A monster with no behaviour of its own, unlike the game's guardian class.
     */
    public static final EntityType<Monster> GUARDIAN = register("guardian",
            EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) {}, MobCategory.MONSTER).sized(0.85F, 0.85F));
    public static final EntityType<PathfinderMob> SALMON = plainMob("salmon", MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<PathfinderMob> COD = plainMob("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<PathfinderMob> SQUID = plainMob("squid", MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<PathfinderMob> GLOW_SQUID = plainMob("glow_squid", MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<PathfinderMob> RABBIT = plainMob("rabbit", MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<PathfinderMob> CHICKEN = plainMob("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<PathfinderMob> CAMEL = plainMob("camel", MobCategory.CREATURE, 1.7F, 2.375F);
    public static final EntityType<PathfinderMob> BAT = plainMob("bat", MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Entity> MINECART = register("minecart", EntityType.Builder.<Entity>of((type, level) -> new Entity(type, level) {
        @Override public boolean isPickable() { return true; }
        @Override protected boolean canAddPassenger(Entity passenger) { return !isVehicle(); }
    }, MobCategory.MISC).sized(0.98F, 0.7F));

    private EntityTypes() {}

    private static EntityType<PathfinderMob> plainMob(String name, MobCategory category, float width, float height) {
        return register(name, EntityType.Builder.<PathfinderMob>of((type, level) -> new PathfinderMob(type, level) {}, category)
                .sized(width, height));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }
}
