package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The crash-report SDK keeps one state a process: this runs alone in its own test JVM, where
 * AppActivity is the first to set it up.
 */
public class CrashReportTest extends AppTestBase {

    @Test
    public void crashReportsGoToTheCrashReportSdk() throws Exception {
        cocos(() -> AppActivity.setBuglyUserId("pupil-7"));
        assertEquals("pupil-7", CrashReport.getUserId());
        cocos(() -> AppActivity.postBugRightNow("lost lesson"));
        // The SDK stores reports in this database, so poll it until the message appears.
        File store = CrashReport.getContext().getDatabasePath("bugly_db_");
        await("report stored", () -> {
            try {
                // ISO-8859-1 maps every byte to one character, so the binary file can be searched
                // as text.
                return new String(Files.readAllBytes(store.toPath()), "ISO-8859-1").contains("lost lesson");
            } catch (IOException e) {
                return false;
            }
        });
    }
}
