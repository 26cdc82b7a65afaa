/*
 * Decompresses a whole gzip byte array into a new array with a self-contained deflate decoder.
 * inflate checks the header, skips the optional fields and sizes the output from the trailer. It
 * then loops over deflate blocks, passing fixed and dynamic blocks to routines that build Huffman
 * trees with buildHuffmanTable and decode them through decodeBlock. All decoding state lives in
 * static fields shared by these methods, so inflate is synchronized and its finally block clears
 * the buffers and positions for the next call. readBits and decodeSymbol both read bits
 * least-significant first and share bitBuffer and bitCount.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
	private static byte[] input;
	private static int inputPos;
	private static int bitBuffer;
	private static int bitCount;
	private static byte[] output;
	private static int outPos;
	private static byte[] lengthExtraBits;
	private static short[] lengthBase;
	private static byte[] distExtraBits;
	private static short[] distBase;
	private static byte[] codeLengthOrder;

	public static synchronized byte[] inflate(byte[] input) throws IOException {
		try {
			GzipInflater.input = input;

			// The first two bytes, read low byte first, must be the gzip magic, and the method
			// byte must be 8 for deflate.
			if (readBits(16) != 35615 || readBits(8) != 8) {
				throw new IOException("Invalid GZIP format");
			}

			int flags = readBits(8);
			// Skips the four-byte modification time, then the extra-flags byte and the OS byte.
			inputPos = inputPos + 6;

			// Optional header parts are selected by flag bit: 4 is a length-prefixed extra field,
			// 8 and 16 are zero-terminated name and comment, and 2 is a two-byte header CRC.
			if ((flags & 4) != 0) {
				inputPos = inputPos + readBits(16);
			}

			if ((flags & 8) != 0) {
				while (GzipInflater.input[inputPos++] != 0) {
					;
				}
			}

			if ((flags & 16) != 0) {
				while (GzipInflater.input[inputPos++] != 0) {
					;
				}
			}

			if ((flags & 2) != 0) {
				inputPos = inputPos + 2;
			}

			// the uncompressed size is stored in the last four bytes
			int startPos = inputPos;
			inputPos = GzipInflater.input.length - 4;

			// Two 16-bit reads form the little-endian 32-bit size. A size with the top bit set
			// reads as negative and is rejected below.
			int size = readBits(16) | readBits(16) << 16;

			// a deflate stream expands its input by at most 1032 times
			if (size < 0 || size > (long) GzipInflater.input.length * 1032) {
				throw new IOException("Invalid GZIP size");
			}

			output = new byte[size];
			inputPos = startPos;
			// These are deflate's length and distance tables, rebuilt on each call. Length symbol
			// 257 + k has base lengthBase[k] plus lengthExtraBits[k] extra bits.
			lengthExtraBits = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
			lengthBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };
			distExtraBits = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
			distBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
			codeLengthOrder = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

			int lastBlock;
			do {
				lastBlock = readBits(1);
				int blockType = readBits(2);

				if (blockType == 0) {
					// A stored block starts on a byte boundary, so the leftover bits of the
					// current byte are dropped. The second 16-bit value, the length's complement,
					// is read and not used.
					bitCount = 0;
					int len = readBits(16);
					readBits(16);
					System.arraycopy(GzipInflater.input, inputPos, output, outPos, len);
					inputPos += len;
					outPos += len;
				} else if (blockType == 1) {
					inflateFixedBlock();
				} else {
					if (blockType != 2) {
						throw new IOException("Invalid GZIP block");
					}

					inflateDynamicBlock();
				}
			} while (lastBlock == 0);

			return output;
		} catch (RuntimeException e) {
			throw new IOException("Invalid GZIP data");
		} finally {
			output = GzipInflater.input = null;
			lengthExtraBits = distExtraBits = null;
			codeLengthOrder = null;
			distBase = lengthBase = null;
			outPos = inputPos = bitCount = bitBuffer = 0;
		}
	}

	private static void inflateFixedBlock() {
		// These are the fixed deflate code lengths: literals 0-143 take 8 bits, 144-255 take 9,
		// 256-279 take 7 and 280-287 take 8. All 32 distance codes take 5 bits.
		byte[] lengths = new byte[288];
		int i;

		for (i = 0; i < 144; ++i) {
			lengths[i] = 8;
		}

		for (i = 144; i < 256; ++i) {
			lengths[i] = 9;
		}

		for (i = 256; i < 280; ++i) {
			lengths[i] = 7;
		}

		for (i = 280; i < 288; ++i) {
			lengths[i] = 8;
		}

		int[] litTable = buildHuffmanTable(lengths, 287);
		lengths = new byte[32];

		for (i = 0; i < lengths.length; ++i) {
			lengths[i] = 5;
		}

		int[] distTable = buildHuffmanTable(lengths, 31);
		decodeBlock(litTable, distTable);
	}

	private static void inflateDynamicBlock() {
		// The header gives 257-288 literal/length codes, 1-32 distance codes and 4-19 code-length
		// codes. The code-length codes arrive in codeLengthOrder's order, 3 bits each, and any not
		// sent stay 0.
		int numLit = 257 + readBits(5);
		int numDist = 1 + readBits(5);
		int numCodeLen = 4 + readBits(4);
		byte[] codeLengthInput = new byte[19];

		for (int i = 0; i < numCodeLen; ++i) {
			codeLengthInput[codeLengthOrder[i]] = (byte) readBits(3);
		}

		int[] clTable = buildHuffmanTable(codeLengthInput, 18);
		// The literal and distance lengths are one sequence, so a repeat may run across the two.
		byte[] combined = readCodeLengths(clTable, numLit + numDist);
		byte[] lengths = new byte[numLit];
		System.arraycopy(combined, 0, lengths, 0, numLit);
		int[] litTable = buildHuffmanTable(lengths, numLit - 1);
		lengths = new byte[numDist];
		System.arraycopy(combined, numLit, lengths, 0, numDist);

		int[] distTable = buildHuffmanTable(lengths, numDist - 1);
		decodeBlock(litTable, distTable);
	}

	/**
	 * Symbols below 256 are literal bytes, 256 ends the block, and higher symbols start a
	 * back-reference. For symbol 266, idx is 9, which gives base 13 plus one extra bit, so the
	 * length is 13 or 14. The copy runs byte by byte so it can overlap its own output: distance 1
	 * with length 4 writes the last byte four more times.
	 */
	private static void decodeBlock(int[] litTable, int[] distTable) {
		int sym;

		while ((sym = decodeSymbol(litTable)) != 256) {
			if (sym > 256) {
				int idx = sym - 257;

				int len = lengthBase[idx];
				int extra;

				if ((extra = lengthExtraBits[idx]) > 0) {
					len += readBits(extra);
				}

				sym = decodeSymbol(distTable);
				int dist = distBase[sym];

				if ((extra = distExtraBits[sym]) > 0) {
					dist += readBits(extra);
				}

				int startPos = outPos - dist;

				for (int i = 0; i < len; ++i) {
					output[outPos++] = output[startPos + i];
				}
			} else {
				output[outPos++] = (byte) sym;
			}
		}
	}

	/**
	 * bitCount is the number of bits already used from the byte in bitBuffer, and 0 means a fresh
	 * byte must be loaded. With bitCount 5 and 6 bits wanted, the top 3 bits of the current byte
	 * become the low bits and the next byte is shifted up by 3. bitCount then becomes 3 and the
	 * result is masked to 6 bits.
	 */
	private static int readBits(int numBits) {
		int val;

		if (bitCount == 0) {
			bitBuffer = input[inputPos++] & 255;
			val = bitBuffer;
		} else {
			val = bitBuffer >> bitCount;
		}

		for (int shift = 8 - bitCount; shift < numBits; shift += 8) {
			bitBuffer = input[inputPos++] & 255;
			val |= bitBuffer << shift;
		}

		bitCount = bitCount + numBits & 7;

		return val & (1 << numBits) - 1;
	}

	/**
	 * Walks the tree from the root entry one input bit at a time, sharing the bit position with
	 * readBits. It stops at a negative leaf entry, whose low 16 bits are the symbol.
	 */
	private static int decodeSymbol(int[] table) {
		int node = table[0];

		while (node >= 0) {
			if (bitCount == 0) {
				bitBuffer = input[inputPos++] & 255;
			}

			if ((bitBuffer & 1 << bitCount) == 0) {
				node = table[node >> 16];
			} else {
				node = table[node & 65535];
			}

			bitCount = bitCount + 1 & 7;
		}

		return node & 65535;
	}

	// Tree nodes hold the "0" child in the high 16 bits and the "1" child in the low 16 bits; leaves have the sign bit set.
	private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
		int i;
		int[] blCount = new int[17];

		for (i = 0; i < codeLengths.length; ++i) {
			++blCount[codeLengths[i]];
		}

		// Codes are canonical: the codes of each length follow those of all shorter lengths. For
		// lengths {2, 1, 3, 3}, symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and
		// 111.
		int[] nextCode = new int[17];
		int code = 0;

		// Symbols with length zero have no code, so they must not shift the starting codes.
		blCount[0] = 0;
		int bits;
		for (bits = 1; bits <= 16; ++bits) {
			nextCode[bits] = code = code + blCount[bits - 1] << 1;
		}

		// Index 0 is the root, and nextIdx hands out new internal nodes. Each code is walked from
		// its most significant bit, which is the order its bits arrive in the input.
		int[] table = new int[16 + (maxSymbol << 1)];
		int nextIdx = 1;

		for (i = 0; i <= maxSymbol; ++i) {
			if ((bits = codeLengths[i]) != 0) {
				code = nextCode[bits]++;
				int pos = 0;

				for (int bit = bits - 1; bit >= 0; --bit) {
					int val;

					if ((code & 1 << bit) == 0) {
						if ((val = table[pos] >> 16) == 0) {
							table[pos] |= nextIdx << 16;
							pos = nextIdx++;
						} else {
							pos = val;
						}
					} else if ((val = table[pos] & 65535) == 0) {
						table[pos] |= nextIdx;
						pos = nextIdx++;
					} else {
						pos = val;
					}
				}

				table[pos] = i | 1 << 31;
			}
		}

		return table;
	}

	/**
	 * Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and
	 * 18 writes 11-138 zeros. With a previous length of 8, symbol 16 with extra bits 1 writes four
	 * 8s.
	 */
	private static byte[] readCodeLengths(int[] codeLenTable, int count) {
		byte[] lengths = new byte[count];
		int idx = 0;
		int prev = 0;

		while (idx < count) {
			int symbol = decodeSymbol(codeLenTable);

			if (symbol >= 16) {
				int repeat = 0;
				int value;

				if (symbol == 16) {
					repeat = 3 + readBits(2);
					value = prev;
				} else if (symbol == 17) {
					repeat = 3 + readBits(3);
					value = 0;
				} else {
					repeat = 11 + readBits(7);
					value = 0;
				}

				while ((repeat--) > 0) {
					lengths[idx++] = (byte) value;
				}

				// After a repeat, prev becomes the repeated value, so a following 16 repeats that
				// value.
				symbol = value;
			} else if (symbol != 0) {
				lengths[idx++] = (byte) symbol;
			} else {
				// Zero is already the array's default, so only the index advances.
				++idx;
			}

			prev = symbol;
		}

		return lengths;
	}
}
