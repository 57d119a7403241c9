/*
 * Drives the USB-UIRT window end to end through Swing. Each test builds the frame and finds its
 * buttons and fields by text, icon or reflection. It clicks them on the event thread, then checks
 * the widgets or the lines the device wrote to its tx file. The device folder is made fresh before
 * each test, and the frame and device are closed after it, so every test starts with nothing sent.
 * Modal dialogs are opened with invokeLater or from another thread and found by polling the open
 * windows, because a blocking click would not return while they show.
 */
package ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.swing.SwingUtilities.invokeAndWait;
import static javax.swing.SwingUtilities.invokeLater;
import static org.junit.jupiter.api.Assertions.*;
import static util.USBUIRTTest.hear;
import static util.USBUIRTTest.sent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import util.JarLauncher;
import util.USBUIRT;
import util.USBUIRTTest;

public class USBUIRTAppTest {
	/**
	 * load writes each code after its description, so CODES[i] is the code that item i of the
	 * description box should show.
	 */
	static final String[] CODES = {"0000 006D 0001 0000 0011 0022", "0000 0071 0001 0000 0033 0044", "0000 0067 0001 0000 0055 0066"};
	USBUIRTApp app;

	/**
	 * Searches depth-first in component order, testing each child before descending into it. It
	 * returns the first match, or null when nothing matches. A frame's direct child is its root
	 * pane, so this recursion is what reaches the content.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			T found = child instanceof Container ? find((Container)child, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** the showing dialog that holds a component of the type */
	static JDialog dialog(Class<? extends Component> type) {
		// Returns the first showing dialog found, so two showing dialogs with the same component
		// type would be ambiguous.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && find((JDialog)w, type, c -> true) != null) return (JDialog)w;
		}
		return null;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about five seconds, then asserts once more so
		// a timeout fails the test instead of passing silently.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	/** the button with this text or icon */
	AbstractButton button(String name) {
		// Icon buttons match when the icon's description ends in "/name.gif", so "open" finds a
		// button whose icon was loaded from a path ending in open.gif.
		return find(app, AbstractButton.class, b -> name.equals(b.getText()) ||
			b.getIcon() instanceof ImageIcon && ((ImageIcon)b.getIcon()).getDescription().endsWith("/" + name + ".gif"));
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		java.lang.reflect.Field f = USBUIRTApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(app);
	}

	void start() throws Exception {
		app = new USBUIRTApp();
	}

	/** opens a file of three codes through the open button and the file chooser */
	void load() throws Exception {
		Path file = Files.createTempFile("codes", ".txt");
		Files.write(file, List.of("Power", CODES[0], "Volume up", CODES[1], "Volume down", CODES[2]));
		// invokeLater, not invokeAndWait, because the file chooser is modal and doClick would not
		// return until it closed.
		invokeLater(button("open")::doClick);
		waitFor(() -> dialog(JFileChooser.class) != null);
		JFileChooser chooser = find(dialog(JFileChooser.class), JFileChooser.class, c -> true);
		invokeAndWait(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		JTextArea code = field("txtCode");
		waitFor(() -> CODES[0].equals(code.getText()));
		// The empty task runs only after the events already queued, so the remaining codes are
		// loaded before the test reads the box.
		invokeAndWait(() -> {}); // the first code shows while the rest still load
	}

	@BeforeEach
	public void plugIn() throws Exception {
		// Clears tx before every test so sent() counts only this test's transmissions.
		USBUIRTTest.plugIn();
	}

	@AfterEach
	public void dispose() throws Exception {
		if (app != null) invokeAndWait(app::dispose);
		// Drains the events still queued by the disposed frame before the device is closed under
		// them.
		invokeAndWait(() -> {});
		USBUIRT.close();
	}

	@Test
	public void startOpensTheDevice() throws Exception {
		start();
		assertTrue(this.<JLabel>field("lblInfo").getText().startsWith("USB-UIRT Info: Firmware = "));
		assertEquals("Ready", this.<JButton>field("ledState").getText());
		JCheckBox ledRX = field("cbkLedRX");
		assertTrue(ledRX.isEnabled() && this.<JCheckBox>field("cbkLedTX").isEnabled());
		assertEquals(USBUIRT.getUIRTConfig().isLedRX(), ledRX.isSelected());
	}

	@Test
	public void startWithoutDeviceShowsTheError() throws Exception {
		USBUIRTTest.unplug();
		// The constructor runs on its own thread so this thread stays free to find and dismiss the
		// error box it raises.
		Thread starting = new Thread(() -> app = new USBUIRTApp());
		starting.start();
		waitFor(() -> dialog(JOptionPane.class) != null);
		JDialog box = dialog(JOptionPane.class);
		// The message is looked up in the bundle under the exception's binary class name.
		assertEquals(USBUIRTApp.rb.getString("util.USBUIRT$NoDeviceException"), find(box, JOptionPane.class, p -> true).getMessage());
		invokeAndWait(box::dispose);
		starting.join(5000);
		assertEquals("Disabled", this.<JButton>field("ledState").getText());
		assertFalse(this.<JCheckBox>field("cbkLedRX").isEnabled());
	}

	@Test
	public void opensACodeFileAndShowsTheChosenCode() throws Exception {
		start();
		load();
		JComboBox<?> desc = field("cboDesc");
		JTextArea code = field("txtCode");
		JTextField goTo = field("txtGoTo");
		assertEquals(3, desc.getItemCount());
		assertEquals("Volume down", desc.getItemAt(2).toString());
		invokeAndWait(() -> desc.setSelectedIndex(2));
		assertEquals(CODES[2], code.getText());
		// "2" selects the second code, one-based; "x" and "9" must leave that selection unchanged.
		for (String typed : new String[] {"2", "x", "9"}) {
			invokeAndWait(() -> {
				goTo.setText(typed);
				goTo.postActionEvent();
			});
			assertEquals(CODES[1], code.getText());
		}
	}

	@Test
	public void navigationWrapsRoundAndTransmits() throws Exception {
		start();
		load();
		String[] buttons = {"last", "next", "prev", "first"};
		for (int i = 0; i < buttons.length; i++) {
			invokeAndWait(button(buttons[i])::doClick);
			int count = i + 1;
			// Each click must add exactly one tx line before the next click, so the order of sent
			// lines matches the order of clicks.
			waitFor(() -> sent().size() == count);
		}
		// With three codes, last gives CODES[2], next wraps to CODES[0], prev wraps back to
		// CODES[2], and first gives CODES[0]. Each line reads format 16 for Pronto, then the
		// repeat count 2, then the code.
		assertEquals(List.of("16 2 " + CODES[2], "16 2 " + CODES[0], "16 2 " + CODES[2], "16 2 " + CODES[0]), sent());
	}

	@Test
	public void sendTransmitsTheCodeAreaInTheChosenFormat() throws Exception {
		start();
		JTextArea code = field("txtCode");
		JComboBox<?> format = field("cboFormat");
		invokeAndWait(() -> {
			code.setText(CODES[1]);
			format.setSelectedItem(USBUIRT.RAW);
		});
		invokeAndWait(button("Send")::doClick);
		waitFor(() -> sent().size() == 1);
		// RAW is written as format 0, and the 2 is the default repeat count checked just below.
		assertEquals("0 2 " + CODES[1], sent().get(0));
		assertEquals("2", this.<JTextField>field("txtRepeat").getText());
	}

	@Test
	public void playTransmitsSuccessiveCodesUntilPressedAgain() throws Exception {
		start();
		load();
		AbstractButton play = button("play");
		// A wait of 0 lets play send codes back to back, so four sends arrive quickly.
		invokeAndWait(() -> app.txtWait.setText("0"));
		invokeAndWait(play::doClick);
		waitFor(() -> sent().size() >= 4);
		invokeAndWait(play::doClick);
		// The first pause lets a send already under way finish. The second checks that nothing
		// more is sent after stopping.
		Thread.sleep(200);
		List<String> sent = sent();
		Thread.sleep(300);
		assertEquals(sent.size(), sent().size());
		// Play starts after the shown first code, so the sends are CODES[1], CODES[2], CODES[0],
		// CODES[1].
		for (int i = 0; i < 4; i++) assertEquals("16 2 " + CODES[(i + 1) % 3], sent.get(i));
	}

	@Test
	public void captureLearnsIntoTheCodeAreaAndCloseAborts() throws Exception {
		start();
		JDialog capture = capture();
		hear(CODES[0]);
		waitFor(() -> !capture.isShowing());
		assertEquals(CODES[0], this.<JTextArea>field("txtCode").getText());
		assertEquals(100, find(capture, JProgressBar.class, p -> true).getValue());
		// The frequency label must show the same value that USBUIRTTest expects in the last learn
		// event.
		assertNotNull(find(capture, JLabel.class, l -> String.valueOf(4145146 / 0x6D).equals(l.getText())));

		JDialog second = capture();
		invokeAndWait(find(second, JButton.class, b -> "Close".equals(b.getText()))::doClick);
		assertFalse(second.isShowing());
		// the learn has ended: what the device hears goes to the receive listeners again
		BlockingQueue<String> received = USBUIRTTest.received();
		hear(CODES[1]);
		assertEquals(CODES[1], received.poll(5, SECONDS));
		// An aborted learn must leave the code learned earlier in the text area.
		assertEquals(CODES[0], this.<JTextArea>field("txtCode").getText());

		// so does closing the dialog from its title bar
		JDialog third = capture();
		invokeAndWait(() -> third.dispatchEvent(new WindowEvent(third, WindowEvent.WINDOW_CLOSING)));
		assertFalse(third.isShowing());
		hear(CODES[2]);
		assertEquals(CODES[2], received.poll(5, SECONDS));
	}

	/** clicks Capture and gives the learn time to start */
	JDialog capture() throws Exception {
		// invokeLater because the capture dialog is modal.
		invokeLater(button("Capture")::doClick);
		waitFor(() -> dialog(JProgressBar.class) != null);
		Thread.sleep(300);
		return dialog(JProgressBar.class);
	}

	@Test
	public void ledBoxesWriteTheDeviceConfig() throws Exception {
		start();
		JCheckBox ledRX = field("cbkLedRX");
		boolean was = ledRX.isSelected();
		invokeAndWait(ledRX::doClick);
		// The new state is read back from the device, not from the box.
		assertEquals(!was, USBUIRT.getUIRTConfig().isLedRX());
	}

	@Test
	public void ledButtonClosesAndReopensTheDevice() throws Exception {
		start();
		JButton led = field("ledState");
		JLabel info = field("lblInfo");
		invokeAndWait(led::doClick);
		assertEquals("Disabled", led.getText());
		assertEquals(" ", info.getText());
		// While the LED button shows Disabled, the device is closed, so config calls throw.
		assertThrows(USBUIRT.NotInitializedException.class, USBUIRT::getUIRTConfig);
		invokeAndWait(led::doClick);
		assertEquals("Ready", led.getText());
		assertTrue(info.getText().startsWith("USB-UIRT Info: Firmware = "));
	}

	@Test
	public void jarLauncherExtractsTheLibrariesAndStarts() throws Exception {
		String[] libs = {System.mapLibraryName("uuirtdrv"), System.mapLibraryName("util_USBUIRT")};
		// Deleting the libraries from the working directory first proves the launcher writes them
		// itself.
		for (String lib : libs) Files.deleteIfExists(Paths.get(lib));
		JarLauncher.main(new String[0]);
		for (String lib : libs) {
			// The extracted files must match the bundled resources byte for byte.
			assertArrayEquals(JarLauncher.class.getResourceAsStream("/" + lib).readAllBytes(), Files.readAllBytes(Paths.get(lib)));
		}
		// The launcher creates its own frame. Recording it in app lets the later field lookups and
		// dispose() reach it.
		for (Frame f : Frame.getFrames()) if (f instanceof USBUIRTApp && f.isShowing()) app = (USBUIRTApp)f;
		assertEquals("Ready", this.<JButton>field("ledState").getText());
	}
}
