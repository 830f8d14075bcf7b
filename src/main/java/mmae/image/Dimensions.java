package mmae.image;

/**
 * Sampling factors and quantization table of one image component.
 */
class Dimensions {
    /**
     * These fields are set directly by package code; nothing here checks their values.
     */
    int vSampling;
    int hSampling;
    int quantTable;
}
