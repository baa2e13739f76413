/*
 * Drives PacketBrowser and its widgets directly, with no menus or user input. Sample streams come
 * from the streams folder on the test class path. Component trees are searched depth-first to
 * reach the widget under test, and each widget's main is run, its new frames being told apart by
 * title. Frames that exist before a test are remembered, so only the ones it opens are checked and
 * disposed. The PIDTable tests build tables in memory with the fixed menu builder DANCES and check
 * that a chosen action survives a refresh and that a moved button column still renders.
 */
package com.evtario.jmftoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.SpotlightPacketInterpreter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** PacketBrowser's File menu "open file…" and the mains of the widgets the browser shows. */
public class PacketBrowserWidgetsTest {

    /**
     * Opens the sample read-only and hands the RandomAccessFile to the FileByteSequence; it is not
     * closed here.
     */
    private static ByteSequence stream(String name) throws Exception {
        File f = new File(PacketBrowserWidgetsTest.class.getResource("/streams/" + name).toURI());
        return new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath());
    }

    /**
     * Preorder walk: a match is added before its children are visited, so outer components come
     * before the ones nested in them, and siblings keep their container order.
     */
    private static <T> List<T> components(Component c, Class<T> cl, List<T> found) {
        if (cl.isInstance(c)) found.add(cl.cast(c));
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) components(k, cl, found);
        return found;
    }

    /**
     * Returns the first match of that walk; with no match, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static <T> T component(Component c, Class<T> cl) {
        return components(c, cl, new ArrayList<>()).get(0);
    }

    @Test
    public void openFileReplacesTheRootWithTheNewFilesTree() throws Exception {
        PacketBrowser browser = new PacketBrowser(stream("clip-1pic.m2v"), SpotlightPacketInterpreter.STANDARD_PACKET_INTERPRETERS);
        JTree tree = component(browser, JTree.class);
        ByteSequence gxf = stream("clip-8k.gxf");
        // what the menu's TryChangeFile does on the event thread once the chooser has picked a file
        SwingUtilities.invokeAndWait(() -> {
            try {
                browser.changeBuffer(gxf);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The JTree found before changeBuffer is read again, so this passes only if the browser
        // swaps the root of that same tree's model.
        PacketInterpreter root = (PacketInterpreter) tree.getModel().getRoot();
        try {
            assertEquals("GXF stream", root.treeLabel());
            assertTrue(root.getChildCount() > 0);
            assertEquals(AbstractByteSequence.getBufferLabel(gxf), browser.bufferLabel.getText());
        } finally {
            ((MPEGFileNode) root).deactivate(); // the first root was deactivated by changeBuffer
        }
    }

    @Test
    public void widgetMainsShowTheirWindows() throws Exception {
        // Snapshot of the frames that already exist, so leftovers of earlier tests are neither
        // checked nor disposed here.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        try {
            HexTextPane.main(new String[0]);
            PIDTable.main(new String[0]);
            TCPConversationPane.main(new String[0]);
            LazyReport.main(new String[0]); // its button is not pressed: the counter never ends
            List<String> titles = new ArrayList<>();
            for (Frame f : Frame.getFrames()) {
                if (before.contains(f)) continue;
                titles.add(f.getTitle()); // other tests' windows may open meanwhile: the default branch
                switch (f.getTitle()) {
                case "hex text pane test": // the 64 KiB and the 7-byte buffer both start 00 00 01
                    assertEquals(HexTextPane.PES_COLOR, component(f, HexTextPane.class).colorFor(0));
                    break;
                case "testing PID table":
                    PIDTable<?, ?> t = component(f, PIDTable.class);
                    assertEquals(5, t.getRowCount());
                    assertEquals(480, t.getValueAt(1, 0));
                    assertEquals("booty", t.getValueAt(1, 1));
                    break;
                case "TCP conversation pane":
                    assertEquals(47, component(f, TCPConversationPane.class).totalBytes);
                    break;
                case "test lazy report":
                    assertEquals("analyze PCR to compute transport rate", component(f, JButton.class).getText());
                    break;
                default:
                    titles.remove(f.getTitle());
                }
            }
            // Sorting makes the check independent of frame order; the pane's title appears twice
            // because its main opens one window per buffer.
            titles.sort(null);
            assertEquals(Arrays.asList("TCP conversation pane", "hex text pane test", "hex text pane test",
                    "test lazy report", "testing PID table"), titles);
        } finally {
            // Runs even when an assertion fails, so no window this test opened outlives it.
            for (Frame f : Frame.getFrames()) if (!before.contains(f)) f.dispose();
        }
    }

    /**
     * Every PID gets the same three actions and starts on booty, so an action other than booty in
     * a row can only come from setValueAt.
     */
    private static final PIDTable.MenuBuilder<Integer, String> DANCES = new PIDTable.MenuBuilder<Integer, String>() {
        public String getDefaultAction() {
            return "booty";
        }

        public String[] menuOptions(Integer pid) {
            return new String[] { "booty", "shake", "groove" };
        }
    };

    @Test
    public void pidTableRefreshKeepsTheChosenActionOfAPidAfterARemovedOne() {
        PIDTable<Integer, String> t = new PIDTable<>(Arrays.asList(1, 2, 3), DANCES, (pid, action) -> { });
        // Rows follow the list 1, 2, 3, so row 2 is PID 3; column 1 holds the action.
        t.setValueAt("shake", 2, 1);
        // Dropping PID 2 moves PID 3 up to row 1, so the chosen action has to follow the PID
        // rather than stay with the row index.
        t.refresh(Arrays.asList(1, 3));
        assertEquals(3, t.getValueAt(1, 0));
        assertEquals("shake", t.getValueAt(1, 1));
    }

    @Test
    public void pidTableButtonColumnDraggedToTheFrontStillRendersItsButton() {
        // A button callback adds a third model column after PID and action; fire does nothing
        // because the test only renders.
        PIDTable.ButtonCallback<Integer> dump = new PIDTable.ButtonCallback<Integer>() {
            public String getTitle() {
                return "dump";
            }

            public String getLabel() {
                return "dump";
            }

            public void fire(Integer pid) {
            }
        };
        PIDTable<Integer, String> t = new PIDTable<>(Arrays.asList(1, 2), DANCES, (pid, action) -> { }, Arrays.asList(dump));
        t.moveColumn(2, 0); // the view's column 0 is now the model's button column 2
        // The renderer is asked for view column 0; the button comes back only if the table maps
        // that to model column 2 before it picks the renderer.
        Component c = t.prepareRenderer(t.getCellRenderer(1, 0), 1, 0);
        assertTrue(String.valueOf(c), c instanceof JButton);
        assertEquals("dump", ((JButton) c).getText());
    }
}
