/*
 * Decodes and edits a transport-stream adaptation field, whose first byte counts the bytes that
 * follow it. The constructor walks the optional sections in flag order: PCR, OPCR, splice
 * countdown, transport private data, and the extension with its LTW, piecewise-rate and
 * seamless-splice parts. It records each section's starting bit offset and throws DecodeException
 * when a flagged section would run past the buffer. Getters and setters then read or write fixed
 * bit fields relative to those offsets through CommonDecoder's bit, integer and long_ helpers.
 * fabricate builds a fresh field with an optional PCR.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class TransportPacketAdaptationDecoder extends CommonDecoder {
    /**
     * Bit offsets from the length byte. Each offset is the previous one plus the previous
     * section's size when its flag is set, so the getter for an absent section reads where the
     * next section starts. All offsets stay 0 when the length byte is 0.
     */
    private int boffPCR;
    private int boffOPCR;
    private int boffSP;
    private int boffTPD;
    private int boffAFE;
    private int boffAFE_PR;
    private int boffAFE_SS;
    /**
     * Byte index where stuffing begins, counted from the length byte.
     */
    private int stuffingOffset;

    public TransportPacketAdaptationDecoder(ByteSequence buffer) throws IOException, DecodeException {
        // The length byte counts only the bytes after itself, hence the 1 + added before
        // shrinking.
        super(buffer.shrunk(1 + buffer.getUnsignedByte(0l)));

        if (buffer.getUnsignedByte(0l) > 0) {
            // 16 skips the length and flags bytes. With only the PCR flag set, boffOPCR = 64, the
            // check needs byte 7, and stuffingOffset ends as 64 / 8 = 8.
            this.boffPCR = 16;
            this.boffOPCR = this.boffPCR + (this.getPCRFlag() ? 48 : 0);
            this.maybeExplodeBit(this.getPCRFlag(), this.boffOPCR, "PCR");
            this.boffSP = this.boffOPCR + (this.getOPCRFlag() ? 48 : 0);
            this.maybeExplodeBit(this.getOPCRFlag(), this.boffSP, "OPCR");
            this.boffTPD = this.boffSP + (this.getSplicingPointFlag() ? 8 : 0);
            this.maybeExplodeBit(this.getSplicingPointFlag(), this.boffTPD, "splicing point");
            // Private data is a length byte plus that many bytes, so it spans 8 * (1 + length)
            // bits.
            this.boffAFE = this.boffTPD + (this.getTransportPrivateDataFlag() ? 8 * (1 + this.getTransportPrivateDataLengthD()) : 0);
            this.maybeExplodeBit(this.getTransportPrivateDataFlag(), this.boffAFE, "transport private data");
            if (this.getAdaptationFieldExtensionFlag()) {
                // The extension begins with its length byte and flags byte (16 bits), then an
                // optional 16-bit LTW; the piecewise rate that follows takes 24 bits.
                this.boffAFE_PR = this.boffAFE + 16 + (this.getLtwFlag() ? 16 : 0);
                this.maybeExplodeBit(this.getLtwFlag(), this.boffAFE_PR, "LTW");
                this.boffAFE_SS = this.boffAFE_PR + (this.getPiecewiseRateFlag() ? 24 : 0);
                this.maybeExplodeBit(this.getPiecewiseRateFlag(), this.boffAFE_SS, "piecewise rate");
            }

            // With an extension, stuffing starts after its length byte and the length it declares;
            // the check then requires that last extension byte to exist.
            this.stuffingOffset = this.boffAFE / 8 + (this.getAdaptationFieldExtensionFlag() ? 1 + this.getAdaptationFieldExtensionLengthD() : 0);
            this.maybeExplode(this.getAdaptationFieldExtensionFlag(), this.stuffingOffset - 1, "adaptation field extension");
        } else {
            // A zero-length field holds only the length byte, so any stuffing would start at index
            // 1.
            this.stuffingOffset = 1;
        }

    }

    private void maybeExplodeBit(boolean flag, int bitOffAfter, String subFieldName) throws DecodeException {
        // bitOffAfter is the first bit past the section, so (bitOffAfter - 1) / 8 is the byte
        // holding its last bit, e.g. 64 gives byte 7.
        this.maybeExplode(flag, (bitOffAfter - 1) / 8, subFieldName);
    }

    private void maybeExplode(boolean flag, int byteOffset, String subFieldName) throws DecodeException {
        if (flag && !this.buffer.hasByteAt((long) byteOffset)) {
            throw new DecodeException("adaptation too short for " + subFieldName, this.buffer);
        }
    }

    public static ByteSequence fabricate(boolean discontinuityIndicator, boolean randomAccessIndicator, boolean elementaryStreamPriorityIndicator, Double PCR) {
        // 2 bytes (length and flags), or 8 with the 6-byte PCR; the length byte is written as the
        // size minus 1.
        byte[] bytes = new byte[2 + (PCR == null ? 0 : 6)];
        ByteSequence rval = new ByteArraySequence(bytes);
        CommonDecoder dec = new CommonDecoder(rval);
        dec.setInteger(0l, 8, bytes.length - 1);
        dec.setBit(8l, discontinuityIndicator);
        dec.setBit(9l, randomAccessIndicator);
        dec.setBit(10l, elementaryStreamPriorityIndicator);
        dec.setBit(11l, PCR != null);
        // Clears the OPCR, splicing point, private data and extension flags.
        dec.setInteger(12l, 4, 0);
        if (PCR != null) {
            long pcrBase = PCR.longValue();
            // The PCR is in ticks; the whole part becomes the 33-bit base and the fraction times
            // 300, truncated, becomes the extension, e.g. 1000.5 gives base 1000 and extension
            // 150. The 6 reserved bits between them are written as all ones.
            int pcrExtension = (int) ((double) 300 * (PCR % 1.0D));
            dec.setLong(16l, 33, pcrBase);
            dec.setInteger(49l, 6, 63);
            dec.setInteger(55l, 9, pcrExtension);
        }

        return rval;
    }

    public int getAdaptationFieldLength() {
        return this.integer(0l, 8);
    }

    public int getStuffingOffset() {
        return this.stuffingOffset;
    }

    public boolean getDiscontinuityIndicator() {
        // Each flag getter checks that byte 1 exists first, so a zero-length field reports every
        // flag as false.
        return this.buffer.hasByteAt(1l) && this.bit(8l);
    }

    public void setDiscontinuityIndicator(boolean newVal) {
        this.setBit(8l, newVal);
    }

    public boolean getRandomAccessIndicator() {
        return this.buffer.hasByteAt(1l) && this.bit(9l);
    }

    public boolean getElementaryStreamPriorityIndicator() {
        return this.buffer.hasByteAt(1l) && this.bit(10l);
    }

    public boolean getPCRFlag() {
        return this.buffer.hasByteAt(1l) && this.bit(11l);
    }

    public boolean getOPCRFlag() {
        return this.buffer.hasByteAt(1l) && this.bit(12l);
    }

    public boolean getSplicingPointFlag() {
        return this.buffer.hasByteAt(1l) && this.bit(13l);
    }

    public boolean getTransportPrivateDataFlag() {
        return this.buffer.hasByteAt(1l) && this.bit(14l);
    }

    public boolean getAdaptationFieldExtensionFlag() {
        return this.buffer.hasByteAt(1l) && this.bit(15l);
    }

    public TimeStamp getProgramClockReferenceBase() {
        // 33-bit base, then 6 reserved bits, then the 9-bit extension at +39.
        return new TimeStamp(this.long_(this.boffPCR, 33));
    }

    public void setProgramClockReferenceBase(TimeStamp newVal) {
        this.setProgramClockReferenceBase(newVal.asLong());
    }

    public void setProgramClockReferenceBase(long pcr) {
        this.setLong(this.boffPCR, 33, pcr);
    }

    public int getProgramClockReferenceExtension() {
        return this.integer(this.boffPCR + 39, 9);
    }

    private void setProgramClockReferenceExtension(long pcr) {
        this.setLong(this.boffPCR + 39, 9, pcr);
    }

    public TimeStamp.F getProgramClockReference() {
        return new TimeStamp.F(this.getProgramClockReferenceBase(), this.getProgramClockReferenceExtension());
    }

    public void setProgramClockReference(double pcr) {
        this.setProgramClockReference(new TimeStamp.F(pcr));
    }

    public void setProgramClockReference(TimeStamp.F pcr) {
        // Copies F's base and extension fields straight into the two bit fields.
        this.setProgramClockReferenceBase(pcr.base);
        this.setProgramClockReferenceExtension(pcr.ext);
    }

    public long getTruePCROffset() {
        // Byte index just past the 6-byte PCR, translated by getTrueOffset.
        return this.buffer.getTrueOffset((long) ((this.boffPCR + 48) / 8));
    }

    public int[] getPCRLocation() {
        int b = this.boffPCR / 8;
        // Start and end byte indices of the PCR; the range is empty when the PCR flag is clear.
        return new int[]{b, b + (this.getPCRFlag() ? 6 : 0)};
    }

    public int getSpliceCountdown() {
        return this.integer(this.boffSP, 8);
    }

    public int getTransportPrivateDataLength() {
        return this.integer(this.boffTPD, 8);
    }

    public int getTransportPrivateDataLengthD() throws DecodeException {
        return this.integerD(this.boffTPD, 8);
    }

    public ByteSequence getTransportPrivateData() {
        // The data begins one byte after its length byte.
        return new Subsequence(this.buffer, this.boffTPD / 8 + 1, this.getTransportPrivateDataLength());
    }

    public int getAdaptationFieldExtensionLength() {
        return this.integer(this.boffAFE, 8);
    }

    public int getAdaptationFieldExtensionLengthD() throws DecodeException {
        return this.integerD(this.boffAFE, 8);
    }

    public boolean getLtwFlag() {
        // The LTW, piecewise-rate and seamless-splice flags are the top three bits of the byte
        // after the extension length, followed by 5 reserved bits.
        return this.bit((long) (this.boffAFE + 8));
    }

    public boolean getPiecewiseRateFlag() {
        return this.bit((long) (this.boffAFE + 9));
    }

    public boolean getSeamlessSpliceFlag() {
        return this.bit((long) (this.boffAFE + 10));
    }

    public boolean getLtwValidFlag() {
        // Valid flag at +16, then a 15-bit offset.
        return this.bit((long) (this.boffAFE + 16));
    }

    public int getLtwOffset() {
        return this.integer(this.boffAFE + 17, 15);
    }

    public int getPiecewiseRate() {
        // Skips 2 reserved bits before the 22-bit rate.
        return this.integer(this.boffAFE_PR + 2, 22);
    }

    public int getSpliceType() {
        return this.integer(this.boffAFE_SS, 4);
    }

    public long getDTSNextAU() {
        // Splice type (4 bits), then a 33-bit DTS split into 3, 15 and 15 bits, each followed by a
        // marker bit at +7, +23 and +39; the pieces are joined as top << 30 | mid << 15 | low.
        return this.long_(this.boffAFE_SS + 4, 3) << 30 | (long) this.integer(this.boffAFE_SS + 8, 15) << 15 | (long) this.integer(this.boffAFE_SS + 24, 15);
    }

    public boolean anyFlags() {
        try {
            // True when the flags byte is nonzero. The IOException is rewrapped unchecked because
            // the byte's presence was tested just before.
            return this.buffer.hasByteAt(1l) && 0 != this.buffer.getByte(1l);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e, "dude, I totally just checked that.");
        }
    }

    public int guessLength() {
        // Size in bytes rebuilt from the flags using the non-throwing length reads. It always
        // counts the length and flags bytes, so it is 2 even for a zero-length field.
        return 2 + (this.getPCRFlag() ? 6 : 0) + (this.getOPCRFlag() ? 6 : 0) + (this.getSplicingPointFlag() ? 1 : 0) + (this.getTransportPrivateDataFlag() ? 1 + this.getTransportPrivateDataLength() : 0) + (this.getAdaptationFieldExtensionFlag() ? 1 + this.getAdaptationFieldExtensionLength() : 0);
    }

    public ByteSequence getStuffing() {
        return new ShiftedSequence(this.buffer, this.guessLength());
    }

    public boolean badPCRReserved() {
        // Each reserved check expects all-ones bits and reports only when the section's flag is
        // set.
        return this.getPCRFlag() && 63 != this.integer(this.boffPCR + 33, 6);
    }

    public boolean badOPCRReserved() {
        return this.getOPCRFlag() && 63 != this.integer(this.boffOPCR + 33, 6);
    }

    public boolean badExtensionReserved() {
        // 5 reserved bits after the three extension flags must equal 31.
        return this.getAdaptationFieldExtensionFlag() && (31 != this.integer(this.boffAFE + 11, 5) || this.badPiecewiseReserved() || this.badSeamlessSpliceMarker());
    }

    public boolean badPiecewiseReserved() {
        return this.getPiecewiseRateFlag() && 3 != this.integer(this.boffAFE_PR, 2);
    }

    public boolean badSeamlessSpliceMarker() {
        return this.getSeamlessSpliceFlag() && (!this.bit((long) (this.boffAFE_SS + 7)) || !this.bit((long) (this.boffAFE_SS + 23)) || !this.bit((long) (this.boffAFE_SS + 39)));
    }
}
