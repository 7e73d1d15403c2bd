// Stand-in for the host (software.bernie.geckolib.model): the members the mods call; not the real library.
package software.bernie.geckolib.model;

public class GeoModel<A> {
}
