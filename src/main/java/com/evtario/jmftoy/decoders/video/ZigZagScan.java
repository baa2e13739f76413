/*
 * Holds the two MPEG-2 coefficient scan tables as package-private static byte arrays. A decoder in
 * this package picks one according to alternate_scan and uses entry i as the raster position of
 * the i-th coefficient it decodes. Every entry is 0 to 63, so bytes are wide enough, and each
 * table lists all 64 positions exactly once.
 */
package com.evtario.jmftoy.decoders.video;

/**
 * The two coefficient scan orders of ISO/IEC 13818-2 section 7.3. Each table maps a scan index
 * (the order in which coefficients arrive in the bitstream) to a raster index v*8+u within the
 * 8x8 block, where v is the row and u the column. For example, scan index 2 of the zig-zag scan
 * is raster index 8, the first coefficient of the second row.
 */
class ZigZagScan {
	/**
	 * The class only carries tables, so nothing may create an instance.
	 */
	private ZigZagScan() {
	}

	/**
	 * Zig-zag scan, Figure 7-2, used when alternate_scan is 0.
	 */
	static final byte[] regularScan_I = {
		 0,  1,  8, 16,  9,  2,  3, 10,
		17, 24, 32, 25, 18, 11,  4,  5,
		12, 19, 26, 33, 40, 48, 41, 34,
		27, 20, 13,  6,  7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36,
		29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46,
		53, 60, 61, 54, 47, 55, 62, 63,
	};

	/**
	 * Alternate scan, Figure 7-3, used when alternate_scan is 1 (typically for interlaced
	 * material). It runs mostly down the columns.
	 */
	static final byte[] alternateScan_I = {
		 0,  8, 16, 24,  1,  9,  2, 10,
		17, 25, 32, 40, 48, 56, 57, 49,
		41, 33, 26, 18,  3, 11,  4, 12,
		19, 27, 34, 42, 50, 58, 35, 43,
		51, 59, 20, 28,  5, 13,  6, 14,
		21, 29, 36, 44, 52, 60, 37, 45,
		53, 61, 22, 30,  7, 15, 23, 31,
		38, 46, 54, 62, 39, 47, 55, 63,
	};
}
