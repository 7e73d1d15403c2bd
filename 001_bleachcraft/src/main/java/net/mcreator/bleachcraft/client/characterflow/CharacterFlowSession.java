/*
 * Tracks the current server session nonce, the highest accepted revision and the next outgoing
 * sequence number. A new nonce resets all three, a repeated nonce needs a strictly higher
 * revision, and takeSequence returns -1 unless its nonce is current. A nonce of 0 means no
 * session.
 */
package net.mcreator.bleachcraft.client.characterflow;

/** Server session isolation and monotonic request ordering. */
final class CharacterFlowSession {
    private long nonce;
    private int nextSequence = 1;
    private int acceptedRevision = -1;

    boolean accepts(long candidateNonce, int candidateRevision) {
        if (candidateNonce == 0L || candidateRevision < 0) {
            return false;
        }
        if (nonce != candidateNonce) {
            nonce = candidateNonce;
            nextSequence = 1;
            acceptedRevision = candidateRevision;
            return true;
        }
        // After revision 5, revisions 5 and 4 are rejected and 6 is accepted.
        if (candidateRevision <= acceptedRevision) {
            return false;
        }
        acceptedRevision = candidateRevision;
        return true;
    }

    int takeSequence(long candidateNonce) {
        if (candidateNonce == 0L || candidateNonce != nonce) {
            return -1;
        }
        return nextSequence++;
    }

    long nonce() {
        return nonce;
    }

    void clear() {
        nonce = 0L;
        nextSequence = 1;
        acceptedRevision = -1;
    }
}
