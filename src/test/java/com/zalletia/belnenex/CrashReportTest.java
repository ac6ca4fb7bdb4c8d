package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalletia.remotedebug.CrashHandler;
import com.zalletia.remotedebug.RemoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import reportserver.ReportServer;

/** The crash report, from the uncaught exception to the report server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionIsLoggedToastedReportedAndEndsTheProcess() throws Exception {
        ReportServer server = new ReportServer();
        server.start(8001);
        System.setProperty("javax.net.ssl.trustStore", ReportServer.KEY_STORE.getPath()); // the report goes over HTTPS
        System.setProperty("javax.net.ssl.trustStorePassword", ReportServer.PASSWORD);
        // The handler must already be the default one; the test calls it directly.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        // One second of slack for the log file's modification time.
        long start = System.currentTimeMillis() - 1000;

        // the handler ends the process: here the exit is caught instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            // The handler ends the process with status 10.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Removed in finally so that a failure here leaves later code able to exit.
            System.setSecurityManager(null);
        }

        // Only logs written during this test count.
        File[] logs = new File("/sdcard/.esharelog/").listFiles(f -> f.lastModified() >= start);
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom"));
        Phone.waitFor("the toast", () -> "Error!".equals(ShadowToast.getTextOfLatestToast()));

        Intent report = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(RemoteServer.class.getName(), report.getComponent().getClassName());
        // The report service is started by hand from the intent the handler sent.
        Robolectric.buildService(RemoteServer.class, report).create().startCommand(0, 1);
        Phone.waitFor("the report", () -> server.reports.size() == 1);
        Map<String, String> fields = server.reports.get(0);
        assertEquals("BelneNex", fields.get("apk_name"));
        assertEquals("com.zalletia.belnenex", fields.get("main_package"));
        assertEquals("1", fields.get("version_code")); // the manifest's versionCode
        assertTrue(fields.get("device_msg").contains("MODEL:"));
        assertTrue(fields.get("stack_trace").contains("IllegalStateException: boom"));
        server.stop();
    }
}
