package net.mcreator.bleachcraft.world.instance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Items lying at a player's feet in the shared inner world (instanced by default): he touches both as he stands there. */
class InstanceTouchTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void aPlayerPicksUpHisOwnInstancesItemButNotAnotherInstancesItem() {
		String name = "Wanderer";
		ServerPlayer wanderer = host.player(name) != null ? host.player(name) : host.join(name, "Shinigami");
		ServerLevel inner = host.server().getLevel(BleachDimensions.INNER_WORLD);
		host.onServer(() -> wanderer.teleportTo(inner, 0.5, -60.0, 0.5, Set.of(), 0.0F, 0.0F, false));
		host.awaitTicks(() -> Instances.instanceOf(host.player(name)) != null, name + " is not in an instance");
		// Each item comes into the world during an operation of its instance, which tags it.
		ItemEntity theirs = host.onServer(() -> drop(inner, UUID.randomUUID(), new ItemStack(Items.DIAMOND, 3)));
		ItemEntity his = host.onServer(() -> drop(inner, host.player(name).getUUID(), new ItemStack(Items.EMERALD, 2)));

		host.awaitTicks(his::isRemoved, name + " did not pick up his own instance's item");
		assertTrue(host.onServer(() -> host.player(name).getInventory().contains(stack -> stack.is(Items.EMERALD))));
		assertFalse(host.onServer(() -> theirs.isRemoved() || host.player(name).getInventory().contains(stack -> stack.is(Items.DIAMOND))),
				name + " picked up another instance's item");
		host.onServer(theirs::discard);
	}

	private static ItemEntity drop(ServerLevel level, UUID instance, ItemStack stack) {
		ItemEntity item = new ItemEntity(level, 0.5, -60.0, 0.5, stack);
		UUID previous = Instances.enter(instance);
		try {
			level.addFreshEntity(item);
		} finally {
			Instances.exit(previous);
		}
		return item;
	}
}
