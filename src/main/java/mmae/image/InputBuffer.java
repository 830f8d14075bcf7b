package mmae.image;

/**
 * A simple buffer wrapper that keeps position information.
 */
class InputBuffer {
    int[] data;
    int pos;
    /**
     * Counts the bits 0..7 already consumed from data[pos].
     */
    int bitPos;
    int remaining;
}
