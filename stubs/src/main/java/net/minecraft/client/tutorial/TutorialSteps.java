// Stand-in for the host (net.minecraft.client.tutorial): the members the mods call; not the real library.
package net.minecraft.client.tutorial;

public class TutorialSteps {
}
