// Stand-in for the host (com.geckolib.constant.dataticket): the members the mods call; not the real library.
package com.geckolib.constant.dataticket;

public class DataTicket<A> {
}
