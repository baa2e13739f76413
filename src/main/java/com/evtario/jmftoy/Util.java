package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.AggregateTransportStats;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.seeker.Interval;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Util {
	final public static char[] hex = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Static helpers only. The private constructor always throws, so this class is never
	 * instantiated.
	 */
	private Util() throws Throwable { throw new Throwable("don't be an idiot"); }
	
	/**
	 * Returns upper-case hex without leading zeros, and "0" for zero. Only the low 32 bits of n
	 * are rendered, so hex(-1) is "FFFFFFFF".
	 */
	public static String hex(long n) {
		if(0 == n) return "0";
		
		StringBuffer sb = new StringBuffer();
		while(0 != n) {
			sb.insert(0, hex[((int) n) & 0xf]);
			// The mask clears the sign bits that ">>" copies in. Without it a negative n would
			// never reach zero.
			n = (n >> 4) & 0xFFFFFFFL;
		}
		return sb.toString();
	}

	/**
	 * Left-pads with zeros up to zeroPadTo and never truncates: hex(0xA, 4) is "000A",
	 * hex(0x12345, 4) is "12345".
	 */
	public static String hex(long n, int zeroPadTo) {
		StringBuffer sb = new StringBuffer();
		String hex = hex(n);
		while(sb.length() + hex.length() < zeroPadTo)
			sb.insert(0, '0');
		sb.append(hex);
		return sb.toString();
	}
	
	/**
	 * One 8-digit group per byte, most significant bit first, separated by single spaces. An empty
	 * sequence gives "".
	 */
	public static String bitString(ByteSequence bitmap) throws IOException {
		StringBuilder rval = new StringBuilder();
		for(long cursor=0;bitmap.hasByteAt(cursor);cursor++) {
			if(rval.length() > 0) rval.append(' ');
			int b = bitmap.getUnsignedByte(cursor);
			rval.append(bitString(b));
		}
		return rval.toString();
	}

	/**
	 * Only the low 8 bits of val are shown, most significant first: 5 gives "00000101".
	 */
	public static StringBuilder bitString(int val) {
		StringBuilder rval = new StringBuilder();
		for(int m=0x80;m>0;m>>=1) {
			rval.append((0 == (val & m)) ? '0' : '1');
		}
		return rval;
	}
	
	/**
	 * Reverse lower-most <i>nbits</i> bits of 64-bit source word.
	 *  
	 * @param src    a long-word, will be treated as unsigned
	 * @param nbits  number of low-order bits to reverse
	 * @return       input, but with lowest <i>nbits</i> bits reversed
	 */
	public static long reverseBits(final long src, int nbits) {
		long rval = 0;
		
		// Bits above nbits are dropped. Example: src 0b0011, nbits 4 gives 0b1100.
		for(int i=0;i<nbits;i++)
			if(0 != (src & (1L<<i)))
				rval |= 1L<<(nbits-i-1);
		
		return rval;
	}
	
	/**
	 * An empty iterable gives "". The separator goes only between elements.
	 */
	public static String join(Iterable<?> c, String separator) {
		StringBuffer rval = new StringBuffer();
		boolean first = true;
		for(Object o : c) {
			if(first) {
				first = false;
			} else
				rval.append(separator);
			
			rval.append(o);
		}
		return rval.toString();
	}

	public static long findNextStartCode(ByteSequence bs) {
		return findNextStartCode(bs, 0);
	}
	
	/**
	 * Returns the offset of the first 00 00 01 prefix at or after start that has a byte following
	 * it. Otherwise it returns the end of the sequence.
	 */
	public static long findNextStartCode(ByteSequence bs, final long start) {
		long j = start;

		boolean atEOS = false;
		// Fewer than four bytes from start cannot hold a start code plus its id byte. In that case
		// the first missing offset is returned.
		for(int i=0;i<=3;i++) {
			j = start + i;
			if(!bs.hasByteAt(j)) { atEOS = true; break; }
		}
		if(atEOS) return j;
		
		// The window holds the last three bytes read. Seeding it with non-zero bytes keeps bytes
		// before start from counting as part of a prefix.
		int x = 0x00FFFFFF; // start w/ last 3 bytes different than 0x000001
		j = start;
		try {
			byte[] buf = new byte[256];
			while(bs.hasByteAt(j)) {
				long base = j;
				int count = bs.read(base, buf, 0, buf.length);
				if(count == 0) return j;
				for(int k=0;k<count;k++) {
					// The test runs before byte k is shifted in. A match therefore means the
					// prefix ended at k-1 and began three bytes earlier, even when it ended in the
					// previous chunk.
					if(x == 0x000001) return base+k-3;
					x = ((x&0xFFFF)<<8) | (0x0FF&buf[k]);
				}
				j += count;
			}
		} catch(EOFException eof) {
		} catch (IOException e) {
			e.printStackTrace(); // this isn't good
		}
		// Reached when no prefix was found. This includes an EOFException, which is deliberately
		// ignored, and a prefix in the final bytes with no id byte after it.
		if(!bs.hasByteAt(j+3))j = bs.getLength(); // can't represent a full startcode => at end
		return j;
	}

	/**
	 * Scans start codes until one whose stream_ID byte denotes a PES packet,
	 * pack or system header is found.
	 * 
	 * @param bs
	 * @param start   offset in to <i>bs</i> in bytes
	 * @return        offset in to <i>bs</i> at which the PES start code resides,
	 *                or the length of <i>bs</i> if none is found
	 */
	public static long findNextPESStartCode(ByteSequence bs, long start) {
		long cursor = start;
		for(;;) {
			cursor = findNextStartCode(bs, cursor);
			// A start code with no id byte left means the search is exhausted.
			if(!bs.hasByteAt(cursor+3)) return bs.getLength();
			try {
				int startCode = bs.getUnsignedByte(cursor+3);
				if(MPEGElementaryStream.isPESPackOrSys(startCode))
					return cursor;
				// Skips the whole four-byte start code so the same prefix is not found again.
				cursor += 4;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return cursor;
	}
	
	/**
	 * Bytes divided by bytes per second. 1,000,000 bytes at 8 Mbit/s is 1.0 s.
	 */
	public static double seconds(double nBytes, double megabitsPerSecond) {
		return (nBytes) / (megabitsPerSecond * 1000000 / 8);
	}
	
	/**
	 * Scales a rate by the share x/totalBytes. Rate 10, total 1000, x 250 gives 2.5.
	 */
	public static double megaBitRate(
				double megabitsPerSecond, long totalBytes, long x) {
		return (megabitsPerSecond * x) / totalBytes;
	}

	public static double megaBitRate(AggregateTransportStats ats, long x) {
		return (ats.megabitsPerSecond * x) / ats.totalBytes;
	}
	
	public static String withoutWhitespace(CharSequence in) {
		StringBuffer rval = new StringBuffer();
		for(int i=0;i<in.length();i++) {
			char ch = in.charAt(i);
			if(!Character.isWhitespace(ch))
				rval.append(ch);
		}
		return rval.toString();
	}

	/**
	 * @param l            list sorted using <i>c</i>
	 * @param o            object to insert; may be assignment-compatible with elements of <i>l</i>
	 * @param c            comparator related to <i>l</i> with which to perform binary search
	 * @return             <code>true</code> if <i>l</i> was modified, <code>false</code> otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T, S extends T> boolean binarySearchInsert(List<T> l, S o, Comparator<? super T> c) {
		// Elements may be Reference wrappers. The comparator sees the referent, never the wrapper.
		int bottom = 0, top = l.size() - 1, middle;
		while(bottom <= top) {
			middle = (bottom + top) / 2;
			T x = l.get(middle);
			if(x instanceof Reference<?>) {
				x = (T) ((Reference<?>) x).get();
				// A cleared reference is removed and the search restarts, because removal shifts
				// every index after it.
				if(x == null) {
					 l.remove(middle);
					 return binarySearchInsert(l, o, c);
				}
			}
			
			int q = c.compare(x, o);
			// An equal element already exists, so o is not inserted.
			if(q == 0) {
				return false;
			} else if(q < 0)
				bottom = middle + 1;
			else if(q > 0)
				top = middle - 1;
		}

		// bottom is the first position whose element compares greater than o, which keeps the list
		// sorted.
		l.add(bottom, o); // (insert here)
		
		return true;
	}

	/**
	 * @param l            list sorted using <i>c</i>
	 * @param key          value to search for; must be comparable to elements of <i>l</i>
	 * @param c            comparator with which to perform binary search
	 * @return             matching element of <i>l</i> or <code>null</code> if none
	 */
	public static <T> Object binarySearch(List<T> l, T key, Comparator<T> c) {
		// With duplicates, any one of the equal elements may be returned, not necessarily the
		// first.
		int bottom = 0, top = l.size() - 1, middle;
		while(bottom <= top) {
			middle = (bottom + top) / 2;
			T x = l.get(middle);
			int q = c.compare(x, key);
			if(q == 0) {
				return x;
			} else if(q < 0)
				bottom = middle + 1;
			else if(q > 0)
				top = middle - 1;
		}
		return null; // not found
	}

	/**
	 * @param l            list sorted using <i>c</i>
	 * @param key          value to search for; must be comparable to elements of <i>l</i>
	 * @param c            comparator with which to perform binary search
	 * @return             index of matching element in <i>l</i> or <code>-1</code> if none
	 */
	public static <T, S extends T> int binaryIndex(List<? extends T> l, S key, Comparator<T> c) {
		// With duplicates, the index of any one of the equal elements may be returned.
		int bottom = 0, top = l.size() - 1, middle;
		while(bottom <= top) {
			middle = (bottom + top) / 2;
			T x = l.get(middle);
			int q = c.compare(x, key);
			if(q == 0) {
				return middle;
			} else if(q < 0)
				bottom = middle + 1;
			else if(q > 0)
				top = middle - 1;
		}
		return -1;
	}

	/**
	 * Empty fields are kept, including trailing ones: split(':', "a::b:") gives [a, , b, ]. An
	 * empty str gives [""].
	 */
	public static List<String> split(char delim, String str) {
		List<String> parts = new ArrayList<String>();
		for(;;) {
			int off = str.indexOf(delim);
			if(off < 0) { 
				parts.add(str);
				break;
			}
			String part = str.substring(0, off);
			str = str.substring(off+1);
			parts.add(part);
		}
		return parts;
	}

	public static class Timer {
		public final long start;
		
		public Timer() {
			// Wall-clock milliseconds, so a system clock change during timing skews elapsed().
			start = System.currentTimeMillis();
		}
		
		public long elapsed() {
			return System.currentTimeMillis() - start;
		}
	}

	public static <T extends Interval> long[] reduce(long begin, long end, List<T> intervals) {
		TimeStamp[] rval = reduce(new TimeStamp(begin), new TimeStamp(end), intervals);
		// null means the whole range was discarded.
		return (rval == null) ? null : new long[] { rval[0].asLong(), rval[1].asLong() };
	}

	/**
	 * Given an interval <i>i</i> and a list <i>l</i> of possibly overlapping
	 * intervals which are sorted in increasing endpoint sequence, this 
	 * algorithm reduces <i>i</i> by discarding portions of it which intersect
	 * <i>l</i>.
	 * 
	 * @param begin      first point in interval
	 * @param end        last point in interval
	 * @param intervals  list of intervals to discard
	 * @return           tuple indicating the result; first element is reduced begin, second is end
	 */
	public static <T extends Interval> TimeStamp[] reduce(final TimeStamp begin, 
													 final TimeStamp end, 
													 List<T> intervals) { 
		// Example: range 0..100 with intervals (-5,10), (10,20), (90,120). The beginning moves to
		// 10, then to 20 through the abutting interval, and the end is cut to 90, giving {20, 90}.
		TimeStamp newBegin = begin, newEnd = end;
		
		Interval i = null;
		int j;
		for(j=0;j<intervals.size();j++) {
			i = intervals.get(j);
			// Intervals ending before begin cannot touch the range.
			if(i.getEnd().ge(begin))
				break;
		}
		if(j>=intervals.size()) 
			return new TimeStamp[] { begin, end }; // no intervals we care about

		// first relevant interval covers the beginning: move the beginning
		// past it and past any intervals abutting it
		if(i.getBegin().le(begin)) {
			do {
				newBegin = i.getEnd();
				// The covered run reaches or passes end, so nothing remains.
				if(newBegin.ge(end))
					return null; // entire region was discarded
	
				j++;
				if(j>=intervals.size())
					return new TimeStamp[] { newBegin, end };
	
				i = intervals.get(j);
		
			} while (i.getBegin().equals(newBegin));
		}
		
		// next interval starts after the (possibly moved) beginning
		newEnd = i.getBegin();
		// The next interval starts beyond end, so only the beginning was trimmed.
		if(newEnd.gt(end))
			return new TimeStamp[] { newBegin, end };

		// the end can only be cut if a contiguous run of intervals
		// starting at newEnd reaches past it
		for(;;) {
			// The tail is cut only if a chain of intervals, each beginning exactly where the
			// previous one ends, reaches end.
			TimeStamp x = i.getEnd();
			if(x.ge(end))
				return new TimeStamp[] { newBegin, newEnd };
			
			// begin search from current interval
			j++; 
			if(j>=intervals.size())
				return new TimeStamp[] { begin, end };
			i = intervals.get(j);
			
			if(!i.getBegin().equals(x))
				// next interval doesn't abut this; not a contiguous region we can reduce
				break;
		}
		
		return new TimeStamp[] { begin, end };
	}

	/**
	 * Tries the library path first, then a fixed absolute path. If both fail, the last error is
	 * printed and nothing is thrown.
	 */
	public static void loadRenderLibrary() {
	    UnsatisfiedLinkError er = null;
	    try {
	      System.loadLibrary("render"); //$NON-NLS-1$
	      return;
	    } catch (UnsatisfiedLinkError e) {
	        er = e;
	    }

	    try {
	      System.load("C:/example/Xport/tomcat4/webapps/MPCT/render.dll");
	      return;
	    } catch (UnsatisfiedLinkError e) {
	        er = e;
	    }
	    
	    
	    if(null != er) er.printStackTrace();
	}

	/**
	 * Prefix each line of input with a given string.
	 * 
	 * @param prefix     inserted on each line of <i>paragraph</i>
	 * @param paragraph  input of which each line is prefixed by <i>prefix</i>
	 * @return           <i>paragraph</i> w/ leading <i>prefix</i> on each line
	 */
	public static String indent(String prefix, CharSequence paragraph) {
		StringBuffer rval = new StringBuffer();
		boolean indented = false;
		// The prefix is added lazily before the first character of each line. A trailing newline
		// therefore leaves no dangling prefix, and empty input gives "".
		for(int i=0;i<paragraph.length();i++) {
			if(!indented) {
				rval.append(prefix);
				indented = true;
			}
			char ch = paragraph.charAt(i);
			rval.append(ch);
			// A lone '\r' does not start a new line. In "\r\n" the '\n' does.
			if('\n' == ch || Character.LINE_SEPARATOR == Character.getType(ch)) 
				indented = false;
		}
		return rval.toString();
	}

	public static String elapsedTimeReport(List<?> packets, long elapsed) {
		// Each transport packet counts as 188 bytes.
		return elapsedTimeReport_(((long) packets.size()) * 188,  elapsed);
	}
	public static String elapsedTimeReport(RandomAccessFile f, long elapsed) throws IOException {
		return elapsedTimeReport_(f.length(),  elapsed);
	}

	public static String elapsedTimeReport_(long bytes, long elapsed) {
		// elapsed is in milliseconds and MB means 10^6 bytes. An elapsed of 0 gives an infinite
		// rate.
		double megabytesPerSecond = (bytes / (((double) elapsed) / 1000)) / 1000000;
		return MessageFormat.format("{0} bytes ; {1,number,#.###} seconds ; {2,number,#.###} MB/sec", //$NON-NLS-1$
				new Object[] {bytes, elapsed / 1000.0, megabytesPerSecond});
	}

	public static String outputFilenameFor(String inputFname) {
		return inputFname + ".new"; //$NON-NLS-1$
	}

	public static File outputFilenameFor(File file) {
		return new File(file + ".new"); //$NON-NLS-1$
	}

	
	/**
	 * Hours, minutes, seconds, frames.
	 */
	public static class HMSf {
		final int h, m, s, f;
		
		/**
		 * Construct a time stamp from a frame number.
		 * 
		 * @param frameNumber
		 * @param fps
		 * @param dropFrame
		 */
		public HMSf(long frameNumber, double fps, boolean dropFrame) {
			// The drop-frame flag is ignored unless fps is within 0.01 of 29.97.
			if(dropFrame && permittedDropFrameRate(fps))
				frameNumber = adjust(frameNumber);
	
			// Timecode seconds hold ceil(fps) frames, so 29.97 counts 30 frames per second.
			int fpsI = (int) Math.ceil(fps);
			
			long x = frameNumber;
			f = (int) (x % fpsI); x /= fpsI;
			s = (int) ( x % 60);  x /= 60;
			m = (int) ( x % 60);  x /= 60;
			h = (int) ( x     );
		}
		
		public HMSf(int h, int m, int s, int f) {
			this.h = h; this.m = m; this.s = s; this.f = f;
		}
	
		private static long adjust(long frameNumber) {
			// 1798 is a minute with two frames dropped, and 17982 is ten minutes (9 × 1798 +
			// 1800).
			long a = frameNumber - 2 * ((frameNumber - 30)/(17982));
			long m10 = ((a-2)/17980); 
			long minute = ((a-2)/ 1798); 
			// Example: frame 1800 becomes 1802, shown as 00:01:00:02, because labels 00 and 01 are
			// skipped. Frame 17982 becomes 18000, shown as 00:10:00:00.
			return frameNumber + 2*(minute-m10);
		}
	
		@Override
		public String toString() {
			// The digits and any grouping follow the default locale.
			NumberFormat nf2 = NumberFormat.getNumberInstance();
			nf2.setMinimumIntegerDigits(2);
			return nf2.format((long) h) + ':' + nf2.format((long) m) + ':' 
				 + nf2.format((long) s) + ':' + nf2.format((long) f);
		}
		
		public static long frameNumberOf(List<String> parts, double fps, boolean dropFrame) throws ParseException {
			try {
				HMSf x = parse(parts);
				return x.frameNumber(fps, dropFrame);
			} catch(NumberFormatException e) {
				throw new ParseException(e.getMessage(), -1);
			}
		}

		/**
		 * @param parts      <tt>hh:mm:ss:ff</tt> timecode broken over <tt>':'</tt>
		 * @return           parsed timecode if return without exception
		 * @throws ParseException  when there are too many components or one isn't a number
		 */
		public static HMSf parse(List<String> parts) throws ParseException {
			final int expected = 4;
			if(parts.size() > expected)
				throw new ParseException("too many (>4) components in ':'-separated string", 0); //$NON-NLS-1$
			
			// This mutates the caller's list, which must be modifiable. Missing leading fields
			// become 0: "12:05" reads as 00:00:12:05.
			while(parts.size() < expected)
				parts.add(0,"0");  // leading components may be missing;        //$NON-NLS-1$

			try { 
				final HMSf x = new HMSf(Integer.parseInt(parts.get(0))
							, Integer.parseInt(parts.get(1))
							, Integer.parseInt(parts.get(2))
							, Integer.parseInt(parts.get(3)));
				return x;
			}
			catch(final NumberFormatException nfe) {
				throw new ParseException(Messages.getString("Util.1"), 0); //$NON-NLS-1$
			}
		}
		
		
		/**
		 * @param fps         frames / second
		 * @param dropFrame   <code>true</code> iff drop-frame calculation is in force
		 * @return            frame number corresponding to this timecode
		 */
		public long frameNumber(double fps, boolean dropFrame) {
			int fpsI = (int) Math.ceil(fps);
			
			int a = 0;
			// Unlike the frame-number constructor, a non-29.97 rate with drop frame throws here
			// instead of being ignored.
			if(dropFrame) {
				if(!permittedDropFrameRate(fps))
					throw new IllegalArgumentException("drop frame should only be used with 29.97Hz"); //$NON-NLS-1$
					
				int m2 = ((h * 60) + m);
				a = ( m2 - ( m2 / 10) ); // 2 frames dropped per minute except every 10th
			}
			// Example: 00:01:00:02 drop frame at 29.97 gives 60 × 30 + 2 - 2 × 1 = 1800, the
			// inverse of the constructor.
			return ((((h * 60L) + m) * 60L) + s) * fpsI + f - 2 * a;
		}

		public static boolean permittedDropFrameRate(double fps) {
			// 29.970029970029973 is 30000/1001.
			return (.01 > Math.abs(fps - 29.970029970029973));
		}
		
		public boolean illegal(boolean dropFrame) {
			// In drop frame, frames 0 and 1 of second 0 do not exist in minutes not divisible by
			// 10.
			return (dropFrame && (m % 10)!=0 && s==0 && f<2);
		}

		public static HMSf parseGOPtimeCode(int timeCode) {
			return new HMSf(GOPHeader.timeCodeH(timeCode),
							GOPHeader.timeCodeM(timeCode),
							GOPHeader.timeCodeS(timeCode),
							GOPHeader.timeCodeF(timeCode));
			
		}
	}

	public static class HMSfd extends HMSf {
		/**
		 * Keeps fps and the drop flag so frameNumber() needs no arguments. A stored drop flag with
		 * a rate other than 29.97 makes frameNumber() throw.
		 */
		public final double fps;   
		public final boolean dropFrame;
		
		public static final double FPS_30 = 30.0;
		public static final double FPS_29_97 = 29.970029970029973;
		public static final double FPS_25 = 25;
		
		public HMSfd(int h, int m, int s, int f, double fps, boolean dropFrame) {
			super(h,m,s,f);
			this.dropFrame = dropFrame;
			this.fps = fps;
		}

		public HMSfd(long frameNumber, double fps, boolean dropFrame) {
			super(frameNumber, fps, dropFrame);
			this.dropFrame = dropFrame;
			this.fps = fps;
		}
		
		public long frameNumber() {
			return frameNumber(fps, dropFrame);
		}
		
		public static HMSfd parseGOPtimeCode (int timeCode, double fps) {
			return new HMSfd(GOPHeader.timeCodeH(timeCode),
							 GOPHeader.timeCodeM(timeCode),
							 GOPHeader.timeCodeS(timeCode),
							 GOPHeader.timeCodeF(timeCode),
							 fps, 
							 GOPHeader.timeCodeDropFrame(timeCode));
		}
		
		public int toGOPtimeCode() {
			// GOP time_code layout: drop flag at bit 24, hours 5 bits at 19, minutes 6 bits at 13,
			// marker at 12, seconds 6 bits at 6, frames 6 bits at 0. Example: 01:02:03:04 without
			// drop frame is 0x850C4.
			return ((this.dropFrame?(1<<24):0)
					| (((h & 0x1F)<<19))
					| (((m & 0x3F)<<13))
					| (0x1000 /* marker bit */)
					| (((s & 0x3F)<<6))
					| (f & 0x3F));
		}
		
		public static HMSfd parse(String smpte, double fps, boolean dropFrame) {
			List<String> parts = Util.split(':', smpte);
			// Unlike HMSf.parse, exactly four fields are required, and a bad number throws
			// NumberFormatException unwrapped.
			if(parts.size() != 4) throw new IllegalArgumentException("HMSfd.parse() requires hh:mm:ss:ff smpte timecode");//$NON-NLS-1$
			return new HMSfd(
				Integer.parseInt(parts.get(0)), 
				Integer.parseInt(parts.get(1)),
				Integer.parseInt(parts.get(2)),
				Integer.parseInt(parts.get(3)), fps, dropFrame);
		}
		
		public String asNPT() {
			NumberFormat nf2 = NumberFormat.getNumberInstance();
			nf2.setMinimumIntegerDigits(2);
			NumberFormat d = NumberFormat.getNumberInstance();
			d.setMinimumIntegerDigits(2);
			d.setMaximumFractionDigits(3);
			// Uses the timecode fields directly, ignoring drop frame. Frame 15 at 29.97 adds 0.5
			// s, so 00:00:01:15 prints as 00:00:01.5.
			double rs = s + (f / Math.ceil(fps)); 
			return nf2.format(h) + ':'
					+ nf2.format(m) +':'
					+ d.format(rs);
		}
		
		public double asNPTDouble() {
			// Uses the real rate, so this can differ from asNPT(). 00:01:00:00 without drop frame
			// at 29.97 is 1800 / 29.97 ≈ 60.06 s, while asNPT() shows 01:00.
			return ((double) frameNumber()) / fps;
		}
	}
	
}
