/*
 * A panel showing the buffer length and current window, with text fields to type a new start and
 * length. Pressing Enter in either field parses both values, saves the length under
 * INSPECTION_COUNT_PREFS_KEY when preferences are given, passes both values to the subclass's
 * doMyThing, and then refreshes the status text. Any failure in those steps shows an error dialog
 * and leaves the status as it was.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.Util;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel that allows the user to choose the start and length
 * of the part of the buffer to inspect.
 */

public abstract class SpotlightPanelCore
	extends
		JPanel
	implements ActionListener
{
	public SpotlightPanelCore(final long bufferLength, long inspectionStart, long inspectionLength,
			Preferences preferences)
	{
		super(new GridBagLayout());
		// Used only in the status text; typed windows are not checked against it.
		this.bufferLength = bufferLength;

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridy = 0;
		// Row 0 is the status text spanning all four columns; the next two rows hold the start
		// field and then the length field with its " bytes" suffix.
		gbc.gridwidth = 4;
		gbc.weightx = 1.0;
		sentences = new JPanel(new FlowLayout());
		sentences.setBorder(BorderFactory.createEtchedBorder());
		add(sentences, gbc);

		gbc.gridy++;
		gbc.weightx = 0.25;
		gbc.gridwidth = 1;
		add(new JLabel("Change to start at "), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		startField = new JTextField(12);
		add(startField, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.25;

		gbc.gridy++;
		add(new JLabel(" and continue for "), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		lengthField = new JTextField(12);
		add(lengthField, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.25;
		add(new JLabel(" bytes"), gbc);

		// A JTextField fires its action when the user presses Enter, so either field applies both
		// values.
		startField.addActionListener(this);
		lengthField.addActionListener(this);

		// updateStatus does not read preferences, so assigning it afterwards is fine.
		updateStatus(inspectionStart, inspectionLength);
		this.preferences = preferences;
	}

	protected void updateStatus(long inspectionStart, long inspectionLength)
	{
		String msg = MessageFormat.format("File is {0} bytes long.\n" +
				"Currently inspecting file starting at byte {1}\n" +
				" and continuing for {2} bytes.", bufferLength, inspectionStart, inspectionLength);
		setSentences(msg);

		// Note that text field updates do _not_ trigger an actionPerformed().

		startField.setText(inspectionStart + "");
		// Setting the text here keeps the fields equal to the window that was applied last.
		lengthField.setText(inspectionLength + "");
		sentences.invalidate();
	}

	public void setSentences(String msg) {
		/**
		 * One label per sentence row.
		 */
		List<String> lines = Util.split('\n', msg);
		// Each line of the message becomes one JLabel, in order.
		JLabel sentenceLabels[] = new JLabel[lines.size()];
		for (int i = 0; i < sentenceLabels.length; i++) {
			sentenceLabels[i] = new JLabel(lines.get(i));
		}
		// Old labels are removed first, so repeated calls replace the text rather than adding to
		// it.
		sentences.removeAll();
		for (JLabel label: sentenceLabels) {
			sentences.add(label);
		}
	}

	// --------------------------------
	// COMMANDS
	// --------------------------------

	public void actionPerformed(ActionEvent e) {
		try {
			// A bad start fails before anything is saved or applied; the length is saved before
			// doMyThing runs, so it stays saved even if doMyThing throws.
			long inspectionStart = parseNumber(startField.getText());
			long inspectionLength = parseNumber(lengthField.getText());
			if (null != preferences) {
				preferences.put(INSPECTION_COUNT_PREFS_KEY, Long.toString(inspectionLength));
			}

			doMyThing(inspectionStart, inspectionLength);
			updateStatus(inspectionStart, inspectionLength);
		} catch (Exception e1) {
			// Parse errors and any exception from doMyThing end up here, and the fields keep
			// whatever the user typed.
			JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Doh!",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Given the parsed window; the panel does not limit either value.
	 */
	public abstract void doMyThing(long start, long length);

	public long parseNumber(String text) throws IOException {
		// Surrounding spaces are trimmed, so " 188 " gives 188, while signs are left to
		// Long.parseLong and non-numeric text throws NumberFormatException.
		return Long.parseLong(text.trim());
	}

	// --------------------------------
	// FIELDS
	// --------------------------------


	protected JPanel sentences;

	protected JTextField startField;
	protected JTextField lengthField;

	public final long bufferLength;

	public Preferences preferences;
	/**
	 * The length is stored as a string, which Preferences.getLong in SpotlightPacketInterpreter
	 * parses back.
	 */
	public static final String INSPECTION_COUNT_PREFS_KEY = "inspectionCount";
}
