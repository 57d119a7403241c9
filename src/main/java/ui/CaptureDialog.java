/*
 * Runs an IR learn on a worker thread inside a modal dialog and shows its progress live. A
 * listener registered with USBUIRT moves the progress bar, frequency label and quality LED on each
 * learn event. Closing the window or pressing Close calls abortLearn before the dialog goes away.
 * When learnIR reports success, the worker copies the learned code into the parent window's code
 * area and then hides the dialog. The constructor starts the worker itself, so the caller only has
 * to make the dialog visible.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import util.USBUIRT;
import util.USBUIRT.UIRTException;

class CaptureDialog extends JDialog {

/**
 * The app gives the dialog its owner window, the format to learn in, and the place where a learned
 * code is written.
 */
public CaptureDialog(final USBUIRTApp app) throws UIRTException {
	super(app, USBUIRTApp.rb.getString("capture"), true);

	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	// Closing by the title bar aborts the learn, so the blocked learnIR call on the worker thread
	// is asked to stop.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			USBUIRT.abortLearn();
		}
	});

	// Create learn progress components.
	final JProgressBar progress = new JProgressBar();
	final JLabel frequency = new JLabel("0.00");
	// The LED starts in its disabled state until an event reports some quality.
	final JLabel quality = new JLabel(USBUIRTApp.ledIcons[USBUIRTApp.LED_DISABLED]);

	// Attach listener for in-progress learn events.
	USBUIRT.addLearnListener(new USBUIRT.LearnListener() {
		public void actionPerformed(ActionEvent e) {
			// Events reaching this listener are expected to be LearnEvents; the cast depends on
			// that.
			final USBUIRT.LearnEvent ev = (USBUIRT.LearnEvent)e;
			progress.setValue(ev.getProgress());
			frequency.setText(String.valueOf(ev.getFrequency()));
			// Any positive quality lights the active LED, and zero or below puts it back to
			// disabled.
			if (ev.getQuality() > 0) {
				quality.setIcon(USBUIRTApp.ledIcons[USBUIRTApp.LED_ACTIVE]);
			} else {
				quality.setIcon(USBUIRTApp.ledIcons[USBUIRTApp.LED_DISABLED]);
			}
		}
	});

	//
	// Layout components.
	//
	final JPanel content = (JPanel)getContentPane();
	content.setLayout(new BorderLayout());

	JPanel gridPanel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets = new Insets(4, 4, 4, 4);
	constraints.gridy = 0;

	constraints.anchor = GridBagConstraints.WEST;
	gridPanel.add(new JLabel(USBUIRTApp.rb.getString("progress")), constraints);
	constraints.anchor = GridBagConstraints.EAST;
	gridPanel.add(quality, constraints);

	constraints.anchor = GridBagConstraints.CENTER;
	constraints.gridy++;
	// The progress bar spans both columns of row 1, under the label and the quality LED.
	constraints.gridwidth = 2;
	gridPanel.add(progress, constraints);

	constraints.gridy++;
	constraints.gridwidth = 1;
	constraints.anchor = GridBagConstraints.WEST;
	gridPanel.add(new JLabel(USBUIRTApp.rb.getString("frequency") + ":"), constraints);
	gridPanel.add(frequency, constraints);

	content.add(gridPanel, BorderLayout.CENTER);

	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	JButton btnClose = new JButton(USBUIRTApp.rb.getString("close"));
	btnClose.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The learn is aborted before the dialog is hidden, so learnIR is not left waiting on
			// the device.
			USBUIRT.abortLearn();
			setVisible(false);
		}
	});
	buttonPanel.add(btnClose);

	//
	// Initiate learn asynchronously.
	//
	final StringBuffer code = new StringBuffer();
	new Thread() {
		public void run() {
			try {
				// The buffer's contents reach the main window only when learnIR returns true.
				if (USBUIRT.learnIR(app.getFormat(), code)) {
					app.setCode(code.toString());
				}
				// The dialog hides whether or not a code was learned; on a UIRTException only a
				// stack trace is printed.
				setVisible(false);
			} catch (UIRTException e) {
				e.printStackTrace();
			}
		}
	}.start();

	//
	// Layout components.
	//
	content.add(buttonPanel, BorderLayout.SOUTH);
	// Packing comes last, after both panels have been added.
	pack();
	setLocationRelativeTo(app);
}
}
