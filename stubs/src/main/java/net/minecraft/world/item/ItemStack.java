// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A number of one item, with its damage and the data components set on it over the item's defaults. */
public final class ItemStack {
    /** The components with a codec, saved under their registry ids. */
    private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> input, DynamicOps<T> ops, T prefix) {
            Map<String, T> out = new LinkedHashMap<>();
            input.forEach((type, value) -> {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                Codec<Object> codec = (Codec<Object>) type.codec();
                if (id == null || codec == null || value == null) return;
                codec.encodeStart(ops, value).result().ifPresent(v -> out.put(id.toString(), v));
            });
            return DataResult.success(ops.createMap(out));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).map(map -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                map.forEach((key, value) -> {
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(key));
                    Codec<Object> codec = type == null ? null : (Codec<Object>) type.codec();
                    if (codec != null) codec.parse(ops, value).result().ifPresent(v -> out.put(type, v));
                });
                return Pair.of(out, ops.empty());
            });
        }
    };

    /**
     * Damage goes in a field of its own and enchantments are not saved, where the game keeps both
     * among the components; counts are not range-checked and air is read, both of which the game's
     * codec rejects.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue),
            COMPONENTS_CODEC.optionalFieldOf("components", Map.of()).forGetter(stack -> stack.components))
            .apply(instance, (item, count, damage, components) -> {
                ItemStack stack = new ItemStack(item, count);
                stack.damage = damage;
                stack.components.putAll(components);
                return stack;
            }));
    /** The same as CODEC: an empty stack is saved as air and read back as empty. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;
    /**
     * NBT on the wire here, unlike the game's registry ids and component patch; the plain
     * STREAM_CODEC below also takes empty stacks, which the game's refuses.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt((CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow()),
            buf -> CODEC.parse(NbtOps.INSTANCE, buf.readNbt()).getOrThrow());
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    /**
     * Kept apart from the components, so comparing, hashing and saving ignore enchantments; in the
     * game they are a component and count in all three.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments = new HashMap<>();
    private static final Object REMOVED = new Object();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private ItemStack(Void nothing) {
        this.item = null;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> other) { return getItem() == other.value(); }

    // ---- count ----
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    /** Uses up the amount, unless the player builds at once (creative). */
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.getAbilities().instabuild) shrink(amount);
    }
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        copy.enchantments.putAll(enchantments);
        return copy;
    }
    /** A copy as another item, keeping count, damage and components. */
    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        copy.enchantments.putAll(enchantments);
        return copy;
    }
    public ItemStack transmuteCopy(ItemLike item) { return transmuteCopy(item, getCount()); }
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }
    /**
     * From the item only; the game reads the stack's max stack size component, so a single stack
     * can override it.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- damage ----
    public int getMaxDamage() { return getItem().defaultMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }

    // ---- components: set on the stack over the item's defaults ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = components.containsKey(type) ? components.get(type) : getItem().defaultComponents().get(type);
        return value == REMOVED ? null : (T) value;
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) remove(type);
        else components.put(type, value);
        return old;
    }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> update) {
        return set(type, update.apply(getOrDefault(type, fallback)));
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (getItem().defaultComponents().containsKey(type)) components.put(type, REMOVED);
        else components.remove(type);
        return old;
    }

    // ---- enchantments ----
    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (level > 0) enchantments.merge(enchantment, level, Math::max);
    }
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public boolean isEnchanted() { return !enchantments.isEmpty(); }

    // ---- names ----
    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    public Component getDisplayName() { return getHoverName(); }
    /**
     * The game reads the stack's rarity component and raises it when the stack is enchanted; here
     * it is always the item's default.
     */
    public Rarity getRarity() { return getItem().defaultRarity(); }
    /**
     * Ignores the glint override component that the game checks first.
     */
    public boolean hasFoil() { return isEnchanted() || getItem().isFoil(this); }

    // ---- using it ----
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public void inventoryTick(ServerLevel level, Entity entity, EquipmentSlot slot) {
        getItem().inventoryTick(this, level, entity, slot);
    }
    /** A hit with this stack; true when the item takes part (the game then wears it in postHurtEnemy). */
    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        if (isEmpty()) return false;
        getItem().hurtEnemy(this, target, attacker);
        return true;
    }
    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public DamageSource getDamageSource(LivingEntity attacker) {
        return attacker instanceof Player player ? attacker.damageSources().playerAttack(player) : attacker.damageSources().mobAttack(attacker);
    }
    /** The box a sweep hits around a target. */
    public AABB getSweepHitBox(Player player, Entity target) { return target.getBoundingBox().inflate(1.0, 0.25, 1.0); }
    /** The item's attribute modifiers for the slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the item's defaults: modifiers set on the stack and those from enchantments, which
        // the game adds, are left out.
        getItem().getDefaultAttributeModifiers().forEach(slot, action);
    }
    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(net.minecraft.core.component.DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    // ---- comparing ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.damage == b.damage && a.visibleComponents().equals(b.visibleComponents());
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + Objects.hash(stack.damage, stack.visibleComponents());
    }

    private Map<DataComponentType<?>, Object> visibleComponents() {
        Map<DataComponentType<?>, Object> out = new HashMap<>(getItem().defaultComponents());
        components.forEach((type, value) -> {
            if (value == REMOVED) out.remove(type);
            else out.put(type, value);
        });
        return out;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
