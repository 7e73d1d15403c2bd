/*
 * Maps items and entity types to resolver functions that build a shader descriptor for a given
 * stack or entity. Registration and both lookups synchronize on the class, so the tables can be
 * filled and read from different threads. Item lookup tries the exact item first and only then
 * walks the predicate rules in registration order; entity lookup has no predicate fallback.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registry of Reiatsu Shader descriptors, keyed by item and entity-type identity,
 * with predicate rules as a fallback for items.
 */
public final class ReiatsuShaderRegistry {
    /**
     * Identity keyed, so lookups compare the item instance itself rather than calling equals.
     */
    private static final Map<Item, Function<ItemStack, ReiatsuShaderDescriptor>> ITEMS =
            new IdentityHashMap<>();
    private static final Map<EntityType<?>, Function<Entity, ReiatsuShaderDescriptor>> ENTITIES =
            new IdentityHashMap<>();
    /**
     * Kept in registration order; resolve tests the rules first to last.
     */
    private static final List<ItemPredicateRule> ITEM_PREDICATES = new ArrayList<>();

    private ReiatsuShaderRegistry() {}

    public static synchronized void registerItem(Item item, ReiatsuShaderDescriptor descriptor) {
        // Wraps the fixed descriptor in a resolver that ignores the stack, so it goes through the
        // same duplicate check.
        registerItem(item, stack -> descriptor);
    }

    public static synchronized void registerItem(Item item,
            Function<ItemStack, ReiatsuShaderDescriptor> resolver) {
        // putIfAbsent keeps the first resolver and the throw reports the second, so each item can
        // be registered once, by either overload.
        if (ITEMS.putIfAbsent(item, resolver) != null) {
            throw new IllegalStateException(
                    "Duplicate Reiatsu Shader item registration: " + item);
        }
    }

    public static synchronized void registerItemPredicate(Predicate<ItemStack> predicate,
            Function<ItemStack, ReiatsuShaderDescriptor> resolver) {
        // No duplicate check here: an earlier rule shadows any later one that matches the same
        // stacks.
        ITEM_PREDICATES.add(new ItemPredicateRule(predicate, resolver));
    }

    public static synchronized void registerEntity(EntityType<?> type,
            Function<Entity, ReiatsuShaderDescriptor> resolver) {
        if (ENTITIES.putIfAbsent(type, resolver) != null) {
            throw new IllegalStateException(
                    "Duplicate Reiatsu Shader entity registration: " + type);
        }
    }

    public static Optional<ReiatsuShaderDescriptor> resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        final Function<ItemStack, ReiatsuShaderDescriptor> exact;
        final List<ItemPredicateRule> predicates;
        // Only the lookup and a snapshot of the rule list happen under the lock; predicates and
        // resolvers run after it is released, against a copy that later registrations cannot
        // change.
        synchronized (ReiatsuShaderRegistry.class) {
            exact = ITEMS.get(stack.getItem());
            predicates = List.copyOf(ITEM_PREDICATES);
        }
        if (exact != null) {
            return Optional.ofNullable(exact.apply(stack));
        }
        for (ItemPredicateRule rule : predicates) {
            if (rule.predicate().test(stack)) {
                // The first matching rule decides: if its resolver returns null the result is
                // empty and later rules are not tried.
                return Optional.ofNullable(rule.resolver().apply(stack));
            }
        }
        return Optional.empty();
    }

    public static Optional<ReiatsuShaderDescriptor> resolve(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        final Function<Entity, ReiatsuShaderDescriptor> resolver;
        synchronized (ReiatsuShaderRegistry.class) {
            resolver = ENTITIES.get(entity.getType());
        }
        return resolver == null ? Optional.empty()
                : Optional.ofNullable(resolver.apply(entity));
    }

    /** Package-private test support. */
    static synchronized void clearForTests() {
        ITEMS.clear();
        ENTITIES.clear();
        ITEM_PREDICATES.clear();
    }

    private record ItemPredicateRule(Predicate<ItemStack> predicate,
            Function<ItemStack, ReiatsuShaderDescriptor> resolver) {}
}
