/*
 * Parameter type codes used to look up fields in decoded messages; DVB_A045Stream reads client_id,
 * data_id and datagram from data provision messages.
 */
package com.evtario.jmftoy.pi.opencas;

public interface EMMG_MUX {
    
    public final static int client_id = 0x0001;
    public final static int section_TSpkt_flag = 0x0002;
    public final static int data_channel_id = 0x0003;
    public final static int data_stream_id = 0x0004;
    public final static int datagram   = 0x0005;
    public final static int bandwidth  = 0x0006;
    public final static int data_type  = 0x0007;
    public final static int data_id    = 0x0008;
    
    

    /**
     * The error codes occupy a separate range starting at 0x7000.
     */
    public final static int error_status  = 0x7000;
    public final static int error_information = 0x7001;
}
