/*
 * Holds one block's kind, width, height, raw bytes and palette.
 */
package unnamed;

public final class DataBlock {
    byte kind;
    short width;
    short height;
    byte[] data;
    byte[] palette;
}
