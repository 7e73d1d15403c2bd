// Stand-in for the host (net.diebuddies.config): the members the mods call; not the real library.
package net.diebuddies.config;

public class ConfigClient {
}
