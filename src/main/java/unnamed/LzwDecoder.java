/*
 * Expands a stream of 12-bit LZW codes from an input stream into bytes written to an output
 * stream. decode drives the loop, readCode pulls codes from a bit buffer, and expandCode walks the
 * prefix and suffix tables into decodeStack, which holds each string reversed. Codes below 256 are
 * literal bytes, new entries start at 256, and 4095 ends decoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzwDecoder {
    private InputStream input = null;
    private OutputStream output = null;

    private int bitCount = 0;
    private int bitBuffer = 0;
    private short[] decodeStack = new short[5021];
    private short[] prefixTable = new short[5021];
    private short[] suffixTable = new short[5021];

    public LzwDecoder(InputStream in, OutputStream out) {
        this.input = in;
        this.output = out;
    }

    public final void decode() throws IOException {
        int top = 0, nextCode = (1 << 8);
        short firstChar = this.readCode();
        short previousCode = firstChar;
        this.writeByte(previousCode);

        short currentCode;
        // For the codes 65, 66, 256, 258, the output is A, then B, then AB for 256; 258 is not yet
        // defined, so it takes the branch below and gives ABA.
        while ((currentCode = this.readCode()) != ((1 << 12) - 1)) {
            if (currentCode >= nextCode) {
                this.decodeStack[0] = firstChar;
                top = this.expandCode(1, previousCode);
            } else {
                top = this.expandCode(0, currentCode);
            }

            firstChar = this.decodeStack[top];

            while (top >= 0) {
                this.writeByte(this.decodeStack[top--]);
            }

            // The table stops growing at 4094, and after that the existing codes still decode.
            if (nextCode <= (1 << 12) - 2) {
                this.prefixTable[nextCode] = previousCode;
                this.suffixTable[nextCode] = firstChar;
                nextCode++;
            }

            previousCode = currentCode;
        }
    }

    private int expandCode(int top, short currentCode) {
        int steps = 0;
        // The step cap bounds the walk to the table size, so a chain that links back on itself
        // cannot loop forever.
        while (currentCode > 0xFF) {
            this.decodeStack[top++] = this.suffixTable[currentCode];
            currentCode = this.prefixTable[currentCode];
            if (steps++ >= (1 << 12) - 2) {
                break;
            }
        }
        this.decodeStack[top] = currentCode;
        return top;
    }

    private short readCode() throws IOException {
        int nextByte = -1;
        // Each new byte enters just below the bits still held, which stay left-aligned, so the
        // bytes 0x12 0x34 0x56 give the code 0x123 and then 0x456.
        while (this.bitCount <= 24) {
            nextByte = this.input.read();
            // At the end of the input only this byte's bits are ones, so a pending code stays
            // whole and the codes after it read 4095, the end code.
            this.bitBuffer |= (nextByte & 255) << (24 - this.bitCount);
            this.bitCount += 8;
        }
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    private void writeByte(int b) throws IOException {
        this.output.write(b);
    }
}
