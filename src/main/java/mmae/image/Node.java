package mmae.image;

/**
 * A node in a binary Huffman tree.
 */
class Node {
    Node zero = null;   // 0
    Node one = null;    // 1
    /**
     * value is meaningful only when leaf is true.
     */
    boolean leaf;
    int value;

    Node() {
        this.leaf = false;
    }

    Node(int val) {
        this.leaf = true;
        this.value = val;
    }
}
