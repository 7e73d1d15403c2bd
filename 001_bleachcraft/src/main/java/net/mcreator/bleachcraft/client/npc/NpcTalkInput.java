package net.mcreator.bleachcraft.client.npc;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class NpcTalkInput {
    private NpcTalkInput() {}

    /** The right-click is taken by the talk prompt OR the +plus action menu. */
    public static boolean takesRightClick(Minecraft client) {
        // Either prompt claims the click; a +plus human never passes talkable, so the two tests do
        // not overlap.
        return talks(client) || konsos(client);
    }

    /** True while the crosshair rests on a creature worth talking to. */
    public static boolean talks(Minecraft client) {
        if (client.player == null) return false;
        Entity aimed = aimed(client);
        return aimed != null && talkable(aimed);
    }

    /** True while the crosshair rests on a living +plus human. */
    public static boolean konsos(Minecraft client) {
        if (client.player == null) return false;
        // A null archetype counts as not +plus, so such a human never opens the action menu.
        return aimed(client) instanceof HumanNpcEntity human
                && human.isAlive() && human.archetype() != null && human.archetype().plus();
    }

    /** The entity at the crosshair, or null. */
    private static Entity aimed(Minecraft client) {
        HitResult hit = client.hitResult;
        // Both checks are needed: a hit result can be an entity hit while reporting a miss type.
        return hit instanceof EntityHitResult entityHit && hit.getType() == HitResult.Type.ENTITY
                ? entityHit.getEntity() : null;
    }

    /** A living maiden, or a living human that is neither +plus nor holding a drawn blade. */
    public static boolean talkable(Entity entity) {
        // Maidens skip the archetype and blade checks; being alive is enough.
        if (entity instanceof MaidenEntity maiden) return maiden.isAlive();
        return entity instanceof HumanNpcEntity human && human.isAlive()
                && (human.archetype() == null || !human.archetype().plus()) && !human.drawn();
    }

    /** True while the local player is in battle mode. */
    public static boolean battleMode(Minecraft client) {
        if (client.player == null) return false;
        BleachcraftModVariables.PlayerVariables ability = BleachcraftModVariables.get(client.player);
        return ability != null && ability.BattleMode;
    }
}
