// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** First person, third person from behind, or third person from the front. */
public enum CameraType {
    FIRST_PERSON(true, false),
    THIRD_PERSON_BACK(false, false),
    THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean isFirstPerson() { return firstPerson; }
    public boolean isMirrored() { return mirrored; }
    public CameraType cycle() { return values()[(ordinal() + 1) % values().length]; }
}
