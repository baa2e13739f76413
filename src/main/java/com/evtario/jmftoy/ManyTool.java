/*
 * Swing panel for choosing an inspector tool class from a menu and a file from an editable history
 * list, then running that class's static main(String[]) with the file name on a new thread. The
 * last tool and the recent file names persist in the user Preferences node for this package. The
 * file names are stored as one string, with marshal escaping spaces and backslashes and unmarshal
 * reversing it. HistoryListModel keeps the names, most recent first, capped at eight. jigger
 * places the panel in a frame that exits the program when closed.
 */
package com.evtario.jmftoy;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ManyTool extends JPanel {
    protected JComboBox fileField;
    protected JComboBox menu;
    protected HistoryListModel history;

    public ManyTool(Class ...tools) {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        {
            menu = new JComboBox(tools);
            try {
                // Restores the last chosen tool. An empty or unknown class name throws, and the
                // error is ignored, so the menu keeps its default selection.
                menu.setSelectedItem(Class.forName(myPrefsNode().get("tool", "")));
            } catch (ClassNotFoundException ignore) {
            } catch (NoClassDefFoundError ignore) {
            }
            gbc.gridwidth = 2;
            add(menu, gbc);
        }
        Collection<String> remembered = rememberedFilenames();
        history = new HistoryListModel();
        history.setHistory(remembered);
        fileField = new JComboBox(history);
        fileField.setEditable(true);
        // One GridBagConstraints object is reused for every component, so each block resets the
        // fields it needs. Row 0 holds the menu across both columns, row 1 holds the stretching
        // file field and the browse button, and row 2 holds the go button across both columns.
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.fill = gbc.HORIZONTAL;
        gbc.weighty = 1;
        gbc.weightx = 1;
        add(fileField, gbc);
        {
            JButton browse = new JButton(Messages.getString("ManyTool.0"));
            browse.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            popupFileSelector();
                        }
                    });
            gbc.gridx = 1;
            gbc.fill = gbc.NONE;
            gbc.weighty = 0;
            gbc.weightx = 0;
            add(browse, gbc);
        }
        {
            JButton go = new JButton(Messages.getString("ManyTool.1"));
            go.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    go();
                }
            });
            gbc.gridy = 2;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            add(go, gbc);
        }
    }

    public static Collection<String> rememberedFilenames() {
        return unmarshal(myPrefsNode().get("history", ""));
    }

    protected static Preferences myPrefsNode() {
        return Preferences.userNodeForPackage(ManyTool.class);
    }

    /**
     * Does nothing when no tool is selected; otherwise the tool runs on a separate thread, away
     * from the Swing event thread.
     */
    protected void go() {
        Class cl = (Class) menu.getSelectedItem();
        if (null == cl) {
            return;
        }
        final Class tool = cl;
        {
            Runnable r = new Runnable() {
                        public void run() {
                            try {
                                Method m = tool.getMethod("main", String[].class);
                                String fileName = ManyTool.this.fileField.getSelectedItem().toString();
                                // The file is added to the history and saved before main is
                                // invoked, so it is remembered even if the tool then fails.
                                ManyTool.this.history.register(fileName);
                                rememberChoice(tool, ManyTool.this.history.history);
                                // The String[] is wrapped in an Object[] so that invoke passes it
                                // as main's single argument instead of spreading it as varargs.
                                m.invoke(null, new Object[]{new String[]{fileName}});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
            new Thread(r, "invoke " + cl.getName()).start();
        }
    }

    public static void rememberChoice(Class tool, Collection<String> history) {
        Preferences node = myPrefsNode();
        node.put("history", marshal(history));
        node.put("tool", tool.getName());
    }

    protected void popupFileSelector() {
        JFileChooser fc = new JFileChooser();
        // An empty entry starts in the working directory, and an existing file is preselected.
        // Otherwise the path is walked up through its parents until one exists or no parent is
        // left, and the chooser opens there.
        String fileStr = fileField.getSelectedItem().toString();
        if (fileStr.length() < 1) {
            fc.setCurrentDirectory(new File("."));
        } else {
            File file = new File(fileStr);
            if (file.isFile()) {
                fc.setSelectedFile(file);
            } else {
                while (null != file.getParent() && !file.exists()) {
                    file = file.getParentFile();
                }
                fc.setCurrentDirectory(file);
            }
        }
        fc.addChoosableFileFilter(new MPEGFileFilter());
        int rval = fc.showOpenDialog(this);
        if (rval == JFileChooser.APPROVE_OPTION) {
            fileField.setSelectedItem(fc.getSelectedFile().getPath());
        }
    }

    // ----------------------------------------------------------------------
    public static String marshal(Collection<String> history) {
        // Each name has spaces and backslashes escaped with a backslash and is followed by one
        // space. For example, the names [a b] and [c\d] encode as "a\ b c\\d " with a trailing
        // space.
        StringBuffer rval = new StringBuffer();
        for (String path : history) {
            for (int i = 0; i < path.length(); ++i) {
                char ch = path.charAt(i);
                if (ch == ' ' || ch == '\\') {
                    rval.append('\\');
                }
                rval.append(ch);
            }
            rval.append(' ');
        }
        return rval.toString();
    }

    /**
     * A backslash takes the next character literally, and an unescaped space ends a name. Empty
     * names are dropped, so repeated or trailing spaces add nothing, and an empty string gives an
     * empty list. A lone backslash at the very end is kept as an ordinary character.
     */
    public static Collection<String> unmarshal(CharSequence encoded) {
        LinkedList<String> rval = new LinkedList<String>();
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < encoded.length(); ++i) {
            char ch = encoded.charAt(i);
            if (ch == '\\' && i + 1 < encoded.length()) {
                ++i;
                temp.append(encoded.charAt(i));
            } else if (ch == ' ') {
                if (temp.length() > 0) {
                    rval.add(temp.toString());
                }
                temp = new StringBuffer();
            } else {
                temp.append(ch);
            }
        }
        if (temp.length() > 0) {
            rval.add(temp.toString());
        }
        return rval;
    }
    // ----------------------------------------------------------------------

    /**
     * Create a frame and panel for a group of similar MPEG inspectors.
     *
     * @param title the title of the frame.
     * @param tools the tools to put in the menu.
     */
    public static void jigger(String title, Class... tools) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
        ManyTool panel = new ManyTool(tools);
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * The selection is held apart from the list, so an edited name that was never registered can
     * be selected.
     */
    private static class HistoryListModel extends AbstractListModel implements ComboBoxModel {
        LinkedList<String> history = new LinkedList<String>();
        String selected = "";

        public void setHistory(Collection<String> replacement) {
            int oldSize = history.size();
            history = new LinkedList(replacement);
            fireIntervalRemoved(this, 0, oldSize - 1);
            fireIntervalAdded(this, 0, history.size() - 1);
        }

        public Object getElementAt(int index) {
            return history.get(index);
        }

        public int getSize() {
            return history.size();
        }

        public Object getSelectedItem() {
            return selected;
        }

        public void setSelectedItem(Object anItem) {
            selected = (String) anItem;
            // The index range -1, -1 tells the combo box that only the selection changed.
            this.fireContentsChanged(this, -1, -1);
        }

        /**
         * Empty names are ignored. An existing copy is removed, the name is inserted at the front,
         * and once the list exceeds eight entries the oldest is dropped. For example, with eight
         * entries a new name makes nine, and index 8 is removed.
         */
        public void register(String fileName) {
            if (fileName.length() < 1) {
                return;
            }
            int idx = history.indexOf(fileName);
            if (idx >= 0) {
                history.remove(idx);
                fireIntervalRemoved(this, idx, idx);
            }
            history.add(0, fileName);
            fireIntervalAdded(this, 0, 0);
            idx = history.size();
            if (idx > 8) {
                history.removeLast();
                fireIntervalRemoved(this, idx - 1, idx - 1);
            }
        }
    }
}
