// Stand-in for the host (net.minecraft.world.entity.item): the members the mods call; not the real library.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/** A stack lying in the world, with the ticks before it can be picked up and whom it is meant for. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(item);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        super.tick();
        // Always counts down here; the game leaves a delay of 32767 in place and also ages, merges
        // and despawns items.
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }

    /**
     * A player touching the item on the server picks it up (the loader's pickup event may stop or force it): once its
     * delay is over and unless it is meant for another player, what fits into his inventory; it goes when all went.
     */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || item.isEmpty()) return;
        TriState canPickup = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (canPickup == TriState.FALSE || isRemoved()
                || canPickup == TriState.DEFAULT && (hasPickUpDelay() || target != null && !target.equals(player.getUUID()))) return;
        int count = item.getCount();
        player.getInventory().add(item);
        if (item.getCount() < count && player instanceof ServerPlayer server) server.take(this, count - item.getCount());
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The owner, age and health are not saved here, unlike the game's item.
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // An empty item read here stays until its next tick; the game discards it at once.
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
