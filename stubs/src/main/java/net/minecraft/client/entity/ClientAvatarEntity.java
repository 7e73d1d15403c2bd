// Stand-in for the host (net.minecraft.client.entity): the members the mods call; not the real library.
package net.minecraft.client.entity;

public class ClientAvatarEntity {
}
