package mmae.image;

/**
 * Dimensions of an image.
 */
class Dimensions {
    int width;
    int height;
    int depth;
}
