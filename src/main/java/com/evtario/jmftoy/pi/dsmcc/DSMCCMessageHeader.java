/*
 * Decodes a DSM-CC message header and turns its numeric type and message id fields into readable
 * text. The constructor wraps the buffer in a DSMCCMessageHeaderDecoder and, if the decoder
 * reports an adaptation header, parses it as this node's single child. The static parseMessageBody
 * picks an interpreter for the bytes after the header, and callers such as DSMCCSection pass it
 * the id read from this header. The interpret methods are pure lookups. interpretMessageId first
 * switches on the dsmcc type and then on the message id, because the same id number means
 * different things under different types.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dsmcc.DSMCCMessageHeaderDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.sdv.SDBActiveChannelList;
import com.evtario.jmftoy.pi.sdv.SDBConfiguration;
import com.evtario.jmftoy.pi.sdv.SDBInitRequest;
import com.evtario.jmftoy.pi.sdv.SDBPRogramSelectRequest;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class DSMCCMessageHeader extends ParentPacketInterpreter {
    public final static String DESCRIPTION = "dsmcc_message_header";
    /**
     * dsmcc type values, matched in interpretDSMCCType and used by interpretMessageId to choose
     * which id table applies.
     */
    public final static int DT_USER_TO_NETWORK_CONFIGURATION = 0x01;
    public final static int DT_USER_TO_NETWORK_SESSION = 0x02;
    public final static int DT_DOWNLOAD = 0x03;
    public static final int DT_SDB_CHANNEL_CHANGE = 0x04;
    public final static int DT_USER_TO_NETWORK_PASS_THRU = 0x05;

    /**
     * Message ids under the download type; only DOWNLOAD_INFO_RESPONSE and DOWNLOAD_DATA_BLOCK get
     * a body interpreter in parseMessageBody.
     */
    public final static int DOWNLOAD_INFO_REQUEST = 0x1001;
    public final static int DOWNLOAD_INFO_RESPONSE = 0x1002;
    public final static int DOWNLOAD_DATA_BLOCK = 0x1003;
    public final static int DOWNLOAD_DATA_REQUEST = 0x1004;
    public final static int DOWNLOAD_CANCEL = 0x1005;
    public final static int DOWNLOAD_SERVER_INITIATE = 0x1006;
    
    /**
     * SDB ids share the values 0x01 to 0x04 with the pass-thru ids below, so an id alone cannot
     * tell which table it belongs to.
     */
    public final static int SDB_PROGRAM_SELECT_REQUEST = 0x01;
    public final static int SDB_PROGRAM_SELECT_CONFIRM = 0x02;
    public final static int SDB_PROGRAM_SELECT_INDICATION = 0x03;
    public final static int SDB_PROGRAM_SELECT_RESPONSE = 0x04;

    public final static int SDB_USER_ACTIVITY_REPORT = 0x8000;
    public final static int SDB_INIT_REQUEST = 0x8001;
    public final static int SDB_INIT_CONFIRM = 0x8002;
    public final static int SDB_QUERY_REQUEST = 0x8003;
    public final static int SDB_QUERY_CONFIRM = 0x8004;
    public final static int SDB_EVENT_INDICATION = 0x8005;
    public final static int SDB_EVENT_RESPONSE = 0x8006;
    public final static int SDB_AUTO_DISCOVERY_REQUEST = 0x8007;
    public final static int SDB_AUTO_DISCOVERY_CONFIRM = 0x8008;

    public final static int SDB_ACTIVE_CHANNEL_LIST = 0x9000;
    public final static int SDB_CONFIGURATION = 0x9001;

    public final static int PASSTHRU_REQUEST = 0x01;
    public final static int PASSTHRU_INDICATION = 0x02 ;
    public final static int PASSTHRU_RECEIPT_REQUEST = 0x03;
    public final static int PASSTHRU_RECEIPT_CONFIRM = 0x04;
    public final static int PASSTHRU_RECEIPT_INDICATION = 0x05;
    public final static int PASSTHRU_RECEIPT_RESPONSE = 0x06 ;
    
    /**
     * Every report, length and label in this class is read from this decoder.
     */
    public final DSMCCMessageHeaderDecoder dec;

    public DSMCCMessageHeader(TreeNode parent, ByteSequence buffer) throws DecodeException {
        super(parent);
        this.dec = new DSMCCMessageHeaderDecoder(buffer);
        // Without an adaptation header this constructor adds no children of its own.
        if(dec.hasAdaptation())
            this.children = Arrays.asList(new DSMCCAdaptationHeader[]{DSMCCAdaptationHeader.parse(this, 
                    dec.getDSMCCAdaptationHeaderBuffer())});

    }

    /**
     * Dispatch uses only the message id, not the dsmcc type, so id 0x01 always yields an
     * SDBPRogramSelectRequest whatever type the header carried. A DecodeException never escapes:
     * it becomes an ExceptionNode over the same buffer with index -1, and unknown ids become a
     * HexDump labelled with the id in hex.
     */
    public static PacketInterpreter parseMessageBody(int messageId, ByteSequence buffer, TreeNode parent) {
        try {
            switch(messageId) {
                case DOWNLOAD_INFO_RESPONSE: return new DownloadInfoResponse(parent, buffer);
                case DOWNLOAD_DATA_BLOCK: return new DownloadDataBlock(parent, buffer);
                case SDB_INIT_REQUEST: return new SDBInitRequest(parent, buffer);
                case SDB_PROGRAM_SELECT_REQUEST: return new SDBPRogramSelectRequest(parent, buffer);
                case SDB_CONFIGURATION: return new SDBConfiguration(parent, buffer);
                case SDB_ACTIVE_CHANNEL_LIST: return new SDBActiveChannelList(parent, buffer);
                default: return new HexDump("unknown dsmcc message body <"+Util.hex(messageId)+">", parent, buffer);
            }
        } catch(DecodeException e) {
            return new ExceptionNode(parent, -1L, e, buffer);
        }
    }

    /**
     * DSMCCSection uses this length as the offset where the message body starts, so it must cover
     * exactly the header's bytes.
     */
    public long getLength() {
        return dec.buffer.getLength();
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("dsmcc_message_header\n===\n");
        msg.append(baseReport());
        return scrolledTextWithHex(msg, dec.buffer);
    }

    /**
     * Protocol discriminator, transaction id and the two length fields are reported raw. The type
     * and the id are each shown as a number followed by their interpreted meaning.
     */
    public String baseReport() {
        return report(dec, "protocol discriminator") +
                "dsmcc type : "+dec.getdsmccType()+" (means "+interpretDSMCCType(dec.getdsmccType())+")\n"+
                "message id : "+dec.getMessageId()+" (means "+interpretMessageId(dec.getdsmccType(), dec.getMessageId())+")\n"+
                multiReport(dec,"transaction id", "adaptation length", "message length");
    }
    
    /**
     * The label ends with the interpreted message id, for example "dsmcc_message_header.download
     * info response" for type 0x03 with id 0x1002.
     */
    public String treeLabel() {
        return "dsmcc_message_header."+typeString();
    }
    
    public String typeString() {
        return interpretMessageId(dec.getdsmccType(), dec.getMessageId());
    }

    /**
     * Unlisted types are split at 0x80 and printed in decimal: 0x90 gives "user-defined 144",
     * while 0x06 gives "reserved 6".
     */
    public static String interpretDSMCCType(int dsmccType) {
        switch(dsmccType) {
            case DT_USER_TO_NETWORK_CONFIGURATION: return "User-to-Network configuration";
            case DT_USER_TO_NETWORK_SESSION: return "User-to-Network session";
            case DT_DOWNLOAD: return "download";
            case DT_SDB_CHANNEL_CHANGE: return "SDB Channel Change Protocol";
            case DT_USER_TO_NETWORK_PASS_THRU: return "User-to-Network pass-thru";
            default: {
                if (dsmccType >= 0x80) return "user-defined " + dsmccType;
                return "reserved " + dsmccType;
            }
        }
    }
    
    /**
     * Types with no id table, including both User-to-Network configuration and session, fall back
     * to the id in hex with a "0x" prefix.
     */
    public static String interpretMessageId(int dsmccType, int messageId) {
        switch(dsmccType) {
            case DT_DOWNLOAD: return interpretDownloadMessageId(messageId);
            case DT_SDB_CHANNEL_CHANGE: return interpretSDBMessageId(messageId);
            case DT_USER_TO_NETWORK_PASS_THRU: return interpretPassThruMessageId(messageId);
            default: return ("0x" + Util.hex(messageId));
        }
    }
    
    /**
     * Ids outside the six download values are printed in hex, the same fallback the other tables
     * use.
     */
    public static String interpretDownloadMessageId(int messageId) {
        switch (messageId) {
            case DOWNLOAD_INFO_REQUEST: return "download info request";
            case DOWNLOAD_INFO_RESPONSE: return "download info response";
            case DOWNLOAD_DATA_BLOCK: return "download_data_block";
            case DOWNLOAD_DATA_REQUEST: return "download data request";
            case DOWNLOAD_CANCEL: return "download cancel";
            case DOWNLOAD_SERVER_INITIATE: return "download server initiate";
            default: return ("0x" + Util.hex(messageId));
        }
    }

    /**
     * Covers three numeric ranges: the program select messages at 0x01 to 0x04, the 0x8000 group
     * and the two 0x9000 group ids.
     */
    public static String interpretSDBMessageId(int messageId) {
        switch (messageId) {
            case SDB_PROGRAM_SELECT_REQUEST: return "SDB program select request";
            case SDB_PROGRAM_SELECT_CONFIRM: return "SDB program select confirm";
            case SDB_PROGRAM_SELECT_INDICATION: return "SDB program select indication";
            case SDB_PROGRAM_SELECT_RESPONSE: return "SDB program select response";
    
            case SDB_USER_ACTIVITY_REPORT: return "SDB user activity report";
            case SDB_INIT_REQUEST: return "SDB init request";
            case SDB_INIT_CONFIRM: return "SDB init confirm";
            case SDB_QUERY_REQUEST: return "SDB query request";
            case SDB_QUERY_CONFIRM: return "SDB query confirm";
            case SDB_EVENT_INDICATION: return "SDB event indication";
            case SDB_EVENT_RESPONSE: return "SDB event response";
            case SDB_AUTO_DISCOVERY_REQUEST: return "SDB auto discovery request";
            case SDB_AUTO_DISCOVERY_CONFIRM: return "SDB auto discovery confirm";
    
            case SDB_ACTIVE_CHANNEL_LIST: return "SDB active channel list";
            case SDB_CONFIGURATION: return "SDB configuration";
       
            default: return ("0x" + Util.hex(messageId));
        }
    }

    /**
     * Ids outside 0x01 to 0x06 are printed in hex with a "0x" prefix.
     */
    public static String interpretPassThruMessageId(int messageId) {
        switch(messageId) {
            case PASSTHRU_REQUEST: return "PassThru request";
            case PASSTHRU_INDICATION: return "PassThru indication";
            case PASSTHRU_RECEIPT_REQUEST: return "PassThru receipt request";
            case PASSTHRU_RECEIPT_CONFIRM: return "PassThru receipt confirm";
            case PASSTHRU_RECEIPT_INDICATION: return "PassThru receipt indication";
            case PASSTHRU_RECEIPT_RESPONSE: return "PassThru receipt response";
            default: return ("0x" + Util.hex(messageId));
        }
    }
}
