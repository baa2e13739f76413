/*
 * Root tree node for an ISO base media stream. It wraps the input in a WrapperBuffer so nested
 * boxes can recover the whole stream through getMasterBuffer. It then starts a
 * LazyPacketTreeBuilder that fills children with top-level boxes drawn on demand from a
 * BoxIterator. When the builder's run returns, a list of the unrecognized box types the iterator
 * collected is appended to the text document shown in the readout. likely is a cheap static probe
 * of the stream's first bytes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ISOMediaStream
  extends ParentPacketInterpreter<PacketInterpreter.Numbered>
  implements MPEGFileNode
{

  public final static String DESCRIPTION = "ISO base media";

  private final ByteSequence buffer;

  /**
   * Kept so that deactivate can stop the build.
   */
  protected LazyPacketTreeBuilder<PacketInterpreter.Numbered> builder;

  /**
   * Holds the readout text. The constructor writes to it first, and the builder's run appends to
   * it later.
   */
  Document doc;

  public ISOMediaStream(
      final ByteSequence buffer_,
      TreeNode parent_,
      DefaultTreeModel model_)
  {
    super(parent_);
    // WrapperBuffer marks the whole stream so that nested
    // boxes can find it again via getMasterBuffer().
    buffer = new WrapperBuffer(buffer_);
    // Created before the builder, which is given this list to fill.
    children = new ArrayList();

    doc = new PlainDocument();
    appendString(DESCRIPTION + "\n===\n");

    final BoxIterator boxIterator =
        new BoxIterator(buffer, null, model_);

    // Boxes are pulled from the iterator only as the list is read, so large streams are not parsed
    // all at once.
    List<PacketInterpreter.Numbered> rawPackets =
        new LazyListFromIterator<PacketInterpreter.Numbered>(
            boxIterator);

    // run is overridden so the unrecognized-type report is written after the base build returns,
    // using the set as it stands at that point.
    builder =
        new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(
            this, rawPackets, children, model_, "iso media tree builder")
          {
            public void run()
            {
              super.run();
              appendUnknownReport(boxIterator.unrecognizedBoxTypes);
            }
          };

    // Started last, once doc and children exist, because the run fills children and appends to
    // doc.
    builder.start();
  }

  protected void appendUnknownReport(
      Set<Long> unrecognizedBoxTypes)
  {
    if (unrecognizedBoxTypes.isEmpty()) {
      appendString("No unrecognized box types.\n");
    } else {
      StringBuilder msg = new StringBuilder(
          "Unrecognized box types: ");
      // Each type is printed as its text form when maybeStringForUint gives one, or as the decimal
      // number when it returns null. For example, a set holding one type with no text form prints
      // "Unrecognized box types:  <number> .".
      for (Long bt : unrecognizedBoxTypes) {
        msg.append(' ');
        String str = BoxPacket.maybeStringForUint(bt);
        if (null == str) {
          msg.append(bt);
        } else {
          msg.append(str);
        }
      }
      msg.append(" .\n");
      appendString(msg.toString());
    }
  }

  protected void appendString(String msg)
  {
    try {
      // Inserting at the current length appends to the end of the document.
      doc.insertString(doc.getLength(), msg, null);
    } catch (BadLocationException e) {
      // A BadLocationException is printed and swallowed, so that message is dropped and parsing
      // continues.
      e.printStackTrace();
    }
  }

  public void deactivate()
  {
    builder.deactivate();
  }

  public long getLength()
  {
    return buffer.getLength();
  }

  public Component getReadout()
  {
    return scrolledDocumentWithHex(doc, buffer);
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }

  // The box type at byte 4 is "ftyp".
  public static boolean likely(ByteSequence buffer)
  {
    // hasByteAt(7) makes sure bytes 4 through 7 exist before 32 bits are read at bit offset 32.
    return
        buffer.hasByteAt(7) &&
        1718909296L == new CommonDecoder(buffer).long_(32, 32);
  }


  /**
   * A zero-shift view of the whole stream whose only extra behavior is answering the master-buffer
   * key with itself.
   */
  public static class WrapperBuffer
    extends ShiftedSequence
  {
    /**
     * A private object compared by identity, so no other key can collide with it.
     */
    private static final Object MASTER_BUFFER =
        new Object();

    public WrapperBuffer(ByteSequence buffer)
    {
      super(buffer, 0l);
    }

    /**
     * @return this buffer for the master-buffer key, otherwise null.
     */
    public Object getLocalProperty(long offset_, Object key_)
    {
      // Any other key gets null here.
      if (MASTER_BUFFER == key_) return  this;

      return null;
    }
  }

  /**
   * @param buffer_ can be any buffer in an ISO media stream.
   * @return the buffer representing the entire stream.
   * Not any subBuffer, which is just payload.
   */
  public static ByteSequence getMasterBuffer(
      ByteSequence buffer_)
  {
    try {
      // The lookup starts at offset 0 of whatever buffer is given. Any result that is not a
      // ByteSequence, including null, becomes a null return.
      Object rval = buffer_.getProperty(0l, WrapperBuffer.MASTER_BUFFER);
      if (!(rval instanceof ByteSequence)) return null;
      return (ByteSequence) rval;
    } catch (IOException e) {
      // An IOException during the lookup is printed and reported as null.
      e.printStackTrace();
      return null;
    }
  }
}
