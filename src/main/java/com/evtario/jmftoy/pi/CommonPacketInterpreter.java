package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Base for tree nodes, with Swing helpers for readouts and reflective field reporting.
 */
public abstract class CommonPacketInterpreter implements PacketInterpreter {
	protected TreeNode parent;

	/**
	 * 
	 * @param parent
	 */
	public CommonPacketInterpreter(TreeNode parent) {
		this.parent = parent;
	}

	public void setParent(PacketInterpreter parent) {
		this.parent = parent;
	}

	public TreeNode getParent() {
		return parent;
	}

	public static JScrollPane scrolledText(String text) {
		JTextArea view = new JTextArea(text);
		view.setEditable(false);
		view.setLineWrap(true);
		view.setWrapStyleWord(true);
		return new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public static JScrollPane scrolledDocument(Document document) {
		JTextComponent view;
		if (document instanceof StyledDocument ) {
			view = new JTextPane((StyledDocument) document);
			// Styled documents get a fixed 600x400 preferred size. Plain ones wrap at word
			// boundaries instead.
			view.setPreferredSize(new Dimension(600, 400));
		} else {
			JTextArea view_ = new JTextArea(document);
			view_.setLineWrap(true);
			view_.setWrapStyleWord(true);
			view = view_;
		}
		view.setEditable(false);
		return new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	/**
	 * build a Component that divides the Container into a top section, showing the text,
	 * and a bottom section showing the hex dump.
	 * 
	 * @param text
	 * @param buffer
	 */
	public static Container scrolledTextWithHex(String text, ByteSequence buffer) {
		return scrolledTextWithHex(text, buffer, null );
	}
	public static Container scrolledTextWithHex(String text, ByteSequence buffer, long[] partitions) {
		final JScrollPane textComponent = scrolledText(text);
		final JScrollPane hexComponent = new JScrollPane(new HexTextPane(
				buffer, partitions));
		Container rval = topAndBottom(textComponent, hexComponent);
		return rval;
	}

	public static Container scrolledDocumentWithHex(Document doc, ByteSequence buffer) {
		return scrolledDocumentWithHex(doc, buffer, null );
	}
	public static Container scrolledDocumentWithHex(Document doc, ByteSequence buffer, long[] partitions) {
		final JScrollPane textComponent = scrolledDocument(doc);
		final JScrollPane hexComponent = new JScrollPane(new HexTextPane(
				buffer, partitions));
		Container rval = topAndBottom(textComponent, hexComponent);
		return rval;
	}

	/**
	 * @param textComponent
	 * @param hexComponent
	 * @return a panel with the text above the hex dump
	 */
	public static Container topAndBottom(final JScrollPane textComponent,
			final JScrollPane hexComponent) {
		Container rval = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// Fixed gridx with default gridy places each added pane below the one before.
		gbc.gridx = 0;
		gbc.weightx = 1;
		// Extra height is shared in proportion to preferred heights capped at 400. For example,
		// text 100 and hex 2000 give weights 100 and 400, so text gets one fifth.
		gbc.weighty = Math.min(400, textComponent.getPreferredSize().height );
		rval.add(textComponent, gbc);
		gbc.weighty = Math.min(400, hexComponent.getPreferredSize().height );
		rval.add(hexComponent, gbc);
		return rval;
	}

	/**
	 * build a Component that divides the Container into a top section, showing the text,
	 * and a bottom section showing the hex dump.
	 * 
	 * @param text
	 * @param buffer
	 */
	public static Container scrolledTextWithHex(CharSequence text, ByteSequence buffer) {
		return scrolledTextWithHex( text.toString(), buffer, null );
	}
	public static Container scrolledTextWithHex(CharSequence text, ByteSequence buffer, long[] partitions) {
		return scrolledTextWithHex( text.toString(), buffer, partitions );
	}

	public static JScrollPane scrolledText(CharSequence b) {
		return scrolledText(b.toString());
	}

	public static final Object[] NO_ARGS = {};

	/**
	 * Looks up, case-insensitively with spaces removed, first has<label>, then get<label>, then a
	 * public field. For example, "CC count" becomes "hascccount" and "getcccount".
	 */
	public static String report(Object decoder, String label) {
		Method has = findZeroArgumentMethod(decoder, "has" + Util.withoutWhitespace(label).toLowerCase() );
		if( has != null ) {
			try {
				// A false has-method hides the line. If calling it fails, the trace is printed and
				// reporting goes on as if it were true.
				Boolean rval = (Boolean) has.invoke(decoder, NO_ARGS );
				if( !rval.booleanValue() )
					return "";
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		String lcmn = "get" + Util.withoutWhitespace(label).toLowerCase();
		Method match = findZeroArgumentMethod(decoder, lcmn);

		if (match != null) {
			try {
				Object rval = match.invoke(decoder, NO_ARGS );
				return label + " : " + rval + '\n';
			} catch (IllegalAccessException e) {
				throw new UndeclaredThrowableException(e, "programmer error");
			} catch (IllegalArgumentException e) {
				throw new UndeclaredThrowableException(e, "programmer error");
			} catch (InvocationTargetException e) {
				// Rethrows the getter's own exception, not the reflection wrapper.
				throw new UndeclaredThrowableException(e.getCause(), "programmer error");
			}
		}
		
		Field member = findField(decoder, Util.withoutWhitespace(label).toLowerCase() );
		if (member == null) {
			// Every label must match a has or get method or a public field, or reporting fails
			// here.
			throw new NullPointerException(MessageFormat.format(
					Messages.getString("CommonPacketInterpreter.3"), label)); //$NON-NLS-1$
		}
		try {
			Object rval = member.get(decoder);
			// A null field prints nothing, the way a false has-method does.
			if( rval == null )
				return "";
			return label + " : " + rval + '\n';
		} catch (IllegalAccessException e) {
			throw new UndeclaredThrowableException(e, "programmer error");
		} catch (IllegalArgumentException e) {
			throw new UndeclaredThrowableException(e, "programmer error");
		}
	}

	/**
	 * Concatenates reports in label order; any label that resolves to nothing fails the whole
	 * call.
	 */
	public static String multiReport(Object decoder, String... labels) {
		StringBuilder rval = new StringBuilder();
		for( String label : labels ) {
			rval.append( report( decoder, label ) );
		}
		return rval.toString();
	}

	/**
	 * @param decoder
	 * @param lcmn
	 * @return the public instance method without parameters whose lowercased name is lcmn, or null
	 */
	public static Method findZeroArgumentMethod(Object decoder, String lcmn) {
		Class<?> cl = decoder.getClass();
		Method[] ms = cl.getMethods();
		Method match = null;
		for (Method m : ms) {
			if (Modifier.isStatic(m.getModifiers()))
				continue;
			// getMethods lists public members, including inherited ones, in no set order. If two
			// names differ only in case, either may be picked.
			if (Modifier.isPublic(m.getModifiers())
					&& 0 == m.getParameterTypes().length
					&& m.getName().toLowerCase().equals(lcmn)) {
				match = m;
				break;
			}
		}
		return match;
	}

	/**
	 * @param decoder
	 * @param lcmn
	 * @return the public instance field whose lowercased name is lcmn, or null
	 */
	public static Field findField(Object decoder, String lcmn) {
		Class<?> cl = decoder.getClass();
		Field[] fs = cl.getFields();
		for (Field rval : fs) {
			if (Modifier.isStatic(rval.getModifiers())) {
				continue;
			}
			if (Modifier.isPublic(rval.getModifiers())
					&& rval.getName().toLowerCase().equals(lcmn)) {
				return rval;
			}
		}
		return null;
	}

	/**
	 * Interface to a method to make an intermediate parent
	 */
	public interface Fabricator {
		public FrobbableParentPacketInterpreter fabricateParent(PacketInterpreter parent); 
	}
	/**
	 * parent rules for findOrMakeParent
	 */
	static public class ParentRules {
		Class parentClass;
		Fabricator fabricator;
		public ParentRules( Class parentClass, Fabricator fabricator ) {
			this.parentClass = parentClass;
			this.fabricator = fabricator;
		}
		public ParentRules( Class parentClass ) {
			this( parentClass, null );
		}
	}

	/**
	 * Find or make a parent and all its ancestors
	 * 
	 * @param pc
	 * @param uber
	 * @param cursor
	 * @param map
	 * @param model
	 * @return
	 */
	public static FrobbableParentPacketInterpreter findOrMakeParent(
			Class pc, FrobbableParentPacketInterpreter uber,
			PacketInterpreter cursor, 
			Map<Class, ParentRules> map,
			DefaultTreeModel model) {
		ParentRules pr = map.get(pc);
		if( null == pr ) {
			// Classes without rules go straight under uber.
			return uber;
		}

		/**
		 * see if our parent is already present
		 */
		FrobbableParentPacketInterpreter found = huntParent( cursor, pr.parentClass );
		// An existing ancestor of the required class is reused, so repeated calls do not insert
		// duplicate parents.
		if( null != found ) {
			return found;
		}

		/**
		 * first recurse upwards, then fabricate downwards...
		 */
		FrobbableParentPacketInterpreter ancestor = findOrMakeParent( pr.parentClass, uber, cursor, map, model );
		if( null == pr.fabricator ) {
			/**
			 * no fabricator, so don't insert one...
			 */
			return ancestor;
		} else {
			FrobbableParentPacketInterpreter rval = pr.fabricator.fabricateParent( ancestor );
			// The new parent is added through the model, so the tree view gets the insertion.
			ancestor.addChild(rval, model);
			return rval;
		}
	}

	/**
	 * Go up the tree until we find a PI that is assignable to the param class
	 * @param node
	 * @param aClass
	 * @return
	 */
	private static FrobbableParentPacketInterpreter huntParent(
			PacketInterpreter node, Class<? extends PacketInterpreter> aClass) {
		// Returns null when no ancestor matches. A match must also be a
		// FrobbableParentPacketInterpreter, or the cast throws.
		while( null != node && !aClass.isInstance(node) ) {
			node = (PacketInterpreter) node.getParent();
		}
		return (FrobbableParentPacketInterpreter) node;
	}

	/**
	 * @param msg
	 * @param rows
	 * @param colz
	 * @param buffer
	 * @return a panel with the text, a table and the hex dump
	 */
	public static Component scrolledText_Table_Hex(StringBuffer msg,
			Object[][] rows, final String[] colz, ByteSequence buffer) {
		// One column with three equal-height rows: text, table, then hex.
		JPanel p = new JPanel( new GridLayout( 0, 1 ) );
		p.add( scrolledText( msg ) );
		p.add(new JScrollPane(new JTable( rows, colz )) );
		
		p.add( new JScrollPane( new HexTextPane( buffer ) ) );
		return p;
	}

	/**
	 * @param string
	 * @return the icon, or null if it cannot be loaded
	 */
	public static Icon grabIcon(String string) {
		try {
		// Resolved relative to this class's package. Any failure is printed and gives null.
		URL u = CommonPacketInterpreter.class.getResource("icons/" + string ); //$NON-NLS-1$
		return new ImageIcon( u );
		} catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}
	
}
