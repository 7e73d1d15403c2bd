// Stand-in for the host (com.geckolib.constant): the members the mods call; not the real library.
package com.geckolib.constant;

public class DataTickets {
}
