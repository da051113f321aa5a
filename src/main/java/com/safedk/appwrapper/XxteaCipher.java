package com.safedk.appwrapper;

public class XxteaCipher {
	
	private int[] key = new int[4];
	
	private static final int DELTA = 0x9e3779b9;
	
	private static final int XXTEA_ROUNDS = 32;

	/**
	 * Only the first 16 bytes are used, packed little-endian into four words, unlike the
	 * big-endian data words.
	 */
	public XxteaCipher(byte[] key) {
		if (key == null) {
			throw new RuntimeException("Invalid key: Key was null");
		} else if (key.length < 16) {
			throw new RuntimeException("Invalid key: Length was less than 16 bytes");
		}
		int p = 0;
		for (int i = 0, j = 0; i < 4; ++i, ++j) {
			this.key[j] = (key[p++] & 0xFF)
				| ((key[p++] & 0xFF) << 8)
				| ((key[p++] & 0xFF) << 16)
				| ((key[p++] & 0xFF) << 24);
		}
	}
	
	/**
	 * Encrypts the data in pairs of 32-bit words. The first word of the
	 * result holds the plain length and is not encrypted.
	 */
	public final byte[] encrypt(byte[] data) {
		boolean endPad = data.length % 8 == 0;
		// Data is padded to whole 8-byte blocks: 10 bytes and 16 bytes both give n = 4 data words,
		// so the output is 20 bytes either way.
		int n = (data.length / 8 + (endPad ? 0 : 1)) << 1;
		int[] v = new int[n + 1];
		v[0] = data.length;
		bytesToWords(data, v, 1);
		assert v.length % 2 == 1;
		for (int i = 1; i < n; i += 2) {
			int y = v[i + 0];
			int z = v[i + 1];
			int sum = 0;
			// sum grows by DELTA each round with int wraparound; decryptWords starts from the same
			// final value.
			for (int q = XXTEA_ROUNDS; q-- > 0;) {
				sum += DELTA;
				y += ((z << 4) + key[0] ^ z) + (z >>> 5 ^ sum) + key[1];
				z += ((y << 4) + key[2] ^ y) + (y >>> 5 ^ sum) + key[3];
			}
			v[i + 0] = y;
			v[i + 1] = z;
		}
		return wordsToBytes(v, 0, v.length << 2);
	}
	
	public final byte[] decrypt(byte[] data) {
		assert data.length % 4 == 0;
		assert data.length / 4 % 2 == 1;
		int[] v = new int[data.length / 4];
		bytesToWords(data, v, 0);
		decryptWords(v);
		// Returns exactly the plain length stored in the first word, dropping the padding.
		return wordsToBytes(v, 1, v[0]);
	}
	
	/**
	 * @param v Array of 32-bit words.  The first word is omitted from the decode.
	 */
	final void decryptWords(int[] v) {
		assert v.length % 2 == 1;
		for (int i = 1; i < v.length; i += 2) {
			int y = v[i + 0];
			int z = v[i + 1];
			// The rounds are undone in reverse: sum starts at DELTA * 32 with the same wraparound,
			// and z is restored before y.
			for (
				int sum = DELTA * XXTEA_ROUNDS,
					q = XXTEA_ROUNDS;
				q-- > 0;
				sum -= DELTA)
			{
				z -= ((y << 4) + key[2] ^ y) + (y >>> 5 ^ sum) + key[3];
				y -= ((z << 4) + key[0] ^ z) + (z >>> 5 ^ sum) + key[1];
			}
			v[i + 0] = y;
			v[i + 1] = z;
		}
	}
	
	/**
	 * Packs the bytes big-endian into words.
	 * @param p Index of the first word to fill.
	 */
	static void bytesToWords(byte[] b, int[] v, int p) {
		assert b.length / 4 + p <= v.length;
		if (p < v.length) {
			v[p] = 0;
		}
		// Trailing bytes fill the high bits of the last word; its remaining bits stay zero.
		int i = 24;
		for (int j = 0; j < b.length; ++j) {
			v[p] |= (b[j] & 0xFF) << i;
			if (i == 0) {
				++p;
				if (p < v.length) {
					v[p] = 0;
				}
				i = 24;
			} else {
				i -= 8;
			}
		}
	}
	
	
	/**
	 * Unpacks words big-endian into bytes.
	 * @param p Index of the first word to read.
	 * @param n Number of bytes to produce.
	 */
	static byte[] wordsToBytes(int[] v, int p, int n) {
		assert n <= (v.length - p) << 2;
		byte[] b = new byte[n];
		int j = 0;
		for (int i = 0; i < n; ++i) {
			b[i] = (byte) (v[p] >> (24 - j * 8));
			++j;
			if (j == 4) {
				++p;
				j = 0;
			}
		}
		return b;
	}
}
