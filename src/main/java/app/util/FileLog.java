/*
 * Appends timestamped, tagged messages to a text file on external storage when logging is switched
 * on. setEnabled toggles logging and creates the directory when turning it on. write returns at
 * once while logging is disabled and sets logPath only on its first enabled call, so getLogPath
 * returns null until then.
 */
package app.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileLog {

	public static String logDir = (Environment.getExternalStorageDirectory().getAbsolutePath()+"/GarreTra").replace("//", "/");
	private static String logPath;
	private static boolean enabled = false;
	private static int maxSize = 100000; 

	public static void write(String message, String tag, boolean enabled) {
		if (!FileLog.enabled) {
			return;
		}
		Date date = new Date();
		logPath = logDir+"/Debug.txt";
		try {
			File file = new File(logPath);
			// Once the file exceeds 100,000 bytes it is deleted, and the next entry starts a fresh
			// file.
			if(file.length()>maxSize) {
				file.delete();
			}
			FileWriter writer = new FileWriter(logPath, true);
			try {
				writer.append(FormatUtils.formatDate(date.getTime())+"\n");
				writer.append("TAG: "+tag+"\n");
				writer.append(message+"\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getLogPath() {
		return logPath;
	}

	public static void setEnabled(boolean enabled) {
		FileLog.enabled = enabled;
		if (enabled) {
			File fileLogDir = new File(logDir);
			if(!fileLogDir.exists()) {
				fileLogDir.mkdirs();
			}
		}
	}

}
