/*
 * Tests the device API through a folder whose files act as the device. The tx file collects one
 * line per transmission, written as format, repeat count and code. Lines appended to rx are
 * signals the device hears. The static helpers are shared with the UI tests. Each test here opens
 * the device after plugIn and closes it afterwards.
 */
package util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import util.USBUIRT.LearnEvent;
import util.USBUIRT.UIRTConfig;

public class USBUIRTTest {
	/** the folder of the device stand-in, which the build names in USBUIRT_STUB */
	public static final Path DEVICE = Paths.get(System.getenv("USBUIRT_STUB"));
	/**
	 * A Pronto code with two burst pairs, used for transmit, learn and receive alike.
	 */
	static final String CODE = "0000 006D 0002 0000 0010 0020 0030 0040";

	/** makes the device present, with nothing transmitted yet */
	public static void plugIn() throws IOException {
		Files.createDirectories(DEVICE);
		Files.deleteIfExists(DEVICE.resolve("tx"));
	}

	public static void unplug() throws IOException {
		// The folder's files go first, because Files.delete fails on a non-empty directory.
		for (File f : DEVICE.toFile().listFiles()) f.delete();
		Files.delete(DEVICE);
	}

	/** the device hears a signal */
	public static void hear(String code) throws IOException {
		Files.write(DEVICE.resolve("rx"), (code + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** the lines the device has transmitted */
	public static List<String> sent() {
		try {
			// A missing tx file means nothing has been sent yet, so the result is an empty list
			// rather than an error.
			return Files.exists(DEVICE.resolve("tx")) ? Files.readAllLines(DEVICE.resolve("tx")) : List.of();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** a queue that gets each code the device receives from now on */
	public static BlockingQueue<String> received() {
		BlockingQueue<String> codes = new LinkedBlockingQueue<>();
		// Each call adds a new listener, and codes arrive on the device's thread, hence the
		// blocking queue.
		USBUIRT.addReceiveListener((USBUIRT.ReceiveListener)e -> codes.add(((USBUIRT.ReceiveEvent)e).getCode()));
		return codes;
	}

	static FutureTask<Boolean> learn(StringBuffer code) throws InterruptedException {
		// learnIR waits for a signal, so it runs on its own thread, and the FutureTask hands its
		// boolean result back with a timeout.
		FutureTask<Boolean> learn = new FutureTask<>(() -> USBUIRT.learnIR(USBUIRT.PRONTO, code));
		new Thread(learn).start();
		// The pause lets the learn start waiting before the test writes to rx.
		Thread.sleep(300);
		return learn;
	}

	@BeforeEach
	public void open() throws Exception {
		plugIn();
		assertTrue(USBUIRT.open());
	}

	@AfterEach
	public void close() {
		USBUIRT.close();
	}

	@Test
	public void readsInfoAndWritesConfig() throws Exception {
		assertTrue(USBUIRT.getUIRTInfo().toString().startsWith("USB-UIRT Info: Firmware = "));
		assertNotEquals(0, USBUIRT.getDriverInfo());
		UIRTConfig config = USBUIRT.getUIRTConfig();
		config.setLedRX(false);
		config.setLedTX(true);
		config.setLegacyRX(true);
		assertTrue(USBUIRT.setUIRTConfig(config));
		// After the config is written, the device reports exactly the three flags as set.
		assertEquals("LED_RX=0, LED_TX=1, LEGACY_RX=1", USBUIRT.getUIRTConfig().toString());
	}

	@Test
	public void transmitsWithFormatAndRepeat() throws Exception {
		assertTrue(USBUIRT.transmitIR(CODE, USBUIRT.PRONTO, 3, 0));
		// Pronto is written as format 16, followed by the repeat count 3.
		assertEquals(List.of("16 3 " + CODE), sent());
	}

	@Test
	public void learnsTheNextSignalWithProgressEvents() throws Exception {
		List<LearnEvent> events = new CopyOnWriteArrayList<>();
		USBUIRT.addLearnListener((USBUIRT.LearnListener)e -> events.add((LearnEvent)e));
		StringBuffer code = new StringBuffer();
		FutureTask<Boolean> learn = learn(code);
		hear(CODE);
		assertTrue(learn.get(5, SECONDS));
		assertEquals(CODE, code.toString());
		LearnEvent last = events.get(events.size() - 1);
		assertEquals(100, last.getProgress());
		assertTrue(last.getQuality() > 0);
		assertEquals(4145146 / 0x6D, last.getFrequency());
	}

	@Test
	public void abortEndsALearnThatHearsNothing() throws Exception {
		FutureTask<Boolean> learn = learn(new StringBuffer());
		USBUIRT.abortLearn();
		// With no signal heard, the abort makes learnIR return false.
		assertFalse(learn.get(5, SECONDS));
	}

	@Test
	public void receiveListenersGetWhatTheDeviceHears() throws Exception {
		BlockingQueue<String> codes = received();
		hear(CODE);
		assertEquals(CODE, codes.poll(5, SECONDS));
	}

	@Test
	public void failsBeforeOpenAndWithoutDevice() throws Exception {
		assertTrue(USBUIRT.close());
		// A second close returns false because the device is no longer open. The later close in
		// the after-each method then has nothing to do.
		assertFalse(USBUIRT.close());
		assertThrows(USBUIRT.NotInitializedException.class, () -> USBUIRT.transmitIR(CODE, USBUIRT.PRONTO, 1, 0));
		unplug();
		// Without the folder, open throws instead of returning false.
		assertThrows(USBUIRT.NoDeviceException.class, USBUIRT::open);
	}
}
