/*
 * Sets the platform look and feel, copies two native libraries from the classpath into the working
 * directory when they are missing, then creates the application window.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.UIManager;

import ui.USBUIRTApp;

/**
 * JarLauncher, launches USBUIRTApp
 */
public class JarLauncher {
    public static void main(String[] _args) {
        Arguments args = new Arguments(_args);

        try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// System.mapLibraryName adds the platform prefix and suffix, for example util_USBUIRT.dll
		// on Windows.
		extractResource(System.mapLibraryName("uuirtdrv"));
		extractResource(System.mapLibraryName("util_USBUIRT"));

        new USBUIRTApp();
    }
	private static void extractResource(String resource) {
		try {
			File f = new File(resource);
			// An existing file is kept as it is, so an old copy is never replaced.
			if (!f.exists()) {
				f.createNewFile();
				InputStream is = JarLauncher.class.getResourceAsStream("/" + resource);

				OutputStream out = new FileOutputStream(f);

				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf, 0, buf.length)) > 0)  {
					out.write(buf, 0, len);
				}
	
				is.close();
				out.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
