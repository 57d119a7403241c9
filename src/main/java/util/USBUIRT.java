/*
 * Exposes a USB-UIRT infrared device through static methods that call native code; the static
 * initializer loads the util_USBUIRT library and registers two EventHandler objects, one for
 * received codes and one for learning progress, which native code uses to deliver events. Each
 * public wrapper rejects null with NullPointerException before calling its private native
 * counterpart, and the Format overloads pass the format's numeric code instead. Listeners of both
 * kinds live in one shared static EventListenerList, keyed by the ReceiveListener or LearnListener
 * class, so each event goes only to listeners registered under its key.
 */
package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * <p>
 * A driver for communication with a USB-UIRT.  The java methods simply
 * delegate to native code; <code>util_USBUIRT.dll</code> must be on the
 * library path.
 * </p>
 * <p><strong>Sending</strong> IR codes is relatively simple with this
 * class.  Simply call {@link #open} which opens a connection to the
 * device.  Then call {@link #transmitIR(String,Format,int,int)} with
 * appropriate parameters.</p>
 * <p><strong>Receiving</strong> IR codes requires a bit more.  Again,
 * {@link #open} the device and then register a receive listener with
 * the method {@link #addReceiveListener}.  Codes will be delivered to
 * the registered listeners as they are detected.</p>
 */
public class USBUIRT {
	//
	// inner classes
	//
	
	public static class UIRTConfig {
		/**
		 * Each flag prints as 1 or 0, for example "LED_RX=1, LED_TX=0, LEGACY_RX=0".
		 */
		public String toString() {
			return "LED_RX=" + (ledRX ? 1 : 0) + ", LED_TX=" + (ledTX ? 1 : 0) + ", LEGACY_RX=" + (legacyRX ? 1 : 0);
		}
		
		public boolean isLedRX() {
			return ledRX;
		}

		public void setLedRX(boolean ledRX) {
			this.ledRX = ledRX;
		}
		public boolean isLedTX() {
			return ledTX;
		}
		public void setLedTX(boolean ledTX) {
			this.ledTX = ledTX;
		}
		public boolean isLegacyRX() {
			return legacyRX;
		}
		public void setLegacyRX(boolean legacyRX) {
			this.legacyRX = legacyRX;
		}
	
		boolean ledRX;
		boolean ledTX;
		boolean legacyRX;
	}
	
	public static class UIRTInfo {
		public String toString() {
			// firmware and prot pack a major number in the high byte and a minor number in the low
			// byte, so 0x0105 prints as "1.5".
			return "USB-UIRT Info: " +
				"Firmware = " + (firmware >> 8) + "." + (firmware & 0xff) +
				" Protocol = " + (prot >> 8) + "." + (prot & 0xff) +
				" Firmware Date = " + mon + "/" + day + "/" + year;
		}
		int firmware;
		int prot;
		int mon;
		int day;
		int year;
	}	

	public static class Format {
		/**
		 * The constructor is private, so only USBUIRT can create formats; RAW and PRONTO are the
		 * two defined here.
		 */
		private Format(String name, int code) {
			this.name = name;
			this.code = code;
		}
		private String getName() {
			return name;
		}
		public int getCode() {
			return code;
		}
		public String toString() {
			return getName();
		}
		private String name;
		private int code;
	}	
	
	/**
	 * These codes reach the native calls as the int format argument through getCode.
	 */
	public static final Format RAW = new Format("Raw", 0);
	public static final Format PRONTO = new Format("Pronto", 16);
	
	public static class UIRTException extends Exception {
		public UIRTException(String msg) {
			super(msg);
		}
	}
	
	public static class NotInitializedException extends UIRTException {
		public NotInitializedException(String msg) {
			super(msg);
		}
	}
	
	public static class NoDLLException extends UIRTException {
		public NoDLLException(String msg) {
			super(msg);
		}
	}
	
	public static class NoDeviceException extends UIRTException {
		public NoDeviceException(String msg) {
			super(msg);
		}
	}
	
	public static class NoResponseException extends UIRTException {
		public NoResponseException(String msg) {
			super(msg);
		}
	}
	
	public static class VersionException extends UIRTException {
		public VersionException(String msg) {
			super(msg);
		}
	}
	
	public static class ReceiveEvent extends ActionEvent {
		public ReceiveEvent(Object source) {
			// ReceiveEvent uses id 1002 and LearnEvent 1003; the command string names the event
			// class.
			super(source, 1002, "USBUIRT$ReceiveEvent");
		}
		public String getCode() {
			return code;
		}
		String code;
	}
	
	public interface ReceiveListener extends ActionListener {
	}
	
	/**
	 * One static list serves every caller, so listeners stay registered for the life of the class.
	 */
	private static EventListenerList listenerList = new EventListenerList();
	

	public static class LearnEvent extends ActionEvent {
		public LearnEvent(Object source) {
			super(source, 1003, "USBUIRT$LearnEvent");
		}
		public long getFrequency() {
			return frequency;
		}
		public int getProgress() {
			return progress;
		}
		public int getQuality() {
			return quality;
		}
		int progress;
		int quality;
		long frequency;
	}
	
	public interface LearnListener extends ActionListener {
	}	
	
	//
	// public methods
	//
	
	public static native boolean open() throws UIRTException;
	public static native boolean close();
	public static native int getDriverInfo();
	
	private static native boolean getUIRTInfo0(UIRTInfo uuinfo) throws UIRTException;	
	public static boolean getUIRTInfo(UIRTInfo uuinfo) throws UIRTException {
		if (uuinfo == null) throw new NullPointerException();
		return getUIRTInfo0(uuinfo);
	}
	/**
	 * A false result from the native call becomes a null return rather than an exception.
	 */
	public static UIRTInfo getUIRTInfo() throws UIRTException {
		UIRTInfo uuinfo = new UIRTInfo();
		if (getUIRTInfo(uuinfo)) return uuinfo;
		return null;
	}	
	
	private static native boolean getUIRTConfig0(UIRTConfig uuconfig) throws UIRTException;
	public static boolean getUIRTConfig(UIRTConfig config) throws UIRTException {
		if (config == null) throw new NullPointerException();
		return getUIRTConfig0(config);
	}
	public static UIRTConfig getUIRTConfig() throws UIRTException {
		UIRTConfig uuconfig = new UIRTConfig();
		if (getUIRTConfig(uuconfig)) return uuconfig;
		return null;
	}	

	private static native boolean setUIRTConfig0(UIRTConfig uuconfig) throws UIRTException;
	public static boolean setUIRTConfig(UIRTConfig config) throws UIRTException {
		if (config == null) throw new NullPointerException();
		return(setUIRTConfig0(config));
	}	
	
	private static native boolean transmitIR0(String code, int format, int repeat, int inactivity) throws UIRTException;
	public static boolean transmitIR(String code, int format, int repeat, int inactivity) throws UIRTException {
		if (code == null) throw new NullPointerException();
		return(transmitIR0(code, format, repeat, inactivity));
	}
	/**
	 * A null format throws NullPointerException from getCode before any native call.
	 */
	public static boolean transmitIR(String code, Format format, int repeat, int inactivity) throws UIRTException {
		return(transmitIR(code, format.getCode(), repeat, inactivity));
	}
	
	public static native void abortLearn();
	
	private static native boolean learnIR0(int format, StringBuffer code) throws UIRTException;
	/**
	 * The buffer must be non-null; the learn call can be interrupted with abortLearn.
	 */
	public static boolean learnIR(int format, StringBuffer code) throws UIRTException {
		if (code == null) throw new NullPointerException();
		return(learnIR0(format, code));
	}
	public static boolean learnIR(Format format, StringBuffer code) throws UIRTException {
		return(learnIR(format.getCode(), code));
	}	

	/**
	 * EventListenerList.add throws IllegalArgumentException unless l is a ReceiveListener, even
	 * though the parameter type is ActionListener.
	 */
	public static void addReceiveListener(ActionListener l) {
		listenerList.add(receiveListenerClass, l);
	}		
	
	/**
	 * Likewise, l must be a LearnListener or the add call throws IllegalArgumentException.
	 */
	public static void addLearnListener(ActionListener l) {
		listenerList.add(learnListenerClass, l);
	}	

	//
	// private methods
	//
	
	private static native void setReceiveEventHandler(EventHandler eventHandler);
	private static native void setLearnEventHandler(EventHandler eventHandler);

	// called from native code to dispatch events to the listeners of one type
	private static class EventHandler {
		/**
		 * _class is the key whose listeners this handler notifies.
		 */
		EventHandler(Class _class) {
			this._class = _class;
		}
		
		private void fireActionEvent(ActionEvent evt) {
			// getListeners returns a new array, so listeners added during dispatch do not receive
			// the current event.
			EventListener[] listener_list = listenerList.getListeners(_class);
			for (int i = 0; i < listener_list.length; i++) {
				((ActionListener)listener_list[i]).actionPerformed(evt);
			}
		}		
		Class _class;
	}

	//
	// static initialization
	//
	static Class receiveListenerClass = ReceiveListener.class;
	static Class learnListenerClass = LearnListener.class;
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the first
		// use of USBUIRT fails during class initialization.
		System.loadLibrary("util_USBUIRT");
		setReceiveEventHandler(new EventHandler(receiveListenerClass));
		setLearnEventHandler(new EventHandler(learnListenerClass)); 	
	}
}
