// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of item: stack size, durability, rarity, default components, and what using it does (nothing, unless overridden). */
public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final ResourceKey<Item> key;
    private final boolean blockDescription;
    private final Map<DataComponentType<?>, Object> components;
    private final ItemAttributeModifiers attributeModifiers;
    final EntityType<?> spawnEggType;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.key = properties.id;
        this.blockDescription = properties.blockDescription;
        this.components = Map.copyOf(properties.components);
        this.attributeModifiers = properties.attributeModifiers;
        this.spawnEggType = properties.spawnEgg;
    }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }
    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }
    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }

    @Override public Item asItem() { return this; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    int defaultMaxDamage() { return maxDamage; }
    public Rarity defaultRarity() { return rarity; }
    Map<DataComponentType<?>, Object> defaultComponents() { return components; }
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return attributeModifiers; }

    /** item.namespace.path from the item's key (block.namespace.path for block items that asked for it). */
    public String getDescriptionId() {
        // A missing key falls back to the registry here, where the game refuses to build an item
        // whose properties have no id.
        Identifier id = key != null ? key.identifier() : BuiltInRegistries.ITEM.getKey(this);
        if (id == null) return "item.unregistered";
        return (blockDescription ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    // ---- using it: nothing happens unless a subclass says so ----
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {}
    /**
     * Always NONE here, and the duration below always 0, where the game takes both from a
     * consumable or blocking component on the stack.
     */
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { return false; }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) { return 0.0F; }
    /**
     * Always true here; the game refuses in creative when the stack's tool component does not
     * allow breaking blocks in creative.
     */
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) { return true; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip,
            TooltipFlag flag) {}
    public boolean isFoil(ItemStack stack) { return false; }

    // ---- the loader's item extensions ----
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<Item> onBroken) { return amount; }
    public boolean isDamageable(ItemStack stack) { return stack.getMaxDamage() > 0; }
    public boolean canGrindstoneRepair(ItemStack stack) { return false; }
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) { return supportsEnchantment(stack, enchantment); }
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) { return false; }
    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** What a tooltip is made with. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider registries) { return () -> registries; }
    }

    /** The settings an item is made with. */
    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private boolean fireResistant;
        private ResourceKey<Item> id;
        private boolean blockDescription;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;
        private EntityType<?> spawnEgg;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }
        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
        /**
         * Only recorded: the item built never reads it, so the item takes fire damage as usual,
         * unlike the game, where this gives a component that resists fire.
         */
        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
        public Properties useBlockDescriptionPrefix() {
            this.blockDescription = true;
            return this;
        }
        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
        public Properties attributes(ItemAttributeModifiers modifiers) {
            this.attributeModifiers = modifiers;
            return this;
        }
        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEgg = type;
            return this;
        }
    }
}
