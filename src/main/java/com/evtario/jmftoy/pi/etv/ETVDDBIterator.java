/*
 * Filters a stream of numbered packet interpreters down to the download data blocks carried in DC2
 * data carousel sections, producing each one on demand for the caching iterator base.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.pi.PSIStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.dsmcc.DSMCCSection;
import com.evtario.jmftoy.pi.dsmcc.DownloadDataBlock;

import java.util.Iterator;

public class ETVDDBIterator extends CachingIterator<DownloadDataBlock> {
	
	Iterator<PacketInterpreter.Numbered> base;

	public ETVDDBIterator(Iterator<PacketInterpreter.Numbered> base) {
		this.base = base;
	}

	@Override
	protected DownloadDataBlock manufactureForCache() {
		while (base.hasNext()) {
			PacketInterpreter pkt = base.next();
			// Numbered wrappers are unwrapped so that the type test sees the interpreter inside.
			if (pkt instanceof PSIStream.NumberWrapper) {
				pkt = ((PSIStream.NumberWrapper) pkt).wrapped;
			}
			if (pkt instanceof DC2DataCarouselSection) {
				DC2DataCarouselSection dc2 = (DC2DataCarouselSection) pkt;
				DSMCCSection section = dc2.dsmccSection;
				// Only a section whose header message id is 0x1003 and whose body is a
				// DownloadDataBlock yields a result; every other packet is skipped.
				if (
					(0x1003 == section.header.dec.getMessageId())
					&& (null != section.messageBody)
					&& (section.messageBody instanceof DownloadDataBlock))
				{
					DownloadDataBlock ddb = (DownloadDataBlock) section.messageBody;
					return ddb;
				}
			}
		}
		// This is reached once base is exhausted with no further match.
		return null;
	}
}
