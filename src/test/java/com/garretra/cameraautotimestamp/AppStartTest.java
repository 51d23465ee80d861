/*
 * Checks what the application sets up when Robolectric starts it. It checks that the application
 * is CameraAutoTimestampApp, that string resources resolve, and that FileLog and StoragePaths
 * agree on one log directory that FileLog can write to. It also checks that a CrashReporter is
 * installed as the default uncaught-exception handler. The second test builds its own
 * CrashReporter with a delegate lambda, passes it a crash, and reads the error file back. The file
 * must contain the message, the package, the cause and HDPI, and the delegate must receive the
 * same throwable.
 */
package com.garretra.cameraautotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.CrashReporter;
import app.util.FileLog;
import resources.ResourceStrings;
import settings.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpStringsPathsLogsAndCrashReporter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CameraAutoTimestampApp);
        assertEquals("Camera Auto Timestamp", ResourceStrings.getString(R.string.app_name_auto_timestamp));
        // The log directory is "log" under the app's files directory, as an absolute path.
        assertEquals(new File(app.getFilesDir(), "log").getAbsolutePath(), FileLog.logDir);
        assertEquals(StoragePaths.logPath, FileLog.logDir);
        FileLog.write("stamp failed", "test", true);
        // The written text must appear in Debug.txt in the shared log directory, which proves the
        // write reached disk.
        assertTrue(new String(Files.readAllBytes(new File(StoragePaths.logPath, "Debug.txt").toPath())).contains("stamp failed"));

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);
    }

    @Test
    public void crashIsWrittenThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda record the throwable, since locals captured by a
        // lambda must be effectively final.
        final Throwable[] handed = new Throwable[1];
        CrashReporter reporter = new CrashReporter(240, null, "1.0", app.getPackageName(),
                (t, e) -> handed[0] = e, false, app);
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        reporter.uncaughtException(Thread.currentThread(), crash);

        // getErrorFile gives the location that uncaughtException wrote, so the report is read from
        // the same place.
        String report = new String(Files.readAllBytes(CrashReporter.getErrorFile(app).toPath()));
        assertTrue(report.startsWith("java.lang.RuntimeException: boom"));
        assertTrue(report.contains("Package Name: com.garretra.cameraautotimestamp"));
        assertTrue(report.contains("java.lang.IllegalStateException: cause"));
        assertTrue(report.contains("HDPI"));
        // Identity with the original crash shows it was handed to the delegate unchanged after the
        // report was written.
        assertEquals(crash, handed[0]);
    }
}
