package net.mcreator.bleachcraft.client.npc;

import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client-side predicates on what the player is aiming at, shared by the input handlers.
 */
public final class NpcTalkInput {
    private NpcTalkInput() {
    }

    /** Whether the current aim is something a right click acts on. */
    public static boolean takesRightClick(final Minecraft minecraft) {
        // Short-circuits, so the first matching predicate decides.
        return talks(minecraft) || konsos(minecraft) || inspects(minecraft) || rests(minecraft);
    }

    /** A reishi bonfire block is aimed. */
    public static boolean rests(final Minecraft minecraft) {
        // The type check is needed because a miss is also a BlockHitResult, with type MISS.
        return minecraft.player != null
            && minecraft.level != null
            && minecraft.hitResult instanceof BlockHitResult blockHit
            && blockHit.getType() == HitResult.Type.BLOCK
            && minecraft.level.getBlockState(blockHit.getBlockPos()).getBlock() instanceof net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
    }

    /** A living {@link Interaction} hitbox is aimed. */
    public static boolean inspects(final Minecraft minecraft) {
        return minecraft.player != null && aimed(minecraft) instanceof Interaction box && box.isAlive();
    }

    /** The aimed entity is talkable (a Maiden or a peaceful Human NPC). */
    public static boolean talks(final Minecraft minecraft) {
        if (minecraft.player == null) return false;
        final Entity aimed = aimed(minecraft);
        return aimed != null && talkable(aimed);
    }

    /** A living {@link HumanNpcEntity} whose archetype is a plus is aimed. */
    public static boolean konsos(final Minecraft minecraft) {
        if (minecraft.player == null) return false;
        return aimed(minecraft) instanceof HumanNpcEntity npc
            && npc.isAlive() && npc.archetype() != null && npc.archetype().plus();
    }

    private static Entity aimed(final Minecraft minecraft) {
        final HitResult target = minecraft.hitResult;
        // Returns null for a miss, a block hit or a null hit result.
        return target instanceof EntityHitResult hit && target.getType() == HitResult.Type.ENTITY
            ? hit.getEntity() : null;
    }

    public static boolean talkable(final Entity entity) {
        // A Maiden needs only to be alive; the Human NPC conditions below do not apply.
        if (entity instanceof MaidenEntity maiden) return maiden.isAlive();
        // Human NPCs talk only when alive, not a plus, not drawn, not fighting and not hostile.
        return entity instanceof HumanNpcEntity npc
            && npc.isAlive()
            && (npc.archetype() == null || !npc.archetype().plus())
            && !npc.drawn()
            && !npc.fighting()
            && !npc.enemy()
            // This NPC is never talkable.
            && !"oasis_fraccion".equals(npc.npcId());
    }

    /** Whether the player's Battle Mode toggle is on. */
    public static boolean battleMode(final Minecraft minecraft) {
        if (minecraft.player == null) return false;
        final var playerVariables = net.mcreator.bleachcraft.BleachcraftModVariables.get(minecraft.player);
        // A player with no variables counts as Battle Mode off.
        return playerVariables != null && playerVariables.BattleMode;
    }
}
