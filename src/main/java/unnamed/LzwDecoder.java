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
        int freeCode = 0, nextCode = (1 << 8);
        short firstChar = (short) this.readCode();
        short lastChar = firstChar;
        this.writeByte(lastChar);

        short currentCode;
        while ((currentCode = (short) this.readCode()) != ((1 << 12) - 1)) {
            if (currentCode >= nextCode) {
                this.decodeStack[0] = (short) firstChar;
                freeCode = this.expandCode(1, lastChar);
            } else {
                freeCode = this.expandCode(0, currentCode);
            }

            firstChar = (short) this.decodeStack[freeCode];

            while (freeCode >= 0) {
                this.writeByte(this.decodeStack[freeCode--]);
            }

            if (nextCode <= (1 << 12) - 2) {
                this.prefixTable[nextCode] = (short) lastChar;
                this.suffixTable[nextCode] = (short) firstChar;
                nextCode++;
            }

            lastChar = currentCode;
        }
    }

    private int expandCode(int i, short currentCode) {
        int iCode = 0;
        while (currentCode > 0xFF) {
            this.decodeStack[i++] = (short) this.suffixTable[currentCode];
            currentCode = (short) this.prefixTable[currentCode];
            if (iCode++ >= (1 << 12) - 2) {
                break;
            }
        }
        this.decodeStack[i] = (short) currentCode;
        return i;
    }

    private short readCode() throws IOException {
        int temp = -1;
        while (this.bitCount <= 24) {
            temp = this.input.read();
            // At the end of the input only this byte's bits are ones, so a pending code stays
            // whole and the codes after it read 4095, the end code.
            this.bitBuffer |= (temp & 255) << (24 - this.bitCount);
            this.bitCount += 8;
        }
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    private void writeByte(int i) throws IOException {
        this.output.write(i);
    }
}
