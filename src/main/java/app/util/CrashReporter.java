/*
 * Uncaught-exception handler that builds a plain-text crash report, appends it to a file in the
 * app's private files directory, and then hands the exception on to the previous handler. The
 * report holds the exception and its stack, one level of cause, the app details passed to the
 * constructor, device and screen data, and firmware details. The constructor only stores its
 * arguments, so density, metrics and flags are the values from when the handler was built, not
 * from when the crash happens.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;

public class CrashReporter implements UncaughtExceptionHandler{

	/**
	 * Handler that receives each exception after the report attempt, so normal crash handling
	 * still runs.
	 */
	protected UncaughtExceptionHandler defaultHandler;
	protected Context context;
	protected int dpi;
	protected DisplayMetrics metrics;
	protected String version="";
	protected boolean doNotKeepActivities;
	protected String packageName="";

	public CrashReporter(int dpi, DisplayMetrics metrics, String version, String packageName, UncaughtExceptionHandler defHandler, boolean doNotKeepActivities, Context context) {
		this.defaultHandler=defHandler;
		this.dpi=dpi;
		this.metrics=metrics;
		this.version=version;
		this.doNotKeepActivities=doNotKeepActivities;
		this.packageName=packageName;
		this.context=context;	
	}

	/**
	 * Creates the error directory on demand; the returned file may not exist yet, and its length()
	 * is then 0.
	 */
	public static File getErrorFile(Context context) {
		File dir = new File(context.getFilesDir(), "error");
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "error.txt");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StackTraceElement[] stack=ex.getStackTrace();
		StringBuffer sb=new StringBuffer(ex.toString());
		sb.append("\r\n\r\n");
		sb.append("Version: ");
		sb.append(version);
		sb.append("\r\n");
		sb.append("Package Name: ");
		sb.append(packageName);
		sb.append("\r\n");
		sb.append("Do not keep activities: "+Boolean.toString(doNotKeepActivities));
		sb.append("\r\n\r\n");
		sb.append("--------- Stack trace ---------\n\n");
		for (int i=0; i<stack.length; i++) {
			sb.append("    ");
			sb.append("at "+stack[i].toString());
			sb.append("\r\n");
		}
		// Only the direct cause is written; deeper causes in the chain are not followed.
		Throwable cause=ex.getCause();
		if(cause!=null) {
			sb.append("-------------------------------\n\n");
			sb.append("--------- Cause ---------\n\n");
			sb.append(cause.toString());
			sb.append("\r\n\r\n");
			stack=cause.getStackTrace();
			for (int i=0; i<stack.length; i++) {
				sb.append("    ");
				sb.append("at "+stack[i].toString());
				sb.append("\r\n");
			}
		}		

		sb.append("-------------------------------\n\n");
		sb.append("--------- Device ---------\n\n");
		sb.append("Brand: ");
		sb.append(Build.BRAND);
		sb.append("\r\n");
		sb.append("Device: ");
		sb.append(Build.DEVICE);
		sb.append("\r\n");
		sb.append("Model: ");
		sb.append(Build.MODEL);
		sb.append("\r\n");
		sb.append("ABI: ");
		sb.append(Build.CPU_ABI);
		sb.append("\r\n");
		sb.append("ABI2: ");
		sb.append(Build.CPU_ABI2);
		sb.append("\r\n");
		sb.append("Metric: ");
		// Only these four densities get a label; any other value writes nothing before the pixel
		// size.
		switch (dpi) {		
		case DisplayMetrics.DENSITY_HIGH:
			sb.append("HDPI ");
			break;
		case DisplayMetrics.DENSITY_LOW:
			sb.append("LDPI ");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			sb.append("XHDPI ");
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			sb.append("MDPI ");
			break;
		}
		if(metrics!=null) {
			sb.append(String.valueOf(metrics.widthPixels)+"x"+String.valueOf(metrics.heightPixels)+"  "+String.valueOf(metrics.densityDpi)+"dpi");
		}
		sb.append("\r\n");		
		sb.append("Id: ");
		sb.append(Build.ID);
		sb.append("\r\n");
		sb.append("Product: ");
		sb.append(Build.PRODUCT);
		sb.append("\r\n");

		sb.append("-------------------------------\n\n");
		sb.append("--------- Firmware ---------\n\n");
		sb.append("SDK: ");
		sb.append(Build.VERSION.SDK);
		sb.append("\r\n");
		sb.append("Release: ");
		sb.append(Build.VERSION.RELEASE);
		sb.append("\r\n");
		sb.append("Incremental: ");
		sb.append(Build.VERSION.INCREMENTAL);
		sb.append("\r\n");
		sb.append("-------------------------------\n\n");

		try {
			File file = getErrorFile(context);
			// Nothing here truncates the file, so once it reaches 2,000,000 bytes later reports
			// are dropped instead of making it grow further.
			if(file.length()<2000000) {
				FileWriter writer = new FileWriter(file, true);
				writer.write(sb.toString());
				writer.close();
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even when writing the report fails, so the crash still reaches the previous
		// handler.
		defaultHandler.uncaughtException(thread, ex);
	}

}
