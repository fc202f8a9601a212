package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.Util;
import com.scigress.procsettings.SettingsValue;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * Base of the plug-ins' settings dialogs: the tabs of {@link #createTabs()} above OK and Cancel. OK runs
 * {@link #onOK}, which validates, writes the bean and disposes; Cancel disposes and marks the dialog cancelled.
 */
public abstract class SettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Checks one value; null means it is fine, otherwise the message to show. */
	public interface Validator {
		String checkError();
	}

	/**
	 * A spinner bound to a settings value and checking that its value lies in [min, max]. The starting value may
	 * lie outside the range; OK then refuses it.
	 */
	public static class SettingsSpinner extends JSpinner implements Validator {

		private static final long serialVersionUID = 1L;

		private final Number min;
		private final Number max;
		private final String label;

		public SettingsSpinner(SettingsDialog owner, SettingsValue value, double min, double max, double step, String label) {
			this(value, min, max, step, label, "0.##########");
		}

		public SettingsSpinner(SettingsDialog owner, SettingsValue value, int min, int max, int step, String label) {
			this(value, min, max, step, label, "0");
		}

		private SettingsSpinner(SettingsValue value, Number min, Number max, Number step, String label, String pattern) {
			// The model has no bounds (null minimum and maximum), so the spinner accepts
			// out-of-range values and checkError enforces the range on OK. A stored value that
			// does not parse starts at min.
			super(new SpinnerNumberModel(parse(value, min), null, null, step));
			this.min = min;
			this.max = max;
			this.label = label;
			JSpinner.NumberEditor editor = new JSpinner.NumberEditor(this, pattern);
			setEditor(editor);
			final DecimalFormat format = editor.getFormat();
			// Every change writes the value back in the editor's pattern, e.g. the double 2.0 is
			// stored as "2" and 2.5 as "2.5".
			addChangeListener(e -> value.replace(format.format(getValue())));
		}

		private static Number parse(SettingsValue value, Number min) {
			try {
				double number = Util.parseDouble(value.toString());
				// With int bounds the number is truncated, e.g. "3.7" starts as 3, so the model
				// holds an Integer like its step.
				return (min instanceof Integer) ? (Number) Integer.valueOf((int) number) : (Number) Double.valueOf(number);
			} catch (NumberFormatException e) {
				return min;
			}
		}

		@Override
		public String checkError() {
			String error = label + " " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") + " (" + min + " - " + max + ")";
			try {
				// The typed text is committed first, so text not yet committed is the value
				// checked; text that does not parse fails.
				commitEdit();
			} catch (ParseException e) {
				return error;
			}
			double number = ((Number) getValue()).doubleValue();
			return (number < min.doubleValue() || number > max.doubleValue()) ? error : null;
		}
	}

	/**
	 * Checks that the number in a formatted field lies in [min, max]; text the formatter cannot parse passes.
	 * The bounds stay boxed as given (Integer, Long or Double).
	 */
	public static class MinMaxTextFieldValidator implements Validator {

		protected JFormattedTextField ftf;
		protected String propertyName;
		protected Number minValue;
		protected Number maxValue;

		public MinMaxTextFieldValidator(JFormattedTextField ftf, String propertyName, Number minValue, Number maxValue) {
			this.ftf = ftf;
			this.propertyName = propertyName;
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		@Override
		public String checkError() {
			try {
				double number = ((Number) ftf.getFormatter().stringToValue(ftf.getText())).doubleValue();
				if (number >= minValue.doubleValue() && number <= maxValue.doubleValue()) {
					return null;
				}
				return propertyName + " " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") + " (" + minValue + " - " + maxValue + ")";
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/** Run by the OK button. */
	protected java.awt.event.ActionListener onOK;

	private final List<Validator> validators = new ArrayList<Validator>();
	/**
	 * Stays false when OK disposes the dialog or when it is closed from the window frame.
	 */
	private boolean cancelled;

	public SettingsDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public SettingsDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/** The dialog's tabs. */
	protected abstract JTabbedPane createTabs();

	/** Builds the content: the tabs above OK and Cancel. */
	protected void initDialog() {
		getContentPane().add(createTabs(), BorderLayout.CENTER);
		JButton ok = new JButton(ResourceManager.getResource("OK"));
		// onOK is read when the button is pressed, not here, so a subclass may assign it after
		// initDialog; it must be set by then.
		ok.addActionListener(e -> onOK.actionPerformed(e));
		JButton cancel = new JButton(ResourceManager.getResource("CANCEL"));
		cancel.addActionListener(e -> {
			// Set before dispose so wasCancelled is already true when a modal setVisible returns.
			cancelled = true;
			dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in any field presses OK.
		getRootPane().setDefaultButton(ok);
	}

	/** Hook that fills the widgets from the bean. */
	protected void populateDialog() {
	}

	/** Hook that copies the widgets into the bean. */
	protected void populateBean() {
	}

	protected void addValidator(Validator validator) {
		validators.add(validator);
	}

	/** Runs every validator; shows the first message and returns false, or returns true when all pass. */
	protected boolean checkValidators() {
		// Validators run in the order they were added; after the first failure the rest are not
		// run, so only one message shows.
		for (Validator validator : validators) {
			String error = validator.checkError();
			if (error != null) {
				JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Pulls the number of a field into [min, max].
	 * @throws NumberFormatException when the text is no number
	 */
	protected void clampValues(JFormattedTextField field, double min, double max) {
		// A value inside the range is left as typed; only one outside is replaced by the bound,
		// e.g. 12 with max 10 becomes 10.
		double value = Util.parseDouble(field.getText());
		if (value < min) {
			field.setValue(min);
		} else if (value > max) {
			field.setValue(max);
		}
	}

	/** True when the dialog was left with Cancel. */
	public boolean wasCancelled() {
		return cancelled;
	}
}
