/*
 * Reads AC-3 bit stream information fields from a buffer cut to 16 bytes, where the fields after
 * acmod move by two bits for each optional mix field that acmod turns on.
 */
package com.evtario.jmftoy.decoders.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class BSIDecoder extends CommonDecoder
{
	public BSIDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		shrinkBuffer(16);
		// The offsets must be chained in this order because each one depends on the one before;
		// for acmod 7, surmixlev starts at bit 13, and dsurmod and lfeon both start at 15.
		surmixlev_off = 11 + ((hasCmixlev())?2:0);
		dsurmod_off = surmixlev_off + ((hasSurmixlev())?2:0);
		lfeon_off = dsurmod_off + ((hasDsurmod())?2:0);
	}

	public int getBsid() { return integer(0,5); }
	public int getBsmod() { return integer(5,3); }
	public int getAcmod() { return integer(8,3); }

	public boolean hasCmixlev() { int acmod = getAcmod(); return 0 != (acmod & 1) && 1 != acmod; }
	public int getCmixlev() { return integer(11,2); }
	private final int surmixlev_off;

	public boolean hasSurmixlev() { return 0 != (getAcmod() & 0x4); }
	public int getSurmixlev() { return integer(surmixlev_off,2); }
	private final int dsurmod_off;

	public boolean hasDsurmod() { return 2 == getAcmod(); }
	public int getDsurmod() { return integer(dsurmod_off,2); }

	private final int lfeon_off;
	public boolean getLfeon() { return bit(lfeon_off); }
	public int getDialnorm() { return integer(lfeon_off+1, 5); }

	public void setDialnorm(int x) { setInteger(lfeon_off+1, 5, x); }
}
