// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** How far the game is between two ticks, for smooth movement. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    /** The client's tracker: the partial tick is set as ticks advance. */
    class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;

        public void advance(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        /**
         * runsNormally is ignored here; Minecraft's timer gives a held value while ticks are
         * frozen.
         */
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }

        @Override
        public float getGameTimeDeltaTicks() { return deltaTicks; }
    }
}
