/*
 * Supplies the per-PID choices for a transport stream view, all sharing the helper's packet list,
 * tree parent, tree model and program association catalog. Each PIDAction turns one PID's packets
 * into an interpreter node: nothing, a hex dump, a PES elementary stream, a PSI stream, or a
 * PUSI-split series. MyMenuBuilder offers these actions for a PID and marks PES or PSI as likely
 * from the catalog. MyButtonCallback saves the PID's bytes through a dialog.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.GrepPIDByteSequence2;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.catalog.ProgramAssociationCatalog;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class TransportStreamHelper
{
    /**
     * Shared by all inner action classes, which read these fields when an action runs.
     */
    protected TreeNode parent;
    protected List<PacketInterpreter.Numbered> tpl;
    protected DefaultTreeModel model;
    protected ProgramAssociationCatalog pacat;

    public TransportStreamHelper(
            List<PacketInterpreter.Numbered> tpl,
            TreeNode parent,
            DefaultTreeModel model,
            ProgramAssociationCatalog pacat)
    {
        this.model = model;
        this.pacat = pacat;
        this.parent = parent;
        this.tpl = tpl;
    }

    /**
     * Every fallback hex dump and every save uses this wrapper of the packet list and PID, so they
     * all show the same bytes.
     */
    public ByteSequence concatenatePID(
            int pid)
    {
        return new GrepPIDByteSequence2(
                tpl,
                pid);
    }

    public static String likelyString(
            boolean likely)
    {
        return MPEGElementaryStream.likelyString(likely);
    }

    /**
     * Always marked not likely; the label is set on the dump after it is built.
     */
    public class HexDumpPID implements MPEGTransportStream.PIDAction
    {
        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            ByteSequence buffer = concatenatePID(pid);
            HexDump rval = new HexDump(
                    null,
                    parent,
                    buffer);
            rval.label = label;
            return rval;
        }

        @Override
        public String toString()
        {
            return likelyString(false) + "hex dump";
        }
    }

    /**
     * The likely flag only changes how the menu entry is labeled; go decodes the same way either
     * way.
     */
    public class PES_PID implements MPEGTransportStream.PIDAction
    {
        private final boolean likely;

        public PES_PID(
                boolean likely)
        {
            this.likely = likely;
        }

        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            try
            {
                return new MPEGElementaryStream(
                        model,
                        parent,
                        label,
                        new LazyPESList(
                                parent,
                                tpl,
                                pid),
                        pacat,
                        Integer.valueOf(pid));
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                return new HexDump(
                        e.getMessage(),
                        parent,
                        concatenatePID(pid));
            }
        }

        @Override
        public String toString()
        {
            return likelyString(likely) + "PES packet stream";
        }

    }

    /**
     * Builds a PSIStream. Any RuntimeException during construction falls back to a hex dump
     * showing the message.
     */
    public class PAT_PID implements MPEGTransportStream.PIDAction
    {
        boolean likely;

        public PAT_PID(
                boolean likely)
        {
            this.likely = likely;
        }

        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            try
            {
                return new PSIStream(
                        parent,
                        label,
                        pid,
                        tpl,
                        model);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                ByteSequence buffer = concatenatePID(pid);
                return new HexDump(
                        e.getMessage(),
                        parent,
                        buffer);
            }
        }

        @Override
        public String toString()
        {
            return likelyString(likely) + "PSI stream";
        }

    }

    /**
     * Hands the PID to PUSISplitStream; it is never marked likely.
     */
    public class PUSI_PID implements MPEGTransportStream.PIDAction
    {
        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            return new PUSISplitStream(
                    parent,
                    tpl,
                    pid,
                    model);
        }

        @Override
        public String toString()
        {
            return likelyString(false) + "raw PUSI series";
        }

    }

    /**
     * Like PUSI_PID but uses PseudoPUSISplitStream, labeled as a section series.
     */
    public class P_PUSI_PID implements MPEGTransportStream.PIDAction
    {
        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            return new PseudoPUSISplitStream(
                    parent,
                    tpl,
                    pid,
                    model);
        }

        @Override
        public String toString()
        {
            return likelyString(false) + "section PUSI series";
        }

    }

    /**
     * Static because it uses no helper state. Returning null means no interpreter is built for the
     * PID.
     */
    public static class DoNotDecodePID implements MPEGTransportStream.PIDAction
    {
        @Override
        public CommonPacketInterpreter go(
                int pid,
                String label)
        {
            return null;
        }

        @Override
        public String toString()
        {
            return MPEGTransportStream.likelyString(false) + "default";
        }
    }

    /**
     * Options come in a fixed order: default, hex dump, PES, PSI, raw PUSI, section PUSI. PES is
     * likely only when the catalog has an element for the PID that reports PES. PSI is likely when
     * the catalog calls the PID PSI or its element reports PSI.
     */
    public class MyMenuBuilder implements PIDTable.MenuBuilder<Integer, MPEGTransportStream.PIDAction>
    {
        @Override
        public MPEGTransportStream.PIDAction getDefaultAction()
        {
            return new DoNotDecodePID();
        }

        @Override
        public MPEGTransportStream.PIDAction[] menuOptions(
                Integer pid)
        {
            ProgramMapTableDecoder.ProgramElementDescriptor elt = pacat.findProgramElement(pid);
            MPEGTransportStream.PIDAction[] rval = new MPEGTransportStream.PIDAction[] { new DoNotDecodePID(),
                    new HexDumpPID(),
                    new PES_PID(elt != null && elt.isPES()),
                    new PAT_PID(pacat.isPSI(pid) || (elt != null && elt.isPSI())),
                    new PUSI_PID(),
                    new P_PUSI_PID() };
            return rval;
        }
    }

    /**
     * Shows a "save" button under a "file" title. Firing it saves the PID's concatenated bytes
     * through a dialog anchored on ptablePlus.
     */
    public class MyButtonCallback implements PIDTable.ButtonCallback<Integer>
    {
        private final JPanel ptablePlus;

        public MyButtonCallback(
                JPanel ptablePlus)
        {
            this.ptablePlus = ptablePlus;
        }

        @Override
        public String getTitle()
        {
            return "file";
        }

        @Override
        public String getLabel()
        {
            return "save";
        }

        @Override
        public void fire(
                Integer pid)
        {
            MPEGElementaryStream.dialogSaveBuffer(
                    ptablePlus,
                    concatenatePID(pid));
        }
    }

}
