// Stand-in for the host (com.mojang.serialization): the members the mods call; not the real library.
package com.mojang.serialization;

public class JsonOps {
}
