/*
 * Bit cursor over a CommonDecoder's buffer that reads fixed-width and Exp-Golomb fields in turn
 * and records the bit offset after each read as a field boundary. The cursor is passed as a
 * one-element array to CommonDecoder's Exp-Golomb readers, while the fixed-width reads advance it
 * here.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.VBLDecode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VariableBitDecoder
implements Cloneable
{
	
	ArrayList<Long> partitions = new ArrayList<>();
	
	public final CommonDecoder dec;
	
	int[] bitOffset;
	
	public VariableBitDecoder(CommonDecoder dec)
	{
		this.dec = dec;
		this.bitOffset = new int[] {0};
	}
	
	/**
	 * Checks the byte holding the last of the next n bits, e.g. offset 10 and n 6 test byte (10 +
	 * 6 - 1) / 8 = 1.
	 */
	public boolean hasMoreBits(int n)
	{
		return dec.buffer.hasByteAt((bitOffset[0] + n - 1) / 8);
	}
	
	public int uExpGolomb()
	throws DecodeException
	{
		int rval = dec.uExpGolomb(bitOffset);
		partition();
		return rval;
	}
	
	public long uExpGolombL()
	throws DecodeException
	{
		long rval = dec.uExpGolombL(bitOffset);
		partition();
		return rval;
	}
	
	public int sExpGolomb()
	throws DecodeException
	{
		int rval = dec.sExpGolomb(bitOffset);
		partition();
		return rval;
	}

	public void skip(int blen)
	{
		bitOffset[0] += blen;
		partition();
	}
	
	public int integer(int blen)
	throws DecodeException
	{
		int rval = dec.integerD(bitOffset[0], blen);
		bitOffset[0] += blen;
		partition();
		return rval;
	}
	
	public long long_(int blen)
	throws DecodeException
	{
		long rval = dec.longD(bitOffset[0], blen);
		bitOffset[0] += blen;
		partition();
		return rval;
	}
	
	public boolean bit()
	throws DecodeException
	{
		boolean rval = dec.bitD(bitOffset[0]++);
		partition();
		return rval;
	}
	
	/**
	 * Unlike skip, adds no boundary.
	 */
	public void skipBits(int blen)
	{
		bitOffset[0] += blen;
	}
	
	private void partition()
	{
		partitions.add(Long.valueOf(bitOffset[0]));
	}
	
	public long[] partitionsArray()
	{
		return reduce(this.partitions);
	}
	
	public static long[] reduce(List<Long> partitions)
	{
		long[] rval = new long[partitions.size()];
		int cursor = 0;
		for (Long x : partitions)
		{
			rval[cursor++] = x.longValue();
		}
		return rval;
	}
	
	public int afterLastDataBit()
	{
		return bitOffset[0];
	}
	
	@Override
	protected Object clone()
	throws CloneNotSupportedException
	{
		// Shares the CommonDecoder but copies the boundaries and the cursor, so reading from the
		// clone leaves this decoder where it was.
		VariableBitDecoder rval = new VariableBitDecoder(dec);
		rval.partitions = (ArrayList)(this.partitions.clone());
		rval.bitOffset = new int[] { this.bitOffset[0] };
		return rval;
	}
	
	/**
	 * True when the current bit is 0. When it is 1, true only if a later bit in that byte or any
	 * later byte is nonzero, so a 1 followed only by zeros ends the data. At offset 13 it tests
	 * bits 14 and 15; a read error ends the scan with false.
	 */
	public boolean moreRBSPBits()
	throws DecodeException
	{
        // more_rbsp_data()
		if (this.dec.bitD(bitOffset[0]))
		{
			long cursor = bitOffset[0];
			int frac = (int)(cursor % 8);
			if (0 != dec.integerD(cursor + 1, 7 - frac))
			{
				return true;
			}
			for (long byteOff = cursor / 8 + 1;
					this.dec.buffer.hasByteAt(byteOff);
					++byteOff)
			{
				try
				{
					if (0 != this.dec.buffer.getByte(byteOff))
					{
						return true;
					}
				}
				catch (IOException e)
				{
					return false;
				}
			}
			return false;
		}
		
		return true;
	}

	public int cursor()
	{
		return bitOffset[0];
	}
	
	/**
	 * Needs at least two recorded boundaries; shows the bits of the most recent field, between the
	 * last two.
	 */
	public String lastBitString()
	{
		int sz = partitions.size();
		long a = partitions.get(sz - 2);
		long b = partitions.get(sz - 1);
		return VBLDecode.bitString(dec, (int)a, (int)(b - a));
	}
	
}
