/*
 * Main window that loads description and code pairs from a text file, shows them one at a time,
 * and sends the displayed code through USBUIRT. The shared index into codes is the single source
 * of position: first, prev, next, last and the go-to field change it, and setCode brings the combo
 * box, text area and go-to field into line with it. Each device action calls open() first, which
 * opens the device lazily and loads its LED config. Sends run off the event thread, either one at
 * a time through transmit0 or in a loop while the play toggle is selected.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import util.USBUIRT;
import util.USBUIRT.Format;
import util.USBUIRT.UIRTConfig;
import util.USBUIRT.UIRTException;

public class USBUIRTApp extends JFrame {

/**
 * The bundle supplies every label, and error text looked up by an exception's class name.
 */
static ResourceBundle rb = ResourceBundle.getBundle("USBUIRT");

/**
 * True once USBUIRT.open has succeeded; open() sets it and close() clears it.
 */
private boolean open;
/**
 * Zero-based position in codes of the entry on screen. The go-to field can store a value outside
 * the list, and setCode then ignores it.
 */
private int index;
/**
 * MakeHexCode entries in file order, kept in the same order as the items of cboDesc.
 */
ArrayList codes = new ArrayList();
private JTextField txtRepeat;
JTextField txtWait;
private JTextArea txtCode;
private JComboBox cboFormat;
private JComboBox cboDesc;
private JButton ledState;
private JTextField txtGoTo;
private JLabel lblInfo;


static final int LED_DISABLED = 0;
static final int LED_READY = 1;
static final int LED_ACTIVE = 2;
/**
 * Indexed by the LED_ constants; an entry is null when getIcon cannot find its image.
 */
static final ImageIcon[] ledIcons = {
	getIcon("/led_disabled.gif"),
	getIcon("/led_ready.gif"),
	getIcon("/led_active.gif")
};

/**
 * Follows the same LED_ order as ledIcons, so one state number picks both icon and text.
 */
private static final String[] ledStates = {
	rb.getString("disabled"),
	rb.getString("ready"),
	rb.getString("active")
};

/**
 * Read from the device in open(); the LED checkboxes change it and write it back.
 */
private UIRTConfig config;
private JCheckBox cbkLedRX;
private JCheckBox cbkLedTX;

public USBUIRTApp() {
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setTitle(rb.getString("title"));

	JPanel content = (JPanel)getContentPane();
	content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	content.setLayout(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets = new Insets(4, 4, 4, 4);
	constraints.gridy = 0;

	//
	// File selection.
	//
	constraints.anchor = GridBagConstraints.EAST;
	content.add(new JLabel(rb.getString("file") + ":"), constraints);

	final JFileChooser chooser = new JFileChooser();
	final JLabel lblFile = new JLabel();

	constraints.anchor = GridBagConstraints.CENTER;
	constraints.gridwidth = 2;
	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	content.add(lblFile, constraints);

	JButton btnOpen = new JButton(getIcon("/open.gif"));
	btnOpen.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int returnVal = chooser.showOpenDialog(USBUIRTApp.this);

			// loadFile resets index to 0, so setCode then shows the first entry of the new file.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				loadFile(file);
				lblFile.setText(file.getAbsolutePath());
				setCode();
			}
		}
	});
	constraints.gridwidth = 1;
	constraints.weightx = 0;
	constraints.fill = GridBagConstraints.NONE;
	content.add(btnOpen, constraints);

	//
	// Code selection.
	//
	constraints.gridy++;
	constraints.anchor = GridBagConstraints.EAST;
	content.add(new JLabel(rb.getString("desc") + ":"), constraints);
	cboDesc = new JComboBox();
	cboDesc.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// A change of selection also fires DESELECTED for the old item, so only SELECTED is
			// handled.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				index = cboDesc.getSelectedIndex();
				setCode();
			}
		}
	});
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	content.add(cboDesc, constraints);

	//
	// Code format & code.
	//
	constraints.gridy++;
	constraints.weightx = 0;
	constraints.gridwidth = 1;
	constraints.fill = GridBagConstraints.NONE;

	constraints.anchor = GridBagConstraints.NORTHEAST;
	content.add(new JLabel(rb.getString("code") + ":"), constraints);

	constraints.anchor = GridBagConstraints.NORTH;
	// getFormat returns the chosen entry, which is used both for sending and for learning.
	cboFormat = new JComboBox(new Format[] {USBUIRT.PRONTO, USBUIRT.RAW});
	content.add(cboFormat, constraints);

	txtCode = new JTextArea();
	txtCode.setLineWrap(true);
	txtCode.setWrapStyleWord(true);
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	// The code area spans two rows and takes all spare width and height.
	constraints.gridheight = 2;
	constraints.weightx = 1;
	constraints.weighty = 1;
	constraints.fill = GridBagConstraints.BOTH;
	content.add(new JScrollPane(txtCode), constraints);

	//
	// LED configuration & status.
	//
	JPanel configPanel = new JPanel(new GridLayout(0, 1));
	configPanel.add(new JLabel(rb.getString("configure")));
	cbkLedRX = new JCheckBox(rb.getString("ledrx"));
	cbkLedRX.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			try {
				// Changes are written only if the device is or can be opened. When open() itself
				// sets this box from the device config, the listener also runs if the state
				// changes; the device is already open and config already loaded, so the same value
				// is written back.
				if (open()) {
					config.setLedRX(cbkLedRX.isSelected());
					USBUIRT.setUIRTConfig(config);
				}
			} catch (UIRTException ex) {
				handleException(ex);
			}
		}
	});
	configPanel.add(cbkLedRX);
	cbkLedTX = new JCheckBox(rb.getString("ledtx"));
	cbkLedTX.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			try {
				if (open()) {
					config.setLedTX(cbkLedTX.isSelected());
					USBUIRT.setUIRTConfig(config);
				}
			} catch (UIRTException ex) {
				handleException(ex);
			}
		}
	});
	configPanel.add(cbkLedTX);

	ledState = new JButton();
	ledState.setBorderPainted(false);
	ledState.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				// Clicking the LED button toggles the device between open and closed.
				if (!open) {
					open();
				} else {
					close();
				}
			} catch (Exception ex) {
				handleException(ex);
			}
		}
	});
	configPanel.add(ledState);

	constraints.gridy++;
	constraints.gridx = 0;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.gridheight = 3;
	constraints.gridwidth = 2;
	constraints.anchor = GridBagConstraints.SOUTHWEST;
	constraints.fill = GridBagConstraints.NONE;
	content.add(configPanel, constraints);

	//
	// Learn & transmit buttons.
	//
	JPanel capturePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JButton btnCapture = new JButton(rb.getString("capture"));
	btnCapture.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				// The dialog is modal, so setVisible(true) blocks here until the learn ends or the
				// dialog is closed.
				if (open()) {
					new CaptureDialog(USBUIRTApp.this).setVisible(true);
				}
			} catch (UIRTException ex) {
				handleException(ex);
			}
		}
	});
	capturePanel.add(btnCapture);

	JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	sendPanel.add(new JLabel(rb.getString("repeat") + ":"), constraints);
	txtRepeat = new JTextField(4);
	sendPanel.add(txtRepeat);
	sendPanel.add(new JLabel(rb.getString("wait") + ":"), constraints);
	txtWait = new JTextField(4);
	sendPanel.add(txtWait);
	JButton btnSend = new JButton(rb.getString("send"));
	btnSend.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			transmit0();
		}
	});
	sendPanel.add(btnSend);

	constraints.gridy++;
	constraints.gridx = 2;
	constraints.gridheight = 1;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	JPanel rowPanel = new JPanel(new BorderLayout());
	rowPanel.add(capturePanel, BorderLayout.WEST);
	rowPanel.add(sendPanel, BorderLayout.EAST);
	content.add(rowPanel, constraints);

	//
	// Show next/prev navigation buttons.
	//
	JPanel navPanel = new JPanel(new GridLayout(1, 0, 5, 5));
	JButton btnFirst = new JButton(getIcon("/first.gif"));
	btnFirst.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				first();
				transmit0();
			}
		}
	});
	navPanel.add(btnFirst);
	JButton btnPrev = new JButton(getIcon("/prev.gif"));
	btnPrev.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				prev();
				transmit0();
			}
		}
	});
	navPanel.add(btnPrev);

	txtGoTo = new JTextField(4);
	txtGoTo.setHorizontalAlignment(JTextField.RIGHT);
	txtGoTo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				try {
					// The field is one-based: typing 3 selects index 2. Text that is not a number
					// is ignored.
					index = Integer.parseInt(txtGoTo.getText()) - 1;
					setCode();
				} catch (NumberFormatException ex) {
				}
			}
		}
	});
	JPanel gotoPanel = new JPanel();
	gotoPanel.add(txtGoTo);
	navPanel.add(gotoPanel);

	final ImageIcon[] icons = {
		getIcon("/pause.gif"),
		getIcon("/play.gif")
	};
	// Starts unselected with the play icon; the pause icon is shown while the loop runs.
	final JToggleButton btnPlay = new JToggleButton(icons[1], false);
	btnPlay.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				if (btnPlay.isSelected()) {
					btnPlay.setIcon(icons[0]);
					new Thread() {
						public void run() {
							// The loop checks the toggle on each pass, so deselecting it stops
							// after the current wait.
							while (btnPlay.isSelected()) {
								next();

								try {
									// transmit runs directly on this thread, so each send finishes
									// before the wait starts.
									transmit();
								} catch (UIRTException ex) {
									// After an error the user is asked whether to continue;
									// answering No deselects the toggle and ends the loop.
									btnPlay.setSelected(JOptionPane.showConfirmDialog(
											USBUIRTApp.this,
											rb.getString(ex.getClass().getName()) + "\n" +
											rb.getString("continue"),
											rb.getString("error"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION);
								}

								// The wait is in seconds and defaults to 3. Invalid text is
								// replaced by 3, and "5" gives a 5000 ms sleep.
								int wait = 3;
								try {
									wait = Integer.parseInt(txtWait.getText());
								} catch (NumberFormatException ex) {
									txtWait.setText(String.valueOf(wait));
								}

								try {
									Thread.sleep(wait * 1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}
					}.start();
				} else {
					btnPlay.setIcon(icons[1]);
				}
			} else {
				// With no codes loaded, the toggle is undone at once and nothing starts.
				btnPlay.setSelected(false);
			}
		}
	});
	navPanel.add(btnPlay);

	JButton btnNext = new JButton(getIcon("/next.gif"));
	btnNext.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				next();
				transmit0();
			}
		}
	});
	navPanel.add(btnNext);
	JButton btnLast = new JButton(getIcon("/last.gif"));
	btnLast.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (codes.size() > 0) {
				last();
				transmit0();
			}
		}
	});
	navPanel.add(btnLast);

	constraints.gridy++;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	content.add(navPanel, constraints);

	//
	// Show info label.
	//
	lblInfo = new JLabel(" ");
	constraints.gridy++;
	constraints.gridx = 0;
	constraints.anchor = GridBagConstraints.WEST;
	content.add(lblInfo, constraints);

	addWindowListener(new WindowAdapter() {
		public void windowClosed(WindowEvent e) {
			close();
		}
	});

	//
	// Open UIRT interface and display the UIRT info.
	//
	cbkLedRX.setEnabled(false);
	cbkLedTX.setEnabled(false);
	setLedState(LED_DISABLED);

	setSize(600, 400);
	// The window is shown first; if opening the device fails, an error dialog appears and the
	// window stays up with the LED disabled.
	setVisible(true);
	try {
		open();
	} catch (UIRTException ex) {
		handleException(ex);
	}
}

/**
 * Returns an ImageIcon, or null if the path was invalid.
 */
private static ImageIcon getIcon(String name) {
	// The leading slash resolves the name from the class path root.
	URL url = USBUIRTApp.class.getResource(name);
	if (url != null) {
		return new ImageIcon(url);
	}
	return null;
}

public void setCode(String code) {
	txtCode.setText(code);
}

public Format getFormat() {
	return (Format)cboFormat.getSelectedItem();
}

/**
 * Lines are read in pairs, a description followed by its code; an odd last line gets a null code.
 * On an error, the entries read so far stay loaded and the stack trace is printed.
 */
private void loadFile(File file) {
	try {
		index = 0;
		codes.clear();
		cboDesc.removeAllItems();

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				MakeHexCode mhc = new MakeHexCode(line, reader.readLine());
				codes.add(mhc);
				cboDesc.addItem(mhc);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private void setCode() {
	// An empty list or an out-of-range index leaves the view unchanged.
	if ((codes.size() > 0) && (index >= 0) && (index <= codes.size() - 1)) {
		MakeHexCode mhc = (MakeHexCode)codes.get(index);
		cboDesc.setSelectedIndex(index);
		txtCode.setText(mhc.code);
		txtCode.setCaretPosition(0);
		txtGoTo.setText(String.valueOf(index + 1));
		txtGoTo.setCaretPosition(0);
	}
}

private void first() {
	index = 0;
	setCode();
}

private void prev() {
	// Wraps backwards: with 5 codes, index 0 becomes -1 and then 4.
	index = --index >= 0 ? index : codes.size() - 1;
	setCode();
}

final void next() {
	// Wraps forwards: with 5 codes, index 4 becomes 5, which is not below 5, so it goes to 0.
	index = ++index < codes.size() ? index : 0;
	setCode();
}

private void last() {
	// An empty list would give -1; every caller in this class checks codes.size() first.
	index = codes.size() - 1;
	setCode();
}

final void handleException(Exception ex) {
	// The message key is the exception's class name; a missing key makes getString throw
	// MissingResourceException.
	JOptionPane.showMessageDialog(this, rb.getString(ex.getClass().getName()), rb.getString("error"), JOptionPane.ERROR_MESSAGE);
}

private void setLedState(int state) {
	ledState.setIcon(ledIcons[state]);
	ledState.setText(ledStates[state]);
}

private boolean open() throws UIRTException {
	// Only the first successful call does the setup; later calls just return the flag.
	if (!open) {
		open = USBUIRT.open();
		lblInfo.setText(USBUIRT.getUIRTInfo().toString());
		setLedState(LED_READY);

		config = USBUIRT.getUIRTConfig();
		cbkLedRX.setSelected(config.isLedRX());
		cbkLedTX.setSelected(config.isLedTX());

		cbkLedRX.setEnabled(true);
		cbkLedTX.setEnabled(true);
	}
	return open;
}

final boolean close() {
	// State is reset only when USBUIRT.close reports success; the return value is the remaining
	// open flag.
	if (USBUIRT.close()) {
		setLedState(LED_DISABLED);
		lblInfo.setText(" ");
		open = false;
	}
	return open;
}

final void transmit() throws UIRTException {
	if (open()) {
		String code = txtCode.getText();
		Format format = getFormat();

		// The repeat count defaults to 2, and invalid text is replaced with 2.
		int repeat = 2;
		try {
			repeat = Integer.parseInt(txtRepeat.getText());
		} catch (NumberFormatException ex) {
			txtRepeat.setText(String.valueOf(repeat));
		}

		// The LED shows active for the span of transmitIR and goes back to ready after it returns.
		setLedState(LED_ACTIVE);
		USBUIRT.transmitIR(code, format, repeat, 0);
		setLedState(LED_READY);
	}
}

public void transmit0() {
	// The send runs on a new thread so the event thread is not held up; failures are shown through
	// handleException.
	new Thread() {
		public void run() {
			try {
				transmit();
			} catch (UIRTException ex) {
				handleException(ex);
			}
		}
	}.start();
}

/**
 * Holds one description and its code. toString returns the description, so the combo box lists
 * descriptions.
 */
private static class MakeHexCode {

	private String desc;
	private String code;

	MakeHexCode(String desc, String code) {
		this.desc = desc;
		this.code = code;
	}

	public String toString() {
		return desc;
	}
}

public static void main(String[] args) {
	try {
		// Uses the platform look and feel; a failure is only printed, and the default look is
		// used.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
		e.printStackTrace();
	}
	new USBUIRTApp();
}
}
