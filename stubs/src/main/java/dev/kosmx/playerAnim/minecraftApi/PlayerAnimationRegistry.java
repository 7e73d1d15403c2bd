// Stand-in for the host (dev.kosmx.playerAnim.minecraftApi): the members the mods call; not the real library.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationRegistry {
}
