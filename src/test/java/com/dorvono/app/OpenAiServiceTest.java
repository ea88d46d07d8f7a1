/*
 * Tests OpenAiService.analyzeImages through its callback, with settings and prompts swapped in
 * through TestSupport.withAssets, and tests ApiConfig's parsing of config.properties. The analyze
 * helper turns the asynchronous callback into a string prefixed ok: or error:, so each assertion
 * compares the exact callback text. The failure test points the base URL at a wrong path, at a
 * port nobody listens on and at a socket that never answers. TestSupport.startStandIn runs once
 * before the tests.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenAiServiceTest {
    private static final int GREEN = 0x2E7D32;

    @BeforeClass
    public static void standIn() {
        TestSupport.startStandIn();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** What one analyzeImages call hands to its callback: "ok:" or "error:" and the text. */
    private static String analyze(Context context, String type, String... images) throws Exception {
        // The latch turns the call into a blocking one. It also makes out[0], written by whichever
        // thread runs the callback, visible here once await returns.
        CountDownLatch done = new CountDownLatch(1);
        String[] out = new String[1];
        OpenAiService.analyzeImages(context, images, type, new OpenAiService.ApiCallback() {
            @Override public void onSuccess(String result) { out[0] = "ok:" + result; done.countDown(); }
            @Override public void onError(String error) { out[0] = "error:" + error; done.countDown(); }
        });
        // The wait is bounded: if no callback fires within 90 s, the assertion fails instead of
        // hanging.
        assertTrue(done.await(90, TimeUnit.SECONDS));
        return out[0];
    }

    private static String b64(byte[] jpeg) {
        return Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }

    /** The shipped settings with the given lines added after them. */
    private Context withSettings(String lines) throws Exception {
        // The extra lines come after the shipped ones, so the test relies on a later value winning
        // for a repeated key.
        String shipped = new String(app.getAssets().open("config.properties").readAllBytes(), StandardCharsets.UTF_8);
        return TestSupport.withAssets(app, "config.properties", shipped + "\n" + lines);
    }

    @Test
    public void sendsPromptAndImagesAndHandsBackTheReplyComputedFromThem() throws Exception {
        String healthy = analyze(app, "full", b64(TestSupport.jpeg(60, 60, GREEN)));
        // An all-green 60 x 60 photo is expected to score 10.
        assertTrue(healthy, healthy.startsWith("ok:HEALTH_SCORE: 10\nGROWTH_STAGE: Vegetative"));
        assertTrue(healthy.contains("LOCATED_FINDINGS: photo 1"));

        // the prompt type picks the prompt, and the stand-in answers the keys that prompt asks
        assertTrue(analyze(app, "Bud", b64(TestSupport.jpeg(60, 60, GREEN))).contains("BUD_QUALITY_SCORE:"));
        assertTrue(analyze(app, "emergency", b64(TestSupport.jpeg(60, 60, GREEN))).contains("RISK_LEVEL: low"));
    }

    @Test
    public void failuresGiveTheCodedErrorTexts() throws Exception {
        String photo = b64(TestSupport.jpeg(8, 8, GREEN));
        // An empty key and the placeholder key give the same error.
        assertEquals("error:API key not configured in config.properties",
                analyze(withSettings("openai.api.key="), "full", photo));
        assertEquals("error:API key not configured in config.properties",
                analyze(withSettings("openai.api.key=YOUR_OPENAI_API_KEY_HERE"), "full", photo));
        // A model of one space counts as unset, so the value is trimmed before the check.
        assertEquals("error:Model not configured in config.properties (openai.model)",
                analyze(withSettings("openai.model= "), "full", photo));
        // A base URL ending in /v2 is answered with 404, and the error text starts with that code.
        String notFound = analyze(withSettings("openai.api.base.url=http://127.0.0.1:8789/v2"), "full", photo);
        assertTrue(notFound, notFound.startsWith("error:API Error (Code 404): "));
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            // The port is taken and then released, so nothing listens on it and the connection is
            // refused. The later close by try-with-resources has nothing left to do.
            int port = closed.getLocalPort();
            closed.close();
            assertEquals("error:Connection Error: Cannot connect to OpenAI API. Check firewall/proxy settings.",
                    analyze(withSettings("openai.api.base.url=http://127.0.0.1:" + port + "/v1"), "full", photo));
        }
        // a server that takes the request and never answers ends in the read timeout
        try (java.net.ServerSocket stalled = new java.net.ServerSocket(0)) {
            // The socket is bound but never accepts. The connection still completes through the
            // listen backlog, and no reply arrives before the read timeout.
            assertEquals("error:Network Error: SocketTimeoutException - Read timed out",
                    analyze(withSettings("openai.api.base.url=http://127.0.0.1:" + stalled.getLocalPort() + "/v1"), "full", photo));
        }
    }

    @Test
    public void apiConfigReadsNumbersPerTypeKeysAndStripsTheByteOrderMark() throws Exception {
        // This one file covers a leading byte order mark, spaces around 900, a per-type key and a
        // non-numeric temperature. It also has a key split by a backslash continuation whose
        // spaces are dropped, giving sk-abc.
        ApiConfig.initialize(TestSupport.withAssets(app, "config.properties", "\uFEFFopenai.max.tokens = 900 \nopenai.max.tokens.bud=300\n"
                + "openai.temperature=x\nopenai.temperature.emergency=0.5\nopenai.api.key=sk-a b\\\n  c\n"));
        assertEquals(900, ApiConfig.getMaxTokens());
        assertEquals(300, ApiConfig.getMaxTokensFor("Bud"));
        // No per-type value, or a null type, gives -1 rather than the general 900.
        assertEquals(-1, ApiConfig.getMaxTokensFor("full"));
        assertEquals(-1, ApiConfig.getMaxTokensFor(null));
        // An unparsable temperature gives NaN. The model key is absent, so its value is the empty
        // string.
        assertTrue(Double.isNaN(ApiConfig.getTemperature()));
        assertEquals(0.5, ApiConfig.getTemperatureFor("EMERGENCY"), 0);
        assertEquals("sk-abc", ApiConfig.getOpenAiApiKey());
        assertEquals("", ApiConfig.getOpenAiModel());
        // A second initialize replaces the earlier values: a max tokens value that does not parse
        // gives -1.
        ApiConfig.initialize(TestSupport.withAssets(app, "config.properties", "openai.max.tokens=many"));
        assertEquals(-1, ApiConfig.getMaxTokens());
        // a missing file keeps what was loaded before
        ApiConfig.initialize(TestSupport.withAssets(app, "other.txt", ""));
        assertEquals("", ApiConfig.getOpenAiModel());
        assertEquals(-1, ApiConfig.getMaxTokens());
    }

    @Test
    public void promptComesFromTheTypeFileThenPromptTxtThenTheBuiltInText() throws Exception {
        // loadPrompt is private and static, so it is called by reflection with a null receiver.
        Method loadPrompt = OpenAiService.class.getDeclaredMethod("loadPrompt", Context.class, String.class);
        loadPrompt.setAccessible(true);
        // With the shipped assets, bud and diary each get their own text.
        assertTrue(((String) loadPrompt.invoke(null, app, "bud")).startsWith("You are a cannabis bud quality expert"));
        assertTrue(((String) loadPrompt.invoke(null, app, "diary")).startsWith("Analyze these cannabis plant images"));
        // A prompt.txt holding only spaces, a byte order mark and a newline counts as blank, so
        // emergency falls back to the built-in text.
        Context blank = TestSupport.withAssets(app, "prompt.txt", "  \uFEFF \n");
        assertTrue(((String) loadPrompt.invoke(null, blank, "emergency")).startsWith("You are an emergency first-aid"));
        // prompt_bud.txt wins for bud, with its byte order mark removed. Full has no type file
        // here, so it takes prompt.txt, with CRLF turned into LF and the trailing newline trimmed.
        Context files = TestSupport.withAssets(app, "prompt.txt", "Common prompt\r\nline two\n", "prompt_bud.txt", "\uFEFFBud prompt");
        assertEquals("Bud prompt", loadPrompt.invoke(null, files, "bud"));
        assertEquals("Common prompt\nline two", loadPrompt.invoke(null, files, "full"));
    }
}
