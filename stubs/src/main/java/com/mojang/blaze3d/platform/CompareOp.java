// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

/** A depth comparison. */
public enum CompareOp {
    ALWAYS_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN_OR_EQUAL, GREATER_THAN, NEVER_PASS
}
