// Stand-in for the host (com.mojang.serialization.codecs): the members the mods call; not the real library.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
