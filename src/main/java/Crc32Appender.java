/**
 * Computes the standard reflected CRC-32 over a fixed 22-byte block and returns a 26-byte copy
 * with the checksum appended big-endian. The 256-entry lookup table is static and is built by the
 * first constructor call that finds it null.
 */
final class Crc32Appender
{
	private byte[] checksumBytes;
	private static long crcTable[] = null;

	Crc32Appender() {
		checksumBytes = new byte[4];
		if (crcTable == null) {
			buildCrcTable();
		}
	}

	// Copies the first 22 bytes and appends their big-endian CRC-32; the length argument is not used.
	 public final byte[] withChecksum(byte[] data, int length) {
		byte[] withChecksum = new byte[26];
		System.arraycopy(data, 0, withChecksum, 0, 22);

		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < 22; i++) {
			// Masking with 0xFF keeps only the low byte, even when a negative data byte
			// sign-extends.
			crc = (crcTable[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >> 8));
		}
		// Inverting both at the start and the end makes all-zero input give a nonzero CRC.
		crc ^= 0xFFFFFFFFL;
		checksumBytes[0] = (byte) ((crc >>> 24) & 0xFF);
		checksumBytes[1] = (byte) ((crc >>> 16) & 0xFF);
		checksumBytes[2] = (byte) ((crc >>> 8) & 0xFF);
		checksumBytes[3] = (byte) (crc & 0xFF);
		System.arraycopy(checksumBytes, 0, withChecksum, 22, checksumBytes.length);
		return withChecksum;
	}

	private static void buildCrcTable() {
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long c = i;
			for (int j = 0; j < 8; j++) {
				// Eight shifts, each XORing the reversed polynomial when the low bit is 1, turn
				// entry 1 into 0x77073096.
				if ((c & 1) != 0)
					c = 0xEDB88320L ^ (c >> 1);
				else
					c >>= 1;
			}
			crcTable[i] = c;
		}
	}
}
