package mmae.image;

/**
 * JPEG decoder for Huffman data streams.
 */
class HuffmanDecoder {
    Node root;

    /**
     * Constructor for a Huffman decoder.
     */
    HuffmanDecoder() {
        // The root is always an inner node, so every code has a length of at least 1.
        root = new Node();
    }
    
    /**
     * Value of the last decoded code.
     */
    public static int lastValue = 0;

    /**
     * Add a code to the Huffman tree.
     * 
     * @param length
     *            Length of the code
     * @param code
     *            Value stored in the new leaf
     * @return True, if code was sucessfully added
     */
    public boolean addCode(int length, int code) {
        return addCodeAt(root, length, code);
    }

    /**
     * Method that walks through the tree and adds a (sub-)code at its point.
     * 
     * @param node
     *            Node to start at
     * @param length
     *            Length of the subcode
     * @param code
     *            Value stored in the new leaf
     * @return True if subcode was added
     */
    public boolean addCodeAt(Node node, int length, int code) {
        // end of code
        if (length == 1) {
            if (node.zero == null) {
                node.zero = new Node(code);
                return true;
            } else if (node.one == null) {
                node.one = new Node(code);
                return true;
            } else {
                return false;
            }
        } else {
            if (node.zero == null) {
                node.zero = new Node();
                return addCodeAt(node.zero, length - 1, code);
            }
            // a leaf can't hold a subcode, so only descend into inner nodes
            if (!node.zero.leaf && addCodeAt(node.zero, length - 1, code)) {
                return true;
            }
            if (node.one == null) {
                node.one = new Node();
                return addCodeAt(node.one, length - 1, code);
            } else if (node.one.leaf) {
                // can't create a subcode in an existing node
                return false;
            } else {
                return addCodeAt(node.one, length - 1, code);
            }
        }
    }

    /**
     * Reads a value from the buffer.
     * 
     * @param buf
     *            Input buffer to read from
     * @return True if a value was decoded; the value is stored in
     *         <code>lastValue</code>
     */
    public boolean decodeValue(InputBuffer buf) {
        // position within the tree
        Node tree = root;

        // data must hold unsigned byte values 0..255, or the 0xFF comparisons below never match.
        int pos = buf.pos;
        int startPos = buf.pos;
        int bitPos = buf.bitPos;
        int b = buf.data[pos++];
        // handle stuffed bytes
        if (b == 0xFF) {
            // 0xFF followed by 0x00 is a stuffed data byte. 0xFF followed by anything else is a
            // marker, and decoding stops before it.
            while (buf.data[pos] == 0xFF)
                pos++;
            if (buf.data[pos] != 0) {
                // marker -- get out
                return false;
            } else {
                // swallow the 0
                pos++;
            }
        }

        // Shift so that the next unread bit sits at 0x80.
        b <<= bitPos;
        while (true) {
           boolean invalidCode = false;

            // advance the tree

            if ((b & 0x80) != 0) {
                tree = tree.one;
            } else {
                tree = tree.zero;
            }
            bitPos++;

            if (tree == null) {
                // got an invalid tree, set it back to root
                tree = root;
                // A bit path with no node restarts at the root with the next byte.
                bitPos = 8;
                invalidCode = true;
            }

            if (!invalidCode) {
                if (tree.leaf) {
                    // we finally got a value
                    buf.bitPos = bitPos;
                    // If a code ends exactly on a byte boundary, move to the next byte now.
                    if (bitPos == 8) {
                        // reset the bitPos
                        buf.pos = pos;
                        buf.bitPos = 0;
                    }
                    // remaining counts whole bytes that have been consumed.
                    buf.remaining -= (buf.pos - startPos);
                    lastValue = tree.value;
                    return true;
                }
            }

            // have we reached end of byte?
            if (bitPos == 8) {
                bitPos = 0;
                buf.pos = pos;
                b = buf.data[pos++];

                // handle stuffed bytes
                if (b == 0xFF) {
                    while (buf.data[pos] == 0xFF) {
                        pos++;
                    }
                    if (buf.data[pos] != 0) {
                        // marker -- get out
                        buf.remaining -= (buf.pos - startPos);
                        // On a marker, buf.pos is left at the 0xFF byte.
                        return false;
                    } else {
                        // swallow the 0
                        pos++;
                    }
                }
            } else {
                // count bitPos
                b <<= 1;
            }
        }
    }

}
