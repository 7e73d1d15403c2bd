// Stand-in for the host (dev.kosmx.playerAnim.api.layered): the members the mods call; not the real library.
package dev.kosmx.playerAnim.api.layered;

public class IAnimation {
}
