/*
 * Uncaught-exception handler that appends the thread, message and stack trace to gstrings.trace on
 * external storage when that directory is writable. It then stores the thread and throwable in
 * Globals and posts MSG_UNHANDLED_EXCEPTION to the main activity's gadget redraw handler. It does
 * not call the earlier handler itself; it publishes it as Globals.DefaultExceptionHandler for the
 * message receiver.
 */
package org.lordatec.gstrings;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class PooExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The handler that was installed before this one, supplied by the creator.
	 */
	Thread.UncaughtExceptionHandler mDefaultExceptionHandler = null;

	public PooExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		mDefaultExceptionHandler = pDefaultExceptionHandler;
	}	


	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Globals.DefaultExceptionHandler = mDefaultExceptionHandler;
		try
		{
			Log.i("POOEXCEPTION", "Dumping stacktrace to sdcard..");
			e.printStackTrace();

			File root = Environment.getExternalStorageDirectory();

			if(root.canWrite())
			{
				File aFile = new File(root, "gstrings.trace");
				// Append mode, so traces from successive crashes accumulate in one file.
				FileWriter aWriter = new FileWriter(aFile, true);
				BufferedWriter out = new BufferedWriter(aWriter);

				//write stacktrace

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);

				//write thread and exception
				String myString = "Thread:\n" + t.toString() + "\n\nMessage:\n" + e.getMessage() + "\n\nStackTrace:\n" + result.toString();
				// finally closes the file even if the write throws; that exception then reaches
				// the outer catch.
				try {
					out.write(myString);
				} finally {
					out.close();
				}
				printWriter.close();
			}
			else
			{
				Log.e("PooExceptionHandler", "Could not write trace file: SD card not accessible.");
			}
		}
		catch (Exception e2)
		{
			Log.e("PooExceptionHandler", "Could not write file " + e2.getMessage());
		}

		// Runs whether or not the trace was written, since the catch does not return.
		Globals.t = t;
		Globals.e = e;
		Message msg = Message.obtain(Globals.refGStrings.mGadgetReDrawHandler, Globals.MSG_UNHANDLED_EXCEPTION);
		msg.sendToTarget();
	}

}
