/*
 * Tests the profile's config check, the API check, the fixed simple report and ReportGenerator's
 * logged sample report under Robolectric, with API calls going to the local chat-completions
 * server that standIn starts once before the class. Settings come either from the app's own
 * config.properties, read by TestConfigActivity and TestApiActivity as they are, or from the
 * static settings field. useSettings fills that field with an AssetManager holding only the given
 * config.properties, and ConfigWithSettings and ApiWithSettings return it from getAssets, so
 * useSettings must run before those subclasses are set up. Work done off the main thread is
 * awaited with waitUntil.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The profile's config check, the API check, the simple report and the logged sample report. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    /**
     * Static and never reset, so it keeps whatever the last useSettings call gave, across tests
     * too.
     */
    private static AssetManager settings;

    @BeforeClass
    public static void standIn() {
        TestSupport.startStandIn();
    }

    /** TestConfigActivity reading the settings that the test gives. */
    public static class ConfigWithSettings extends TestConfigActivity {
        @Override public AssetManager getAssets() { return settings; }
    }

    /** TestApiActivity reading the settings that the test gives. */
    public static class ApiWithSettings extends TestApiActivity {
        @Override public AssetManager getAssets() { return settings; }
    }

    private static void useSettings(String config) throws Exception {
        // Only the AssetManager is kept; the wrapping context is discarded.
        settings = TestSupport.withAssets(RuntimeEnvironment.getApplication(), "config.properties", config).getAssets();
    }

    private static TextView withText(Activity activity, String text) {
        return TestSupport.withText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void configCheckShowsTheSettingsAndWhetherTheKeyLooksValid() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.navProfile).performClick();
        // Following Profile through HomeActivity's started intent builds TestConfigActivity the
        // way the app launches it, reading the app's own config.properties.
        Activity config = Robolectric.buildActivity(TestConfigActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView result = withText(config, "Click button to test config loading");
        withText(config, "Test API Key").performClick();
        // The check shows the key's length and first ten characters, then the model, token limit
        // and temperature from the app's settings.
        assertEquals("CONFIG STATUS:\n\nAPI Key: ✅ Length=26\nStarts with: sk-local-s...\nModel: gpt-4o-mini\n"
                + "Max Tokens: 1500\nTemperature: 0.2\n\n✅ API Key looks valid!\nReady for real API test.", result.getText().toString());

        useSettings("openai.api.key=abc\n");
        Activity shortKey = Robolectric.setupActivity(ConfigWithSettings.class);
        withText(shortKey, "Test API Key").performClick();
        String shown = withText(shortKey, "CONFIG STATUS:").getText().toString();
        // A three-character key is shown in full before "..." and fails the check; absent model,
        // token and temperature settings show N/A.
        assertTrue(shown, shown.contains("Starts with: abc...\nModel: N/A\nMax Tokens: N/A\nTemperature: N/A\n\n❌ API Key invalid!"));

        useSettings("openai.api.key=YOUR_OPENAI_API_KEY_HERE\n");
        Activity placeholder = Robolectric.setupActivity(ConfigWithSettings.class);
        withText(placeholder, "Test API Key").performClick();
        // The placeholder value counts as no key, and the button stays enabled after the check.
        withText(placeholder, "❌ API Key not configured!\nAdd your key to config.properties");
        assertTrue(withText(placeholder, "Test API Key").isEnabled());
        withText(placeholder, "Back").performClick();
        assertTrue(placeholder.isFinishing());
    }

    @Test
    public void apiCheckShowsTheReplyOrTheErrorAndReenablesTheButton() throws Exception {
        Activity api = Robolectric.setupActivity(TestApiActivity.class);
        Button button = (Button) withText(api, "Test API Call");
        // While the request runs the button is disabled and relabelled; waitUntil pumps the main
        // looper until the result re-enables it with its old label.
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals("Testing API...", button.getText().toString());
        TestSupport.waitUntil(button::isEnabled);
        withText(api, "✅ API SUCCESS!\n\nResponse:\nHEALTH_SCORE: ");
        assertEquals("Test API Call", button.getText().toString());

        // The base URL points at a local port the test expects nothing to answer on, so the
        // request fails to connect and the error text is shown.
        useSettings("openai.api.base.url=http://127.0.0.1:9/v1\nopenai.api.key=sk-x\nopenai.model=gpt-4o\n");
        Activity failing = Robolectric.setupActivity(ApiWithSettings.class);
        Button again = (Button) withText(failing, "Test API Call");
        again.performClick();
        TestSupport.waitUntil(again::isEnabled);
        withText(failing, "❌ API ERROR:\n\nConnection Error: Cannot connect to OpenAI API.");
    }

    @Test
    public void simpleReportShowsItsFixedReportAndGoesHome() {
        Activity report = Robolectric.setupActivity(SimpleReportActivity.class);
        // Without any extras the simple report still shows 8/10 and Flowering. Back to Home starts
        // HomeActivity with CLEAR_TOP only and finishes.
        withText(report, "8/10");
        withText(report, "Flowering");
        withText(report, "Back to Home").performClick();
        Intent home = shadowOf(report).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(report.isFinishing());
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        // ShadowLog holds every log call Robolectric saw; this keeps, in order, the messages under
        // the ReportGenerator tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportGenerator")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void sampleReportIsParsedAndLogged() throws Exception {
        ReportGenerator.generateSampleReport(RuntimeEnvironment.getApplication());
        // generateSampleReport works off the main thread; the test treats a line of "=" in the log
        // as the end of the report.
        TestSupport.waitUntil(() -> logged().contains("====================="));
        List<String> messages = logged();
        // its placeholder images are no photos, so the stand-in finds no plant in them
        assertTrue(messages.contains("API Response received: INVALID_CONTENT: true"));
        assertTrue(messages.contains("Health Score: 0/10"));

        Method parse = ReportGenerator.class.getDeclaredMethod("parseAnalysisResponse", String.class);
        parse.setAccessible(true);
        // parseAnalysisResponse is private and static, so it is invoked by reflection with a null
        // target.
        ReportGenerator.AnalysisResult result = (ReportGenerator.AnalysisResult) parse.invoke(null,
                "HEALTH_SCORE: 8\r\nGROWTH_STAGE: Late: week 6\nLEAF_ANALYSIS: Tips: burnt\nNOTE: x\nHARVEST_WEEKS: 3\n"
                        + "HUMIDITY: 55%\nHEALTH_SCORE: eight\nTEMPERATURE: 24");
        // The reply mixes "\r\n" and "\n" endings. The growth stage keeps only the text before its
        // own colon, while the leaf analysis keeps its colon. The unknown NOTE key is ignored, the
        // later non-numeric HEALTH_SCORE leaves 8, HUMIDITY fills humidity, and TEMPERATURE leaves
        // temperature empty.
        assertEquals(8, result.healthScore);
        assertEquals("Late", result.growthStage);
        assertEquals("Tips: burnt", result.leafAnalysis);
        assertEquals("3", result.harvestWeeks);
        assertEquals("55%", result.humidity);
        assertEquals("", result.temperature);
    }
}
