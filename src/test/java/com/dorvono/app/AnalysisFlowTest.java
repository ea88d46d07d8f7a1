/*
 * Robolectric tests that drive the analysis flow end to end. A home card opens MainActivity, the
 * payment dialog leads to LoadingActivity, and LoadingActivity hands a result intent to
 * ReportActivity, whose fields are then checked. runLoading builds LoadingActivity, polls until it
 * has started the next screen, checks that it is finishing and returns that intent.
 * TestSupport.startStandIn runs once for the class before any test.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalysisFlowTest {
    /**
     * These colours are 0xRRGGBB ints passed to TestSupport.jpeg.
     */
    private static final int GREEN = 0x2E7D32, YELLOW = 0xD4A017;

    @BeforeClass
    public static void standIn() {
        TestSupport.startStandIn();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs LoadingActivity on the intent until it hands over to the next screen. */
    private static Intent runLoading(Intent intent) throws InterruptedException {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // LoadingActivity does its work off the main thread, so the test polls. Peeking leaves the
        // intent queued for getNextStartedActivity below.
        TestSupport.waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertTrue(loading.isFinishing());
        return shadowOf(loading).getNextStartedActivity();
    }

    @Test
    public void photosGoFromTheHomeCardThroughPaymentAndAnalysisToTheReport() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.fullAnalysisCard).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The first photo mixes GREEN, GREEN and YELLOW and the second is all GREEN. The 83%
        // green, 17% yellow leaf text checked at the end is expected from these two photos.
        byte[] first = TestSupport.jpeg(96, 96, GREEN, GREEN, YELLOW);
        Uri firstUri = MainActivityTest.pickFromGallery(main, 0, first);
        MainActivityTest.pickFromGallery(main, 1, TestSupport.jpeg(96, 96, GREEN));
        main.findViewById(R.id.analyzeButton).performClick();
        AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) payment.findViewById(R.id.confirmProceed)).setChecked(true);
        // Only two of four slots are filled, so Pay stays disabled until the confirm box is
        // checked above.
        payment.findViewById(R.id.payPrimary).performClick();
        // Paying goes through a timed processing step. Idling the main looper for one second lets
        // MainActivity start LoadingActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<Boolean> readOnMainThread = new CopyOnWriteArrayList<>();
        // Replaces the supplier that pickFromGallery registered for the first photo. Each open of
        // that photo now records whether it ran on the main looper.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(firstUri, () -> {
            readOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            return new ByteArrayInputStream(first);
        });
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Checking Bud Quality...", text(loading, R.id.module1Title));
        TestSupport.waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // The progress bar advances through main-looper work, so 300 ms are idled before its
        // progress is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((ProgressBar) loading.findViewById(R.id.module1Progress)).getProgress() > 0);
        Intent toReport = shadowOf(loading).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), toReport.getComponent().getClassName());
        // the photos are decoded and encoded off the UI thread
        assertEquals(Arrays.asList(false, false, false, false), readOnMainThread);
        // The photos extra carries one entry per picked photo, here two.
        assertEquals(2, toReport.getStringArrayListExtra("photos").size());

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        String reply = text(report, R.id.rawAiData);
        // rawAiData shows the reply as received. Its HEALTH_SCORE of 8 becomes the score text 8
        // and the status Good.
        assertTrue(reply, reply.startsWith("HEALTH_SCORE: 8\nGROWTH_STAGE: Vegetative\n"));
        assertEquals("8", text(report, R.id.healthScore));
        assertEquals("Good", text(report, R.id.healthStatus));
        assertEquals("Vegetative", text(report, R.id.growthStage));
        // The expected weeks text uses a comma as its decimal separator.
        assertEquals("8,0 weeks", text(report, R.id.harvestWeeks));
        assertTrue(text(report, R.id.leafAnalysis), text(report, R.id.leafAnalysis).startsWith("83% of the photo area is green leaf, 17% is yellow"));
    }

    @Test
    public void withoutPhotosTheErrorReportIsShown() throws Exception {
        // An intent with a type but no photo extras yields the result code error_no_photos, which
        // ReportActivity turns into its error layout.
        Intent toReport = runLoading(new Intent().putExtra("analysisType", "full"));
        assertEquals("error_no_photos", toReport.getStringExtra("analysisResult"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        assertEquals("❌", text(report, R.id.healthScore));
        assertTrue(text(report, R.id.leafAnalysis).startsWith("Analysis Error: No photos were provided for analysis"));
    }

    @Test
    public void base64PhotosAreSentWithTheirTypeAndAnErrorReachesTheReport() throws Exception {
        // NO_WRAP keeps the Base64 string on one line, so it can be compared as is with what comes
        // back in the photos extra.
        String photo = android.util.Base64.encodeToString(TestSupport.jpeg(60, 60, GREEN), android.util.Base64.NO_WRAP);
        Intent emergency = new Intent().putExtra("analysisType", "emergency")
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo)));
        Intent toReport = runLoading(emergency);
        assertTrue(toReport.getStringExtra("analysisResult").contains("\nRISK_LEVEL: low"));
        assertEquals(photo, toReport.getStringArrayListExtra("photos").get(0));

        // This intent has no analysisType. Its single photo entry is one the report is expected to
        // flag by showing invalidCard.
        Intent broken = new Intent().putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList("bm90IGFuIGltYWdl")));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, runLoading(broken)).setup().get();
        assertEquals(android.view.View.VISIBLE, report.findViewById(R.id.invalidCard).getVisibility());
    }

    @Test
    public void aReplyPastTenThousandCharactersTravelsThroughACacheFile() throws Exception {
        // The activity is built without setup, so only navigateToReport runs. That method is
        // private, hence the reflection.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, new Intent()).get();
        StringBuilder reply = new StringBuilder("HEALTH_SCORE: 6\nLEAF_ANALYSIS: ");
        while (reply.length() <= 10000) reply.append("spotted ");
        Method navigate = LoadingActivity.class.getDeclaredMethod("navigateToReport", String.class);
        navigate.setAccessible(true);
        navigate.invoke(loading, "api_success:" + reply);
        Intent toReport = shadowOf(loading).getNextStartedActivity();
        // The result extra keeps the api_success: prefix followed by the marker __external__.
        // analysisResultRef is the path of a file that holds the reply without that prefix.
        assertEquals("api_success:__external__", toReport.getStringExtra("analysisResult"));
        File cached = new File(toReport.getStringExtra("analysisResultRef"));
        assertEquals(reply.toString(), new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        assertEquals("6", text(report, R.id.healthScore));
        // The reply ends with a space from the last "spotted ", so the report's raw text is
        // compared with the trimmed reply.
        assertEquals(reply.toString().trim(), text(report, R.id.rawAiData));
    }
}
