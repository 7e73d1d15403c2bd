/*
 * Pairs a server player with a double named fraction in one immutable record.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.minecraft.server.level.ServerPlayer;

record Contact(ServerPlayer player, double fraction) {
}
