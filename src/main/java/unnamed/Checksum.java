package unnamed;

import java.util.zip.CRC32;

// The CRC that closes each PNG chunk.

public final class Checksum {
	public static int compute(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return (int) crc.getValue();
	}
}
