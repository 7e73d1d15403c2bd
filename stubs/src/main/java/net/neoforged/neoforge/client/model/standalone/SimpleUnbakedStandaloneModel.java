// Stand-in for the host (net.neoforged.neoforge.client.model.standalone): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model.standalone;

public class SimpleUnbakedStandaloneModel {
}
