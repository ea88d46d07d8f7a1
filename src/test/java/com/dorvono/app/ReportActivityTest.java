/*
 * Runs ReportActivity under Robolectric with a reply string in the "analysisResult" extra,
 * prefixed "api_success:" or "api_error:", then checks what the screen shows and which activities
 * it starts. The helpers read the results back: text reads a TextView, filled counts stars by the
 * resource their drawable came from, and ringProgress and ringColor read the health ring's private
 * fields. call invokes private ReportActivity methods by name, so each parsing and formatting rule
 * can be tested on its own. Every test builds its own activity, and the last few open one with an
 * empty Intent only to have an instance for call.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    /**
     * Puts the whole reply, prefix included, in the extra the activity reads.
     */
    private static ReportActivity open(String analysisResult) {
        return open(new Intent().putExtra("analysisResult", analysisResult));
    }

    private static ReportActivity open(Intent intent) {
        // setClass fills in the component even for an empty Intent. setup() takes the activity
        // through create, start and resume, so the report is filled before any assertion reads it.
        return Robolectric.buildActivity(ReportActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ReportActivity.class)).setup().get();
    }

    private static String text(ReportActivity report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    /** How many of the three stars show the filled star. */
    private static int filled(ReportActivity report, int... stars) {
        int n = 0;
        for (int id : stars) {
            ImageView star = report.findViewById(id);
            // Robolectric's shadow records the resource a drawable was loaded from, so any other
            // drawable, such as an empty star, counts as not filled.
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_filled) n++;
        }
        return n;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the view's own class, so a field declared on a superclass
        // throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static int ringProgress(ReportActivity report) throws Exception {
        // The cast unboxes the field's Integer, so progress must be an int field of the ring view
        // itself.
        return (int) field(report.findViewById(R.id.healthProgress), "progress");
    }

    private static int ringColor(ReportActivity report) throws Exception {
        return ((android.graphics.Paint) field(report.findViewById(R.id.healthProgress), "progressPaint")).getColor();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only and returns the first hit; getDeclaredMethods
        // has no set order, so overloads with equal counts are not told apart. invoke unboxes
        // arguments such as Integer for int parameters.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void keyValueReplyFillsTheReport() throws Exception {
        // The reply tests the key-value parser's tolerance: bold markers around a key, a value
        // running onto the next line until another key, and a "- " before the RECOMMENDATIONS key.
        ReportActivity report = open("api_success:**HEALTH_SCORE:** 7/10\nGROWTH_STAGE: Flowering\n"
                + "HARVEST_WEEKS: 2.5 - 3 weeks\nTEMPERATURE_C: 27\nHUMIDITY_PCT: 58 %\nOVERALL_STARS: 2\nLEAF_STARS: 5\n"
                + "ENV_STARS: 3\nBUD_STARS: 2\nLEAF_ANALYSIS: Tips: slightly burnt\nBUD_ANALYSIS: Dense colas\n"
                + "ENVIRONMENT_ANALYSIS: Warm canopy\nLOCATED_FINDINGS: B2: tip burn | top-left: curl\nSCORE_REASONING: 3 points deducted\nfor tip burn\n"
                + "HARVEST_REASONING: Pistils half amber\n- RECOMMENDATIONS: Lower EC | Raise the lamp!\n");
        assertEquals("7/10", text(report, R.id.healthScore));
        // A score of 7 fills the ring to 7 and falls in the 7–8 band, hence light green and Good.
        assertEquals(7, ringProgress(report));
        assertEquals(Color.parseColor("#8BC34A"), ringColor(report));
        assertEquals("Good", text(report, R.id.healthStatus));
        assertEquals("Flowering", text(report, R.id.growthStage));
        // "2.5 - 3 weeks" loses the spaces around the dash and shows its decimal point as a comma,
        // giving 2,5-3 weeks.
        assertEquals("2,5-3 weeks", text(report, R.id.harvestWeeks));
        assertEquals("27 °C", text(report, R.id.temperatureValue));
        // The tick is a three-star string; here 27 °C and 58% each rate two of three during
        // Flowering.
        assertEquals("★★☆", text(report, R.id.temperatureTick));
        assertEquals("58%", text(report, R.id.humidityValue));
        assertEquals("★★☆", text(report, R.id.humidityTick));
        assertEquals("Tips: slightly burnt", text(report, R.id.leafAnalysis));
        assertEquals("Dense colas", text(report, R.id.budAnalysis));
        // LOCATED_FINDINGS has no view of its own: it is appended to the environment text after a
        // blank line, with each "|" turned into "; ".
        assertEquals("Warm canopy\n\nLocations: B2: tip burn; top-left: curl", text(report, R.id.environmentAnalysis));
        assertEquals("3 points deducted\nfor tip burn", text(report, R.id.overallAnalysis));
        assertEquals("Pistils half amber", text(report, R.id.harvestAnalysis));
        // The "|"-separated items are joined with ". "; an item already ending in "!" keeps it and
        // gains no period.
        assertEquals("Lower EC. Raise the lamp!", text(report, R.id.recommendationsText));
        assertEquals(2, filled(report, R.id.overallStar1, R.id.overallStar2, R.id.overallStar3));
        // LEAF_STARS 5 shows as 3 filled, so counts above three are capped at the three stars.
        assertEquals(3, filled(report, R.id.leafStar1, R.id.leafStar2, R.id.leafStar3));
        assertEquals(3, filled(report, R.id.envStar1, R.id.envStar2, R.id.envStar3));
        assertEquals(2, filled(report, R.id.budStar1, R.id.budStar2, R.id.budStar3));
        assertEquals(View.VISIBLE, report.findViewById(R.id.reportContainer).getVisibility());
        assertEquals(4, ((LinearLayout) report.findViewById(R.id.recommendedProducts)).getChildCount());
    }

    @Test
    public void jsonReplyFillsTheReportAndAddsTheSummary() throws Exception {
        // The JSON comes inside a ``` fence and uses TEMPERATURE rather than TEMPERATURE_C. It
        // mixes numbers with strings and has a nested ENVIRONMENT_LEVELS object.
        ReportActivity report = open("api_success:```\n{\"HEALTH_SCORE\": 3, \"GROWTH_STAGE\": \"Seedling\",\n"
                + "\"HARVEST_WEEKS\": 10, \"TEMPERATURE\": \"unknown\", \"HUMIDITY_PCT\": \"70.5\",\n"
                + "\"LEAF_ANALYSIS\": \"Pale and yellow leaves.\", \"BUD_ANALYSIS\": \"Buds cannot be assessed\",\n"
                + "\"BUD_STARS\": 3, \"OVERALL_STARS\": 1, \"ENVIRONMENT_ANALYSIS\": \"Dim light\",\n"
                + "\"RECOMMENDATIONS\": \"- Raise light\\n- Feed Cal-Mag\",\n"
                + "\"ENVIRONMENT_LEVELS\": {\"temperature_level\": 3, \"humidity_level\": 2}}\n```");
        // A bare 3 is shown as given, without "/10", yet still drives the ring; 3 lies in the Weak
        // band, which is red.
        assertEquals("3", text(report, R.id.healthScore));
        assertEquals(3, ringProgress(report));
        assertEquals(Color.parseColor("#D32F2F"), ringColor(report));
        assertEquals("Weak", text(report, R.id.healthStatus));
        // A plain number of weeks gains one decimal, so 10 becomes 10,0 weeks.
        assertEquals("10,0 weeks", text(report, R.id.harvestWeeks));
        assertEquals("unknown", text(report, R.id.temperatureValue));
        // The temperature row shows no stars for "unknown", although temperature_level is 3.
        assertEquals("☆☆☆", text(report, R.id.temperatureTick));
        assertEquals("70,5%", text(report, R.id.humidityValue));
        assertEquals("★★☆", text(report, R.id.humidityTick));
        assertEquals("Dim light", text(report, R.id.environmentAnalysis));
        assertEquals(1, filled(report, R.id.overallStar1, R.id.overallStar2, R.id.overallStar3));
        // a seedling has no buds to rate, whatever count was given
        assertEquals(0, filled(report, R.id.budStar1, R.id.budStar2, R.id.budStar3));
        String recommendations = text(report, R.id.recommendationsText);
        // Unlike the key-value reply, this one's recommendations gain a Summary line built from
        // stage, score out of 10, temperature, humidity and harvest time, followed by a numbered
        // Next steps list.
        assertTrue(recommendations, recommendations.startsWith("Raise light. Feed Cal-Mag.\n\nSummary: Stage: Seedling, "
                + "Health: 3/10, Temp: unknown, Humidity: 70,5%, Harvest ETA: 10,0 weeks\n\nNext steps: 1) Stabilize pH"));
        assertFalse(recommendations.contains("Pruning Shears"));

        // A score given as the string "4/10" is read as 4, so ring and Weak status follow the
        // number before the slash.
        ReportActivity outOfTen = open("api_success:{\"HEALTH_SCORE\": \"4/10\"}");
        assertEquals(4, ringProgress(outOfTen));
        assertEquals("Weak", text(outOfTen, R.id.healthStatus));
    }

    @Test
    public void invalidContentShowsTheInvalidCardWhoseTryAgainReturnsForAFreeRetry() {
        // The flag is found after other text, despite mixed case and spaces around "=".
        ReportActivity report = open("api_success:Sorry.\ninvalid content = TRUE");
        assertEquals(View.VISIBLE, report.findViewById(R.id.invalidCard).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.reportContainer).getVisibility());
        assertTrue(text(report, R.id.invalidMessage).startsWith("We couldn't identify cannabis plants"));
        report.findViewById(R.id.invalidTryAgain).performClick();
        // Try again starts MainActivity with clearPhotos and freeRetry set, then finishes the
        // report. assertEquals on getFlags checks that CLEAR_TOP and SINGLE_TOP are the only
        // flags.
        Intent retry = shadowOf(report).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("clearPhotos", false));
        assertTrue(retry.getBooleanExtra("freeRetry", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, retry.getFlags());
        assertTrue(report.isFinishing());
    }

    @Test
    public void apiErrorShowsTheErrorReport() throws Exception {
        // An "api_error:" reply is not parsed as a report. The message goes into the leaf text
        // after "Analysis Error: " and, unprefixed, into the raw data view, and the ring is empty
        // and darkest red.
        ReportActivity report = open("api_error:API Error (Code 500): boom");
        assertEquals("❌", text(report, R.id.healthScore));
        assertEquals("Error", text(report, R.id.growthStage));
        assertTrue(text(report, R.id.leafAnalysis).startsWith("Analysis Error: API Error (Code 500): boom\n"));
        assertEquals("API Error (Code 500): boom", text(report, R.id.rawAiData));
        assertEquals(0, ringProgress(report));
        assertEquals(Color.parseColor("#B71C1C"), ringColor(report));

        // With no extra at all, the score shows "?" and the temperature "N/A".
        ReportActivity none = open(new Intent());
        assertEquals("?", text(none, R.id.healthScore));
        assertEquals("N/A", text(none, R.id.temperatureValue));
    }

    @Test
    public void thumbnailOpensTheFullImageTurnedByItsExifOrientation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "tall.jpg");
        // The full photo is 20 x 40 with an EXIF turn of 90° and is reached through a FileProvider
        // URI. The thumbnails are separate 10 x 20 JPEGs sent as Base64.
        Files.write(photo.toPath(), TestSupport.jpeg(20, 40, 0x2E7D32));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri uri = FileProvider.getUriForFile(app, "com.dorvono.app.fileprovider", photo);
        String thumb = Base64.encodeToString(TestSupport.jpeg(10, 20, 0x2E7D32), Base64.NO_WRAP);
        // There are two thumbnails but only one URI, so the first thumbnail pairs with the URI and
        // the second with none.
        ReportActivity report = open(new Intent().putExtra("analysisResult", "api_success:HEALTH_SCORE: 9")
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(thumb, thumb)))
                .putStringArrayListExtra("photoUris", new ArrayList<>(Arrays.asList(uri.toString()))));
        LinearLayout row = report.findViewById(R.id.thumbnailRow);
        // Two thumbnails give four children in this row.
        assertEquals(4, row.getChildCount());
        // The row shows the decoded thumbnail, 10 wide, not the full photo.
        assertEquals(10, ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        row.getChildAt(0).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        FrameLayout root = (FrameLayout) full.findViewById(android.R.id.content);
        // The dialog's content holds a container whose first child is the image and whose second
        // child is a button.
        ImageView image = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // Opening the first thumbnail decodes the photo through its URI and applies the EXIF turn,
        // so 20 x 40 becomes 40 x 20.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // without a URI the thumbnail's own bitmap opens; turning it leaves the thumbnail intact
        row.getChildAt(1).performClick();
        ViewGroup second = (ViewGroup) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The container's second child turns the shown image, so the 10 x 20 thumbnail becomes 20
        // wide.
        second.getChildAt(1).performClick();
        assertEquals(20, ((BitmapDrawable) ((ImageView) second.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertFalse(((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void productsRawDataHomeAndBackActAsCoded() {
        String reply = "HEALTH_SCORE: 9\nLEAF_ANALYSIS: fine";
        ReportActivity report = open("api_success:" + reply);
        LinearLayout products = report.findViewById(R.id.recommendedProducts);
        // The first card is the pH meter, and its button opens the card's link with ACTION_VIEW.
        assertEquals("pH Meter (Digital)", ((TextView) products.getChildAt(0).findViewById(R.id.productTitle)).getText().toString());
        products.getChildAt(0).findViewById(R.id.productCta).performClick();
        Intent link = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/ph-meter", link.getDataString());

        // Long-pressing the raw data opens a dialog titled Raw AI Output. Its Copy button puts the
        // reply on the clipboard without the "api_success:" prefix.
        report.findViewById(R.id.rawAiData).performLongClick();
        AlertDialog raw = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Raw AI Output", shadowOf(raw).getTitle().toString());
        TestSupport.withText(raw.getWindow().getDecorView(), "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) report.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // navDiary starts nothing, so getNextStartedActivity stays null. Home starts HomeActivity
        // with CLEAR_TOP as its only flag, and Back finishes.
        report.findViewById(R.id.navDiary).performClick();
        assertNull(shadowOf(report).getNextStartedActivity());
        report.findViewById(R.id.navHome).performClick();
        Intent home = shadowOf(report).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        report.findViewById(R.id.backButton).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void temperatureHumidityAndWeeksAreNormalisedAndRated() throws Exception {
        ReportActivity r = open(new Intent());
        // Decimal points become commas, the spaces around the dash go, and " °C" is put after the
        // range. "Unknown" is lower-cased, while text with no number, or null, becomes N/A. The
        // (Object) cast passes one null argument instead of a null varargs array.
        assertEquals("22,5-26 °C", call(r, "normalizeTemperature", "22.5 - 26 °C"));
        assertEquals("unknown", call(r, "normalizeTemperature", "Unknown"));
        assertEquals("N/A", call(r, "normalizeTemperature", "warm"));
        assertEquals("N/A", call(r, "normalizeTemperature", (Object) null));
        assertEquals("55,5-60%", call(r, "normalizeHumidity", "55.5 - 60 %"));
        // A single number gains one decimal, while a range keeps the decimals each end was given
        // (compare 2,5-3 above). A value with no number falls back by stage: 6-8 weeks for
        // Vegetative, Ready now for Harvest, otherwise the input unchanged.
        assertEquals("3,0 weeks", call(r, "normalizeWeeks", "3", null));
        assertEquals("2,0-3,5 weeks", call(r, "normalizeWeeks", "2.0-3.5 weeks", null));
        assertEquals("6-8 weeks", call(r, "normalizeWeeks", "soon", "Vegetative"));
        assertEquals("Ready now", call(r, "normalizeWeeks", "soon", "Harvest"));
        assertEquals("soon", call(r, "normalizeWeeks", "soon", "Unclear"));

        // Levels run from 0 to 3 and depend on stage. 24 in Vegetative and 21 in Harvest rate 3,
        // 20,5 in Seedling rates 2 (a comma decimal is read), 29 in Pre-flower rates 1, and a
        // value with no number rates 0.
        assertEquals(3, call(r, "computeTempLevel", "24", "Vegetative"));
        assertEquals(2, call(r, "computeTempLevel", "20,5", "Seedling"));
        assertEquals(1, call(r, "computeTempLevel", "29", "Pre-flower"));
        assertEquals(3, call(r, "computeTempLevel", "21", "Harvest"));
        assertEquals(0, call(r, "computeTempLevel", "n/a", "Vegetative"));
        // In Vegetative 62% rates 2 but 59% only 1. The range "50-58%" in Flowering rates 3, and
        // an empty value rates 0.
        assertEquals(2, call(r, "computeHumidityLevel", "62", "Vegetative"));
        assertEquals(3, call(r, "computeHumidityLevel", "50-58%", "Flowering"));
        assertEquals(1, call(r, "computeHumidityLevel", "59", "Vegetative"));
        assertEquals(0, call(r, "computeHumidityLevel", "", "Vegetative"));
    }

    @Test
    public void scoreBandsGiveStatusAndColour() throws Exception {
        ReportActivity r = open(new Intent());
        // The bands span two points each: 2 and below is Poor, 3–4 Weak, 5–6 Fair, 7–8 Good, and 9
        // and above Healthy. The out-of-range −1 and 11 land in the end bands, and each band has
        // its own colour.
        int[] scores = {-1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        String[] status = {"Poor", "Poor", "Weak", "Weak", "Fair", "Fair", "Good", "Good", "Healthy", "Healthy", "Healthy"};
        String[] colour = {"#B71C1C", "#B71C1C", "#D32F2F", "#D32F2F", "#F57C00", "#F57C00", "#8BC34A", "#8BC34A", "#388E3C", "#388E3C", "#388E3C"};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(status[i], call(r, "statusForScore", scores[i]));
            assertEquals(Color.parseColor(colour[i]), call(r, "healthColorForScore", scores[i]));
        }
    }

    @Test
    public void recommendationsFindingsAndBlocksAreFormatted() throws Exception {
        ReportActivity r = open(new Intent());
        // "||" and "•" split items, and "1)" and "2." numbering is stripped. Each item ends in a
        // period unless it already ends in punctuation. A closing "Thanks" line is dropped while a
        // leading unbulleted sentence is kept, and blank input gives an empty string.
        assertEquals("Lower RH. Raise temp!", call(r, "formatRecommendations", "Lower RH || • Raise temp!"));
        assertEquals("Water less. Feed more?", call(r, "formatRecommendations", "1) Water less\n2. Feed more?\nThanks"));
        assertEquals("Keep going. Water less.", call(r, "formatRecommendations", "Keep going.\n- Water less\nThanks"));
        assertEquals("", call(r, "formatRecommendations", "  "));
        // Findings lose their numbering, dashes and surrounding quotes, and are joined with "; ".
        assertEquals("top-left: curl; B2: spots", call(r, "formatLocatedFindings", "1) top-left: curl | - B2: spots"));
        assertEquals("whole plant", call(r, "formatLocatedFindings", "\"whole plant\""));
        // A block runs from its key to the next KEY: line, and a leading "- " is dropped from
        // continuation lines; an absent key gives null.
        assertEquals("Yellow tips\nmild burn", call(r, "extractBlock", "LEAF_ANALYSIS: Yellow tips\n- mild burn\nBUD_ANALYSIS: ok", "LEAF_ANALYSIS"));
        assertNull(call(r, "extractBlock", "BUD_ANALYSIS: ok", "LEAF_ANALYSIS"));
        // Under a Markdown Recommendations heading, bulleted and numbered lines are collected up
        // to the blank line and joined with " | ".
        assertEquals("Raise light | Add fan", call(r, "extractRecommendationsFromText", "## Recommendations\n- Raise light\n2) Add fan\n\nBye"));
        // cleanStr drops quotes, the degree sign and the space before "%".
        assertEquals("24 C", call(r, "cleanStr", "\"24 °C\""));
        assertEquals("55%", call(r, "cleanStr", "55 %"));

        // Recommendation bullets on the lines below the key are collected until the next key,
        // SCORE_REASONING here, and each ends in a period.
        ReportActivity bullets = open("api_success:HEALTH_SCORE: 5\nRECOMMENDATIONS:\n- Lower humidity\n- Raise the lamp\nSCORE_REASONING: dry");
        assertEquals("Lower humidity. Raise the lamp.", text(bullets, R.id.recommendationsText));
    }
}
