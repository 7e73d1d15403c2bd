// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier.exceptions;

/** The kind of a command error. */
public interface CommandExceptionType {
}
