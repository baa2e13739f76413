/*
 * Checks the launchers. In ManyTool, choosing a tool and a file and calling go runs that tool's
 * main, and the tool and recent file names persist in user Preferences. MultiTool lists every
 * tool, and DuoTool opens with three tools. Tool records its arguments in ran and wakes any
 * waiting test. The Before and After pair empties the real preference values for each test and
 * then puts them back.
 */
package com.evtario.jmftoy;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The launcher: Go runs the chosen tool's main with the chosen file, and the history and last
 * tool are remembered across starts.
 */
public class ManyToolTest {
	/**
	 * A test waits on this list under its monitor, since a tool's main may run on another thread.
	 */
	static final List<String> ran = new ArrayList<String>();

	/** A tool as ManyTool sees one: a class with a main. */
	public static class Tool {
		public static void main(String[] argv) {
			synchronized (ran) {
				ran.addAll(Arrays.asList(argv));
				ran.notifyAll();
			}
		}
	}

	Preferences node = Preferences.userNodeForPackage(ManyTool.class);
	String savedHistory, savedTool;

	@Before
	public void save() {
		savedHistory = node.get("history", null);
		savedTool = node.get("tool", null);
		// Removing both keys makes each test start as if the launcher had never been used.
		node.remove("history");
		node.remove("tool");
	}

	@After
	public void restore() {
		// A value that was absent before stays absent afterwards, instead of being written as
		// empty.
		if (savedHistory != null) node.put("history", savedHistory); else node.remove("history");
		if (savedTool != null) node.put("tool", savedTool); else node.remove("tool");
	}

	@Test
	public void marshalEscapesSpacesAndBackslashes() {
		Collection<String> names = Arrays.asList("C:\\my files\\a.ts", "b c", "d");
		String s = ManyTool.marshal(names);
		// Backslashes are doubled, spaces are escaped with a backslash, and every name ends with a
		// space.
		assertEquals("C:\\\\my\\ files\\\\a.ts b\\ c d ", s);
		assertEquals(new ArrayList<String>(names), new ArrayList<String>(ManyTool.unmarshal(s)));
		// An empty string gives an empty collection, not one empty name.
		assertTrue(ManyTool.unmarshal("").isEmpty());
	}

	@Test
	public void goRunsTheToolAndRemembersAtMostEightMostRecentFirst() throws Exception {
		ManyTool mt = new ManyTool(Object.class, Tool.class);
		mt.menu.setSelectedItem(Tool.class);
		ran.clear();
		for (int i = 0; i < 10; i++) {
			mt.fileField.setSelectedItem("/streams/file " + i + ".ts");
			mt.go();
			synchronized (ran) {
				// Waits up to 5 seconds for each run to add its argument before starting the next.
				long end = System.currentTimeMillis() + 5000;
				while (ran.size() <= i && System.currentTimeMillis() < end) ran.wait(100);
			}
		}
		// Ten runs record ten arguments, the last at index 9.
		assertEquals("/streams/file 9.ts", ran.get(9));

		// a new start finds the last tool and the history
		ManyTool again = new ManyTool(Object.class, Tool.class);
		assertSame(Tool.class, again.menu.getSelectedItem());
		List<String> history = new ArrayList<String>(ManyTool.rememberedFilenames());
		assertEquals(8, history.size());
		assertEquals("/streams/file 9.ts", history.get(0));
		// Ten files were used and eight kept, newest first: file 9 down to file 2, with files 0
		// and 1 dropped.
		assertEquals("/streams/file 2.ts", history.get(7));
		assertEquals(8, again.fileField.getItemCount());
	}

	@Test
	public void multiToolListsEveryToolAndTheAppletHostShowsIt() {
		Class<?>[] tools = MultiTool.TOOLS();
		List<Class<?>> list = Arrays.asList(tools);
		// The exact count and AvailPlayer's place must be updated whenever MultiTool's list
		// changes.
		assertEquals(48, tools.length);
		assertSame(AvailPlayer.class, tools[1]);
		assertTrue(list.contains(StampStoryboard.class));
		for (Class<?> c : tools) {
			try {
				// getMethod finds only a public main.
				c.getMethod("main", String[].class);
			} catch (NoSuchMethodException e) {
				fail(c + " has no main");
			}
		}
		JFrame frame = MultiToolAppletHost.show();
		try {
			assertNotNull(find(frame.getContentPane(), MultiTool.class));
		} finally {
			frame.dispose();
		}
	}

	@Test(timeout = 30000)
	public void duoToolOpensWithItsThreeToolsAndGoRunsOne() throws Exception {
		DuoTool.main(new String[0]);
		DuoTool dt = null;
		// Takes the first displayable frame that holds a DuoTool; windows from earlier tests that
		// were disposed are not displayable.
		for (Frame f : Frame.getFrames()) if (dt == null && f.isDisplayable()) dt = (DuoTool) find(f, DuoTool.class);
		try {
			assertEquals(3, dt.menu.getItemCount());
			assertSame(MotorolaBombs.class, dt.menu.getItemAt(0));
			assertSame(Spot0LengthAdaptations.class, dt.menu.getItemAt(1));
			assertSame(FindMotorolaLandmine.class, dt.menu.getItemAt(2));
			dt.menu.setSelectedItem(Spot0LengthAdaptations.class);
			dt.fileField.setSelectedItem("src/test/resources/streams/mpeg2.ts");
			dt.go();
			JTextArea report = null;
			// Polls every 100 ms until the report window shows the expected first line; the
			// 30-second timeout bounds the wait.
			while (report == null || !report.getText().startsWith("0 transport packets with a 0-length adaptation field")) {
				Thread.sleep(100);
				for (Frame f : Frame.getFrames())
					if ("0-length adaptations".equals(f.getTitle())) report = (JTextArea) find(f, JTextArea.class);
			}
		} finally {
			// Disposes every open frame, including any left by other tests.
			for (Frame f : Frame.getFrames()) f.dispose();
		}
	}

	/**
	 * Searches depth-first and returns the first match in component order, or null if there is
	 * none.
	 */
	static Component find(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return child;
			if (child instanceof Container) {
				Component f = find((Container) child, type);
				if (f != null) return f;
			}
		}
		return null;
	}
}
