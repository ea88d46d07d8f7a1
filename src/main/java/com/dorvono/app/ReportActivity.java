/*
 * Shows a plant health report built from an analysis response passed in the launching intent,
 * together with photo thumbnails and a fixed product list. onCreate binds the views and writes
 * placeholders, then loadAnalysisResult routes the intent's result string either to an error state
 * or to parseAndDisplayAnalysis. The parser tries a whole-text JSON object first; otherwise it
 * scans labelled lines, multi-line blocks and free text, and writes the score, stage, harvest,
 * climate, analysis and recommendation views. Score colours flow through applyHealthColor, which
 * also redraws every star row from the stored lastXxxStars fields, so star counts must be stored
 * before a colour change or drawn again after it. Thumbnails open a fullscreen viewer that can
 * rotate the image.
 */
package com.dorvono.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ImageViewCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    private TextView healthScore;
    private CircularProgressView healthProgress;
    private TextView temperatureValue, temperatureTick, humidityValue, humidityTick;
    private TextView leafAnalysis, budAnalysis, environmentAnalysis, harvestAnalysis, rawAiData, overallAnalysis;
    private TextView growthStage, harvestWeeks;
    private TextView recommendationsText;
    private LinearLayout thumbnailRow;
    private ImageView thumb1, thumb2, thumb3;
    private View invalidCard;
    private TextView invalidMessage;
    private View reportContainer;
    private View healthCard;
    private TextView healthTitle, healthStatus;
    private TextView overallBadge, leafBadge, envBadge, harvestBadge, budBadge, recommendationsBadge;
    /**
     * Holds the full response exactly as received, for the long-press raw dialog; the raw-data
     * view itself shows a trimmed copy.
     */
    private String lastRawResponse = "";
    private boolean showedFallbackToast = false;
    /**
     * Colour used by renderLeafStars. applyHealthColor overwrites it with the current score band
     * colour, so leaf stars drawn before any score was applied use this initial value.
     */
    private int themeColor = Color.parseColor("#5c821a");
    /**
     * The four star counts stay null until a response reports them. applyHealthColor treats null
     * as "use a default" (overall 2, leaf 1, environment 2, bud 0), and clamps and reuses a stored
     * value each time it recolours.
     */
    private Integer lastLeafStars = null;
    private Integer lastOverallStars = null;
    private Integer lastEnvStars = null;
    private Integer lastBudStars = null;
    private ImageView leafStar1, leafStar2, leafStar3;
    private ImageView overallStar1, overallStar2, overallStar3;
    private ImageView envStar1, envStar2, envStar3;
    private ImageView budStar1, budStar2, budStar3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All of setup runs inside one try, so a failure anywhere (layout inflation, a lookup,
        // reading the intent) shows a toast and closes the activity instead of leaving a
        // half-built screen.
        try {
            setContentView(R.layout.activity_report);
            Log.d("ReportActivity", "Layout set successfully");

            healthScore = findViewById(R.id.healthScore);
            healthProgress = findViewById(R.id.healthProgress);
            growthStage = findViewById(R.id.growthStage);
            harvestWeeks = findViewById(R.id.harvestWeeks);

            temperatureValue = findViewById(R.id.temperatureValue);
            temperatureTick = findViewById(R.id.temperatureTick);
            humidityValue = findViewById(R.id.humidityValue);
            humidityTick = findViewById(R.id.humidityTick);

            leafAnalysis = findViewById(R.id.leafAnalysis);
            budAnalysis = findViewById(R.id.budAnalysis);
            environmentAnalysis = findViewById(R.id.environmentAnalysis);
            harvestAnalysis = findViewById(R.id.harvestAnalysis);
            rawAiData = findViewById(R.id.rawAiData);
            overallAnalysis = findViewById(R.id.overallAnalysis);

            invalidCard = findViewById(R.id.invalidCard);
            invalidMessage = findViewById(R.id.invalidMessage);
            reportContainer = findViewById(R.id.reportContainer);

            healthCard = findViewById(R.id.healthCard);
            healthTitle = findViewById(R.id.healthTitle);
            healthStatus = findViewById(R.id.healthStatus);
            overallBadge = findViewById(R.id.overallBadge);
            leafBadge = findViewById(R.id.leafBadge);
            envBadge = findViewById(R.id.envBadge);
            harvestBadge = findViewById(R.id.harvestBadge);
            budBadge = findViewById(R.id.budBadge);
            recommendationsText = findViewById(R.id.recommendationsText);
            recommendationsBadge = findViewById(R.id.recommendationsBadge);

            thumbnailRow = findViewById(R.id.thumbnailRow);
            thumb1 = findViewById(R.id.thumb1);
            thumb2 = findViewById(R.id.thumb2);
            thumb3 = findViewById(R.id.thumb3);
            overallStar1 = findViewById(R.id.overallStar1);
            overallStar2 = findViewById(R.id.overallStar2);
            overallStar3 = findViewById(R.id.overallStar3);
            leafStar1 = findViewById(R.id.leafStar1);
            leafStar2 = findViewById(R.id.leafStar2);
            leafStar3 = findViewById(R.id.leafStar3);
            envStar1 = findViewById(R.id.envStar1);
            envStar2 = findViewById(R.id.envStar2);
            envStar3 = findViewById(R.id.envStar3);
            budStar1 = findViewById(R.id.budStar1);
            budStar2 = findViewById(R.id.budStar2);
            budStar3 = findViewById(R.id.budStar3);
            // The long-press handler is wired before the missing-view check. It prefers the stored
            // raw response and falls back to the text the view currently shows, so an error
            // message written by showErrorReport can still be opened in the dialog.
            if (rawAiData != null) {
                rawAiData.setOnLongClickListener(v -> {
                    try {
                        String txt = (lastRawResponse != null && !lastRawResponse.trim().isEmpty())
                                ? lastRawResponse
                                : (rawAiData.getText() == null ? "" : rawAiData.getText().toString());
                        showRawDialog(txt);
                        return true;
                    } catch (Exception e) { return false; }
                });
            }

            // The views in this check are used without null checks later, so if any is missing the
            // activity ends. The tick labels, the bud text and badge, and the star images are not
            // part of this check.
            if (healthScore == null || healthProgress == null || growthStage == null || harvestWeeks == null ||
                temperatureValue == null || humidityValue == null || leafAnalysis == null ||
                environmentAnalysis == null || harvestAnalysis == null || rawAiData == null ||
                overallAnalysis == null || recommendationsText == null || recommendationsBadge == null ||
                invalidCard == null ||
                invalidMessage == null || reportContainer == null || healthCard == null ||
                healthTitle == null || healthStatus == null || overallBadge == null || leafBadge == null || envBadge == null || harvestBadge == null ||
                thumbnailRow == null || thumb1 == null || thumb2 == null || thumb3 == null) {

                Log.e("ReportActivity", "Some views not found in layout");
                Toast.makeText(this, "Layout error - missing views", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            Log.d("ReportActivity", "All views initialized successfully");

            // The screen starts in the report state; only an INVALID_CONTENT marker found by the
            // parser switches it to the invalid card.
            invalidCard.setVisibility(View.GONE);
            reportContainer.setVisibility(View.VISIBLE);

            // Order matters here. Placeholders are written before loadAnalysisResult, so any field
            // the response does not supply keeps its "?" or "N/A" text. Navigation is wired first,
            // so the invalid card's retry button already works when the parser reveals it.
            setupNavigation();
            setPlaceholders();
            loadAnalysisResult();
            renderRecommendedProducts();
            // "photos" carries base64 images for the thumbnails and "photoUris" the content URIs
            // used for full-size viewing; the two lists are paired by index.
            ArrayList<String> thumbsBase64 = getIntent().getStringArrayListExtra("photos");
            ArrayList<String> thumbUris = getIntent().getStringArrayListExtra("photoUris");
            bindThumbnails(thumbsBase64, thumbUris);

            Log.d("ReportActivity", "ReportActivity created successfully");

        } catch (Exception e) {
            Log.e("ReportActivity", "Error in onCreate: " + e.getMessage(), e);
            Toast.makeText(this, "Error loading report: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Fills the recommended-products list with four fixed cards inflated from item_product_card.
     * The list is emptied first so a repeated call does not duplicate cards. The section becomes
     * visible only after all cards are added, and any failure hides it.
     */
    private void renderRecommendedProducts() {
        try {
            LinearLayout list = findViewById(R.id.recommendedProducts);
            LinearLayout section = findViewById(R.id.recommendedProductsSection);
            if (list == null || section == null) return;
            list.removeAllViews();

            // Demo product data; URLs are placeholders
            class Product { String title, sub, price, url; int imageRes; Product(String t, String s, String p, String u, int r){title=t;sub=s;price=p;url=u;imageRes=r;} }
            List<Product> items = new ArrayList<>();
            items.add(new Product("pH Meter (Digital)", "Calibrate nutrients precisely for healthier growth", "€19,99", "https://example.com/ph-meter", R.drawable.logo));
            items.add(new Product("Cal-Mag Supplement", "Fix typical Ca/Mg deficiencies fast", "€12,49", "https://example.com/cal-mag", R.drawable.logo));
            items.add(new Product("Sticky Traps (Yellow)", "Detect fungus gnats and whiteflies early", "€6,99", "https://example.com/sticky-traps", R.drawable.logo));
            items.add(new Product("Pruning Shears", "Clean cuts for better airflow and shape", "€9,99", "https://example.com/shears", R.drawable.logo));

            LayoutInflater inflater = getLayoutInflater();
            for (Product it : items) {
                View card = inflater.inflate(R.layout.item_product_card, list, false);
                ImageView img = card.findViewById(R.id.productImage);
                TextView t = card.findViewById(R.id.productTitle);
                TextView s = card.findViewById(R.id.productSubtitle);
                TextView p = card.findViewById(R.id.productPrice);
                TextView cta = card.findViewById(R.id.productCta);

                // If setting the image resource fails, the card is still built and its text fields
                // are still filled.
                try { img.setImageResource(it.imageRes); } catch (Exception ignored) {}
                t.setText(it.title);
                s.setText(it.sub);
                p.setText(it.price);
                // The lambda captures this iteration's product, so each card opens its own link.
                // If no app can handle the view intent, the exception becomes a toast.
                cta.setOnClickListener(v -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(it.url));
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show();
                    }
                });

                list.addView(card);
            }

            section.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("ReportActivity", "renderRecommendedProducts error: " + e.getMessage());
            try {
                LinearLayout section = findViewById(R.id.recommendedProductsSection);
                if (section != null) section.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Wires the back arrow, the bottom navigation and the invalid card's retry button. The back
     * arrow and the retry button are optional, but navHome and navDiary are used directly: if
     * either is missing, the catch logs the error and the wiring after that point is skipped.
     */
    private void setupNavigation() {
        try {
            ImageView back = findViewById(R.id.backButton);
            if (back != null) {
                back.setOnClickListener(v -> finish());
            }

            View home = findViewById(R.id.navHome);
            home.setOnClickListener(v -> {
                Intent intent = new Intent(ReportActivity.this, HomeActivity.class);
                // CLEAR_TOP brings an existing home activity forward and removes the activities
                // above it, including this report.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });

            View diary = findViewById(R.id.navDiary);
            // The diary entry gets an empty listener, so taps on it are consumed and do nothing.
            diary.setOnClickListener(v -> {});

            View retry = findViewById(R.id.invalidTryAgain);
            if (retry != null) {
                retry.setOnClickListener(v -> {
                    // Returns to MainActivity with clearPhotos and freeRetry set and reuses an
                    // existing instance through CLEAR_TOP and SINGLE_TOP. finish then closes this
                    // report, so Back does not return to the invalid state.
                    Intent tryAgain = new Intent(ReportActivity.this, MainActivity.class);
                    tryAgain.putExtra("clearPhotos", true);
                    tryAgain.putExtra("freeRetry", true);
                    tryAgain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(tryAgain);
                    finish();
                });
            }
        } catch (Exception e) {
            Log.e("ReportActivity", "Error setting up navigation: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the "analysisResult" extra and dispatches on its prefix. "api_success:" hands the rest
     * to the parser; "api_error:", "error_no_photos" and "exception:" go to showErrorReport with a
     * message; a missing extra or any other text leaves the placeholders. Each branch returns, so
     * only one outcome is rendered.
     */
    private void loadAnalysisResult() {
        String analysisResult = getIntent().getStringExtra("analysisResult");

        Log.d("ReportActivity", "=== ANALYSIS RESULT RECEIVED ===");
        Log.d("ReportActivity", "Result: " + analysisResult);

        if (analysisResult != null) {
            if (analysisResult.startsWith("api_success:")) {
                String apiResponse = analysisResult.substring("api_success:".length());
                // The "__external__" marker means the response body is in a file whose path
                // arrives in "analysisResultRef". The file is read into a buffer sized from its
                // length and decoded as UTF-8, and a read failure shows an error instead of
                // parsing. If the path is null or nothing is read, the marker text itself is
                // passed on.
                if ("__external__".equals(apiResponse)) {
                    try {
                        String ref = getIntent().getStringExtra("analysisResultRef");
                        Log.d("ReportActivity", "Reading analysis from file: " + ref);
                        if (ref != null) {
                            File f = new File(ref);
                            byte[] buf = new byte[(int) f.length()];
                            try (FileInputStream fis = new FileInputStream(f)) {
                                int r = fis.read(buf);
                                if (r > 0) apiResponse = new String(buf, StandardCharsets.UTF_8);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ReportActivity", "Failed to load external analysis: " + e.getMessage(), e);
                        showErrorReport("Failed to load analysis result");
                        return;
                    }
                }
                Log.d("ReportActivity", "🎉 USING REAL API RESPONSE!");
                parseAndDisplayAnalysis(apiResponse);
                return;
            } else if (analysisResult.startsWith("api_error:")) {
                String error = analysisResult.substring("api_error:".length());
                Log.e("ReportActivity", "❌ API ERROR: " + error);
                showErrorReport(error);
                return;
            } else if (analysisResult.startsWith("error_no_photos")) {
                Log.e("ReportActivity", "❌ NO PHOTOS ERROR");
                showErrorReport("No photos were provided for analysis");
                return;
            } else if (analysisResult.startsWith("exception:")) {
                String exception = analysisResult.substring("exception:".length());
                Log.e("ReportActivity", "💥 EXCEPTION: " + exception);
                showErrorReport("Technical error: " + exception);
                return;
            }
        }

        Log.w("ReportActivity", "⚠️ No API result provided. Showing N/A placeholders.");
        setPlaceholders();
    }

    private void showErrorReport(String error) {
        healthScore.setText("❌");
        growthStage.setText("Error");
        harvestWeeks.setText("N/A");
        temperatureValue.setText("N/A");
        if (temperatureTick != null) temperatureTick.setText("");
        humidityValue.setText("N/A");
        leafAnalysis.setText("Analysis Error: " + error + "\n\nPlease check:\n" +
                "1. Internet connection\n" +
                "2. API key in config.properties\n" +
                "3. OpenAI account credits");
        environmentAnalysis.setText("Technical Details: " + error);
        if (healthProgress != null) { healthProgress.setProgress(0); applyHealthColor(0); }
        if (harvestAnalysis != null) harvestAnalysis.setText("");
        if (rawAiData != null) rawAiData.setText(error);
        if (overallAnalysis != null) overallAnalysis.setText("");
        if (recommendationsText != null) recommendationsText.setText("");
        if (invalidCard != null) invalidCard.setVisibility(View.GONE);
        if (reportContainer != null) reportContainer.setVisibility(View.VISIBLE);
    }

    private void parseAndDisplayAnalysis(String response) {
        try {
            Log.d("ReportActivity", "Parsing API response: " + response);
            // The untouched response is stored for the raw dialog before any cleaning, so the
            // dialog shows exactly what arrived.
            lastRawResponse = (response == null) ? "" : response;
            if (rawAiData != null) rawAiData.setText(response == null ? "" : response.trim());
            // Markdown emphasis markers and code ticks are removed so that labels such as
            // "**HEALTH_SCORE**: 7" match the plain-key patterns below.
            String cleaned = response.replace("\r", "");
            cleaned = cleaned.replace("**", "");
            cleaned = cleaned.replace("__", "");
            cleaned = cleaned.replace("`", "");
            String[] lines = cleaned.split("\n");

            List<String> keep = new ArrayList<>();
            // Blank and heading lines are dropped, then one leading "- " and one leading "* " are
            // removed, so "- HEALTH_SCORE: 7" becomes "HEALTH_SCORE: 7". Every later pattern works
            // on these lines or on their newline join.
            for (String l : lines) {
                String t = l.trim();
                if (t.isEmpty()) continue;
                if (t.startsWith("#")) continue;
                if (t.startsWith("- ")) t = t.substring(2).trim();
                if (t.startsWith("* ")) t = t.substring(2).trim();
                keep.add(t);
            }
            String joined = TextUtils.join("\n", keep);

            // The marker must fill a whole line, for example "invalid content = true" or
            // "INVALID_CONTENT: true". A match hides the report, shows the invalid card and skips
            // all further parsing.
            Pattern pInvalid = Pattern.compile("(?i)^INVALID[_ ]?CONTENT\\s*[:=-]\\s*true$", Pattern.MULTILINE);
            Matcher mInvalid = pInvalid.matcher(joined);
            if (mInvalid.find()) {
                Log.w("ReportActivity", "Invalid content detected by model. Showing invalid state.");
                if (invalidCard != null) invalidCard.setVisibility(View.VISIBLE);
                if (reportContainer != null) reportContainer.setVisibility(View.GONE);
                if (invalidMessage != null) invalidMessage.setText("We couldn't identify cannabis plants in the uploaded photos. Please upload clear, well-lit photos of cannabis plants.");
                return;
            }

            // JSON path (preferred): {"HEALTH_SCORE":7,...}
            try {
                // JSON is attempted only when the whole cleaned text is one object, so an object
                // embedded in prose goes to the line parser. A JSON parse exception is logged and
                // also falls through to the line parser.
                String jsonCandidate = joined.trim();
                if (jsonCandidate.startsWith("{") && jsonCandidate.endsWith("}")) {
                    JSONObject jo = new JSONObject(jsonCandidate);
                    if (jo.has("HEALTH_SCORE")) {
                        // The first run of digits in the value becomes the score: "7/10" gives 7,
                        // and "12" is clamped to 10. A value without digits is still shown as
                        // text, but the progress ring, colour and status are not changed.
                        String v = String.valueOf(jo.get("HEALTH_SCORE"));
                        healthScore.setText(v);
                        try {
                            int s = Integer.parseInt(v.replaceAll("(?s)\\D*(\\d+).*", "$1"));
                            if (s < 0) s = 0; if (s > 10) s = 10;
                            // The colour is applied here, before any star keys are read, so
                            // applyHealthColor first draws the default star rows and the star keys
                            // below then overwrite them.
                            if (healthProgress != null) { healthProgress.setProgress(s); applyHealthColor(s); }
                            if (healthStatus != null) healthStatus.setText(statusForScore(s));
                        } catch (Exception ignored) {}
                    }
                    if (jo.has("GROWTH_STAGE")) { growthStage.setText(jo.getString("GROWTH_STAGE")); }
                    // Harvest weeks are normalised using the stage text already on screen, which
                    // is the JSON GROWTH_STAGE when present and otherwise the "N/A" placeholder.
                    if (jo.has("HARVEST_WEEKS")) { harvestWeeks.setText(normalizeWeeks(String.valueOf(jo.get("HARVEST_WEEKS")), growthStage.getText().toString())); }
                    // TEMPERATURE wins over TEMPERATURE_C, and HUMIDITY wins over HUMIDITY_PCT.
                    // String.valueOf lets both numbers and strings pass through.
                    if (jo.has("TEMPERATURE")) { temperatureValue.setText(normalizeTemperature(String.valueOf(jo.get("TEMPERATURE")))); }
                    else if (jo.has("TEMPERATURE_C")) { temperatureValue.setText(normalizeTemperature(String.valueOf(jo.get("TEMPERATURE_C")))); }
                    if (jo.has("HUMIDITY")) { humidityValue.setText(normalizeHumidity(String.valueOf(jo.get("HUMIDITY")))); }
                    else if (jo.has("HUMIDITY_PCT")) { humidityValue.setText(normalizeHumidity(String.valueOf(jo.get("HUMIDITY_PCT")))); }
                    if (jo.has("LEAF_ANALYSIS")) { leafAnalysis.setText(jo.getString("LEAF_ANALYSIS")); }
                    if (jo.has("BUD_ANALYSIS")) { budAnalysis.setText(jo.getString("BUD_ANALYSIS")); }
                    // The star colour uses the leading number of the healthScore text, so "7/10"
                    // and "7.5" give 7. Anything unparseable leaves 0. The overall count is
                    // clamped to 1..3 after non-digits are removed, so "2 stars" gives 2.
                    if (jo.has("OVERALL_STARS")) { try { int st = Integer.parseInt(String.valueOf(jo.get("OVERALL_STARS")).replaceAll("[^0-9]", "")); lastOverallStars = Math.max(1, Math.min(3, st)); int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); setThreeStarRow(overallStar1, overallStar2, overallStar3, lastOverallStars, c);} catch (Exception ignore) {} }
                    // Leaf stars are stored unclamped; renderLeafStars maps them onto three stars.
                    if (jo.has("LEAF_STARS")) { try { int ls = Integer.parseInt(String.valueOf(jo.get("LEAF_STARS")).replaceAll("[^0-9]", "")); lastLeafStars = ls; renderLeafStars(ls); } catch (Exception ignore) {} }
                    if (jo.has("ENV_STARS")) { try { int es = Integer.parseInt(String.valueOf(jo.get("ENV_STARS")).replaceAll("[^0-9]", "")); lastEnvStars = Math.max(1, Math.min(3, es)); int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); setThreeStarRow(envStar1, envStar2, envStar3, lastEnvStars, c);} catch (Exception ignore) {} }
                    if (jo.has("BUD_STARS")) { try { int bs = Integer.parseInt(String.valueOf(jo.get("BUD_STARS")).replaceAll("[^0-9]", "")); lastBudStars = Math.max(1, Math.min(3, bs)); int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); setThreeStarRow(budStar1, budStar2, budStar3, lastBudStars, c);} catch (Exception ignore) {} }
                    if (jo.has("ENVIRONMENT_ANALYSIS")) { environmentAnalysis.setText(jo.getString("ENVIRONMENT_ANALYSIS")); }
                    if (jo.has("RECOMMENDATIONS")) { String rc = jo.optString("RECOMMENDATIONS", ""); if (recommendationsText != null) recommendationsText.setText(formatRecommendations(rc)); }
                    // Level fields that are missing or not numeric default to 0.
                    // applyEnvLevelTicks also sets a level to 0 whenever its displayed value is
                    // unknown, N/A or empty.
                    if (jo.has("ENVIRONMENT_LEVELS")) {
                        try {
                            JSONObject lv = jo.getJSONObject("ENVIRONMENT_LEVELS");
                            int tl = lv.optInt("temperature_level", 0);
                            int hl = lv.optInt("humidity_level", 0);
                            applyEnvLevelTicks(tl, hl);
                        } catch (Exception ignore) {}
                    }
                    // Enforce seedling/no-bud policy from JSON
                    try {
                        String stageJson = jo.optString("GROWTH_STAGE", "");
                        String budTxt = (budAnalysis != null && budAnalysis.getText()!=null) ? budAnalysis.getText().toString() : "";
                        String combined = (stageJson + " " + budTxt).toLowerCase();
                        boolean noBud = combined.contains("seedling") || combined.contains("no buds") || combined.contains("no bud") || combined.contains("cannot be assessed");
                        if (noBud) { int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); lastBudStars=0; setThreeStarRow(budStar1, budStar2, budStar3, 0, c); }
                    } catch (Exception ignore) {}
                    // The JSON path always shows the report and returns, so none of the text
                    // fallbacks below run for a JSON response.
                    if (invalidCard != null) invalidCard.setVisibility(View.GONE);
                    if (reportContainer != null) reportContainer.setVisibility(View.VISIBLE);
                    // Append a summary, next steps and product hints to the recommendations
                    synthesizeRecommendationSummary();
                    return;
                }
            } catch (Exception jsonError) {
                Log.d("ReportActivity", "JSON parse path not applicable: " + jsonError.getMessage());
            }

            // Fallback to line-by-line key-value parsing
            Pattern pHealth = Pattern.compile("(?i)^(HEALTH[_ ]?SCORE|SCORE)\\s*[-:=]\\s*(.+)$");
            Pattern pWeeks = Pattern.compile("(?i)^(HARVEST[_ ]?WEEKS|HARVEST[_ ]?TIMELINE)\\s*[-:=]\\s*(.+)$");
            Pattern pTemp = Pattern.compile("(?i)^(TEMPERATURE|TEMPERATURE[_ ]?C)\\s*[-:=]\\s*(.+)$");
            Pattern pHum = Pattern.compile("(?i)^(HUMIDITY|HUMIDITY[_ ]?PCT)\\s*[-:=]\\s*(.+)$");
            Pattern pLeaf = Pattern.compile("(?i)^\\s*LEAF[_ ]?ANALYSIS\\s*[-:=]\\s*(.+)$");
            Pattern pOverallStars = Pattern.compile("(?i)^OVERALL[_ ]?STARS\\s*[-:=]\\s*(\\d+)");
            Pattern pLeafStars = Pattern.compile("(?i)^LEAF[_ ]?STARS\\s*[-:=]\\s*(\\d+)");
            Pattern pEnvStars = Pattern.compile("(?i)^(ENV|ENVIRONMENT)[_ ]?STARS\\s*[-:=]\\s*(\\d+)");
            Pattern pBudStars = Pattern.compile("(?i)^\\s*BUD[_ ]?STARS\\s*[-:=]\\s*(\\d+)");
            Pattern pBud = Pattern.compile("(?i)^\\s*BUD[_ ]?ANALYSIS\\s*[-:=]\\s*(.+)$");
            // The separator is optional here and may also be an en or em dash, so "ENVIRONMENT
            // ANALYSIS — stable" and "Environmental analysis stable" both match.
            Pattern pEnv = Pattern.compile("(?i)^\\s*(ENVIRONMENT|ENVIRONMENTAL)[_ ]?ANALYSIS\\s*(?:[-:=–—])?\\s*(.+)$");
            Pattern pRecs = Pattern.compile("(?i)^\\s*RECOMMENDATIONS\\s*[-:=]\\s*(.+)$");

            // Each value stays null until it is found. Null means "not reported"; it triggers the
            // later fallbacks and decides whether a view is overwritten.
            String vHealth=null,vStage=null,vWeeks=null,vTemp=null,vHum=null,vLeaf=null,vBud=null,vEnv=null,vRecs=null; Integer vOverallStars=null,vLeafStars=null,vEnvStars=null,vBudStars=null; String vScoreReason=null,vHarvestReason=null;
            Integer localEnvTempLevel = null, localEnvHumLevel = null;
            for (String l : keep) {
                Matcher m;
                // For the health, weeks, temperature, humidity and environment patterns the value
                // is group 2, because each has two groups. For pLeaf and pBud it is group 1.
                m = pHealth.matcher(l); if (m.find()) { vHealth = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pWeeks.matcher(l); if (m.find()) { vWeeks = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pTemp.matcher(l); if (m.find()) { vTemp = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pHum.matcher(l); if (m.find()) { vHum = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pLeaf.matcher(l); if (m.find()) { vLeaf = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pBud.matcher(l); if (m.find()) { vBud = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pOverallStars.matcher(l); if (m.find()) { try { vOverallStars = Integer.parseInt(m.group(1).trim()); } catch (Exception ignore) {} continue; }
                m = pLeafStars.matcher(l); if (m.find()) { try { vLeafStars = Integer.parseInt(m.group(1).trim()); } catch (Exception ignore) {} continue; }
                m = pEnvStars.matcher(l); if (m.find()) { try { vEnvStars = Integer.parseInt(m.group(2).trim()); } catch (Exception ignore) {} continue; }
                m = pBudStars.matcher(l); if (m.find()) { try { vBudStars = Integer.parseInt(m.group(1).trim()); } catch (Exception ignore) {} continue; }
                m = pEnv.matcher(l); if (m.find()) { vEnv = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); continue; }
                m = pRecs.matcher(l);
                if (m.find()) {
                    vRecs = (m.groupCount()>=1?m.group(1):"").trim();
                    continue;
                }
                // Single-line ENVIRONMENT_LEVELS: {...}
                if (l.startsWith("ENVIRONMENT_LEVELS:")) {
                    String json = l.substring("ENVIRONMENT_LEVELS:".length()).trim();
                    try {
                        if (json.startsWith("{") && json.endsWith("}")) {
                            JSONObject lv = new JSONObject(json);
                            if (lv.has("temperature_level")) localEnvTempLevel = lv.getInt("temperature_level");
                            if (lv.has("humidity_level")) localEnvHumLevel = lv.getInt("humidity_level");
                        }
                    } catch (Exception ignore) {}
                }
            }

            // Reasoning text is read only as a block, which may run over several lines up to the
            // next header.
            vScoreReason = extractBlock(joined, "SCORE_REASONING");
            vHarvestReason = extractBlock(joined, "HARVEST_REASONING");
            // Multiline fallbacks for sections not captured line by line
            if (vLeaf == null) {
                String block = extractBlock(joined, "LEAF_ANALYSIS");
                if (block != null && !block.trim().isEmpty()) vLeaf = block.trim();
            }
            if (vBud == null) {
                String block = extractBlock(joined, "BUD_ANALYSIS");
                if (block != null && !block.trim().isEmpty()) vBud = block.trim();
            }
            if (vEnv == null) {
                String block = extractBlock(joined, "ENVIRONMENT_ANALYSIS");
                if (block == null || block.trim().isEmpty()) block = extractBlock(joined, "ENVIRONMENTAL_ANALYSIS");
                if (block != null && !block.trim().isEmpty()) vEnv = block.trim();
            }
            if (vRecs == null) {
                String block = extractBlock(joined, "RECOMMENDATIONS");
                if (block != null) block = block.trim();
                if (block != null && !block.isEmpty()) vRecs = block;
            }
            // Regex fallbacks over the entire joined text (handles multiline sections)
            if (vHealth == null) { Matcher m = Pattern.compile("(?is)HEALTH[_ ]?SCORE\\s*[-:=]\\s*(\\d{1,2}(?:/10)?)").matcher(joined); if (m.find()) vHealth = m.group(1).trim(); }
            // The stage is read only here and in the free-text fallback. The captured run of
            // letters, spaces and hyphens stops at the first digit or other punctuation, so
            // "GROWTH_STAGE: Late flowering (week 6)" gives "Late flowering".
            if (vStage == null) { Matcher m = Pattern.compile("(?is)(GROWTH[_ ]?STAGE|STAGE)\\s*[-:=]\\s*([A-Za-z \\-]+)").matcher(joined); if (m.find()) vStage = (m.groupCount()>=2?m.group(2):m.group(1)).trim(); }
            if (vWeeks == null) { Matcher m = Pattern.compile("(?is)HARVEST[_ ]?(WEEKS|TIMELINE)\\s*[-:=]\\s*([^\n]+)").matcher(joined); if (m.find()) vWeeks = m.group(2).trim(); }
            if (vTemp == null) { Matcher m = Pattern.compile("(?is)(TEMPERATURE(?:[_ ]?C)?|TEMP)\\s*[-:=]\\s*([^\n]+)").matcher(joined); if (m.find()) vTemp = m.group(2).trim(); }
            if (vHum == null) { Matcher m = Pattern.compile("(?is)(HUMIDITY(?:[_ ]?PCT)?|RH|RELATIVE\\s+HUMIDITY)\\s*[-:=]\\s*([^\n]+)").matcher(joined); if (m.find()) vHum = m.group(2).trim(); }
            if (vLeafStars == null) { Matcher m = Pattern.compile("(?is)LEAF[_ ]?STARS\\s*[-:=]\\s*(\\d+)").matcher(joined); if (m.find()) { try { vLeafStars = Integer.parseInt(m.group(1).trim()); } catch (Exception ignore) {} } }
            if (vLeaf == null) { Matcher m = Pattern.compile("(?im)^\\s*LEAF[_ ]?ANALYSIS\\s*[-:=]\\s*(.+)$").matcher(joined); if (m.find()) vLeaf = m.group(1).trim(); }
            if (vBudStars == null) { Matcher m = Pattern.compile("(?is)BUD[_ ]?STARS\\s*[-:=]\\s*(\\d+)").matcher(joined); if (m.find()) { try { vBudStars = Integer.parseInt(m.group(1).trim()); } catch (Exception ignore) {} } }
            // Env level parsing from an ENVIRONMENT_LEVELS block, possibly spanning lines
            try {
                if (localEnvTempLevel == null || localEnvHumLevel == null) {
                    // Handles an ENVIRONMENT_LEVELS label whose object starts on the next line.
                    // The body is taken up to the first closing brace, and line breaks are
                    // flattened to spaces before parsing.
                    Matcher mj = Pattern.compile("(?is)ENVIRONMENT_LEVELS\\s*[:=-]\\s*(?:\\r?\\n)?\\s*\\{(.*?)\\}").matcher(joined);
                    if (mj.find()) {
                        String json = "{"+mj.group(1)+"}";
                        JSONObject lv = new JSONObject(json.replace('\n',' ').replace("\\r"," "));
                        if (localEnvTempLevel == null && lv.has("temperature_level")) localEnvTempLevel = lv.getInt("temperature_level");
                        if (localEnvHumLevel == null && lv.has("humidity_level")) localEnvHumLevel = lv.getInt("humidity_level");
                    }
                }
            } catch (Exception ignore) {}

            // Levels are estimated from the raw temperature and humidity text and the stage. A
            // level already read from ENVIRONMENT_LEVELS is kept, and after this block both levels
            // are non-null.
            if (localEnvTempLevel == null || localEnvHumLevel == null) {
                // Last-chance heuristic from values
                int ht = computeTempLevel(cleanStr(vTemp), cleanStr(vStage));
                int hh = computeHumidityLevel(cleanStr(vHum), cleanStr(vStage));
                if (localEnvTempLevel == null) localEnvTempLevel = ht;
                if (localEnvHumLevel == null) localEnvHumLevel = hh;
            }
            // At this point the temperature and humidity views still show the placeholder text, so
            // applyEnvLevelTicks sets both levels to 0 here. The call is repeated after the parsed
            // values are displayed.
            applyEnvLevelTicks(localEnvTempLevel==null?0:localEnvTempLevel, localEnvHumLevel==null?0:localEnvHumLevel);

            // Multiline fallback for BUD_ANALYSIS and ENVIRONMENTAL/ENVIRONMENT_ANALYSIS
            if (vBud == null) {
                Matcher m = Pattern.compile("(?im)^\\s*BUD[_ ]?ANALYSIS\\s*[-:=]\\s*(.+)$").matcher(joined); if (m.find()) vBud = m.group(1).trim();
            }
            if (vEnv == null) {
                Matcher m = Pattern.compile("(?im)^\\s*(ENVIRONMENT|ENVIRONMENTAL)[_ ]?ANALYSIS\\s*(?:[-:=–—])?\\s*(.+)$").matcher(joined); if (m.find()) vEnv = (m.groupCount()>=2?m.group(2):m.group(1)).trim();
            }
            String vLocated = null; try { Matcher m = Pattern.compile("(?im)^\\s*LOCATED_FINDINGS\\s*[-:=]\\s*(.+)$").matcher(joined); if (m.find()) vLocated = m.group(1).trim(); } catch (Exception ignore) {}
            if (vRecs == null) {
                Matcher m = Pattern.compile("(?im)^\\s*RECOMMENDATIONS\\s*[-:=]\\s*(.+)$").matcher(joined); if (m.find()) vRecs = m.group(1).trim();
            }

            // Seedling/no-bud policy: BUD_STARS = 0 when no bud stars were given
            if (vBudStars == null) {
                String stg = (vStage == null ? "" : vStage.toLowerCase());
                String b = (vBud == null ? "" : vBud.toLowerCase());
                if (stg.contains("seedling") || b.contains("no buds") || b.contains("no bud") || b.contains("cannot be assessed")) {
                    vBudStars = 0;
                }
            }

            // Free-text fallbacks: infer values when not present
            // 1) Score
            if (vHealth == null) {
                // Any "n/10" in the text, for example "rated 6 / 10", supplies the score.
                Matcher m = Pattern.compile("(?i)\\b(\\d{1,2})\\s*/\\s*10\\b").matcher(joined);
                if (m.find()) vHealth = m.group(1).trim();
            }
            // 2) Stage
            if (vStage == null) {
                // A lead phrase such as "currently in the" is required before the stage word, so
                // "currently in the flowering stage" gives "flowering". "Preflowering" and "pre
                // flower" are rewritten to "Pre-flower".
                Matcher m = Pattern.compile("(?i)\\b(in|are in|currently in|stage:?\\s*)(the\\s*)?(Seedling|Vegetative|Pre[- ]?flower(?:ing)?|Flowering|Harvest[- ]?ready)\\b").matcher(joined);
                if (m.find()) vStage = m.group(3).replaceAll("(?i)pre[- ]?flower(?:ing)?", "Pre-flower");
            }
            // 3) Weeks
            if (vWeeks == null) {
                // Ranges such as "6 to 8 weeks" or "6–8 weeks" become "6-8".
                Matcher m = Pattern.compile("(?i)\\b(\\d+\\s*(?:[-–]|to)\\s*\\d+)\\s+weeks?\\b").matcher(joined);
                if (m.find()) vWeeks = m.group(1).replace("to", "-").replace('–','-').replaceAll("\\s*","");
            }
            if (vWeeks == null) {
                // Last resort for weeks: the first standalone one- or two-digit number that is not
                // directly followed by "/10" or "-10", taken without units.
                Matcher m = Pattern.compile("(?i)\\b(\\d{1,2})\\b(?![\\/-]10)").matcher(joined);
                if (m.find()) vWeeks = m.group(1);
            }
            // 4) Temperature
            if (vTemp == null) {
                // "23 to 25 C" gives "23-25 °C". The connector class accepts dashes and the
                // letters t and o; then "to" becomes "-" and spaces are removed.
                Matcher m = Pattern.compile("(?i)\\b(\\d{1,2}(?:[.,]\\d{1,2})?(?:\\s*[-–to]{1,3}\\s*\\d{1,2}(?:[.,]\\d{1,2})?)?)\\s*(?:°\\s*)?C\\b").matcher(joined);
                if (m.find()) { String v = m.group(1).trim().replaceAll("to", "-").replace('–','-'); v = v.replaceAll("\\s*", ""); vTemp = v + " °C"; }
            }
            // 5) Humidity
            if (vHum == null) {
                // The percent sign is optional here, so the value is the first standalone number
                // of up to three digits in the text, or the word unknown. "55 - 60 %" gives
                // "55-60%", and unknown is kept as is.
                Matcher m = Pattern.compile("(?i)\\b(unknown|\\d{1,3}(?:[.,]\\d{1,2})?(?:\\s*[-–]\\s*\\d{1,3}(?:[.,]\\d{1,2})?)?)\\s*%?\\b").matcher(joined);
                if (m.find()) { String v = m.group(1).trim(); if (!v.equalsIgnoreCase("unknown")) v = v.replace('–','-').replaceAll("\\s*","")+"%"; vHum = v; }
            }
            // 6) Reasoning sections
            if (vScoreReason == null) {
                // The reasoning ends at the next line that starts with letters, underscores or
                // spaces followed by a separator, or at the end of the text. The pattern is
                // case-insensitive, so such a line does not have to be uppercase.
                Matcher m = Pattern.compile("(?is)SCORE[_ ]?REASONING\\s*[-:=]\\s*(.+?)(?=\\n[A-Z][A-Z_ ]+\\s*[-:=]|$)").matcher(joined);
                if (m.find()) vScoreReason = m.group(1).trim();
            }
            if (vHarvestReason == null) {
                Matcher m = Pattern.compile("(?is)HARVEST[_ ]?REASONING\\s*[-:=]\\s*(.+?)(?=\\n[A-Z][A-Z_ ]+\\s*[-:=]|$)").matcher(joined);
                if (m.find()) vHarvestReason = m.group(1).trim();
            }
            // 7) Recommendations (treat as part of report output)
            if (vRecs != null && !vRecs.isEmpty()) {
                if (recommendationsText != null) recommendationsText.setText(formatRecommendations(vRecs));
            }

            // anySet records whether any field was filled; the visibility reset at the end depends
            // on it.
            boolean anySet = false;
            if (vHealth != null) {
                String cleanedHealth = cleanStr(vHealth);
                healthScore.setText(cleanedHealth);
                try {
                    // The first one- or two-digit run sets the ring, the colour and the status:
                    // "6/10" gives 6, which falls in the Fair band.
                    Matcher sm = Pattern.compile("(\\d{1,2})").matcher(cleanedHealth);
                    if (sm.find()) {
                        int s = Integer.parseInt(sm.group(1));
                        if (s < 0) s = 0; if (s > 10) s = 10;
                        if (healthProgress != null) { healthProgress.setProgress(s); applyHealthColor(s); healthStatus.setText(statusForScore(s)); }
                    }
                } catch (Exception ignore) {}
                // Harvest weeks are only shown together with a parsed score
                harvestWeeks.setText(normalizeWeeks(cleanStr(vWeeks), cleanStr(vStage)));
                anySet = true;
            }
            if (vStage != null) { growthStage.setText(cleanStr(vStage)); anySet = true; }
            if (vTemp != null) { temperatureValue.setText(normalizeTemperature(cleanStr(vTemp))); anySet = true; }
            if (vHum != null) { humidityValue.setText(normalizeHumidity(cleanStr(vHum))); anySet = true; }
            if (vLeaf != null) { leafAnalysis.setText(cleanStr(vLeaf)); anySet = true; }
            if (vBud != null) { budAnalysis.setText(cleanStr(vBud)); anySet = true; }
            // Append a Locations line only if LOCATED_FINDINGS is present
            if (environmentAnalysis != null) {
                String base = (vEnv == null ? "" : vEnv.trim());
                String locs = formatLocatedFindings(vLocated);
                if (!locs.isEmpty()) {
                    if (!base.isEmpty()) base += "\n\n";
                    base += "Locations: " + locs;
                }
                environmentAnalysis.setText(base);
            }
            if (vHarvestReason != null) { harvestAnalysis.setText(cleanStr(vHarvestReason)); anySet = true; }
            // Second call: the displayed temperature and humidity now hold the parsed values, so
            // the N/A check inside applyEnvLevelTicks no longer zeroes levels that have real
            // readings. Both levels were filled above, so this call always happens.
            if (localEnvTempLevel != null || localEnvHumLevel != null) applyEnvLevelTicks(localEnvTempLevel==null?0:localEnvTempLevel, localEnvHumLevel==null?0:localEnvHumLevel);
            // Overall stars are clamped to 1..3 and coloured by score band. The score comes from
            // vHealth when present, otherwise from the displayed score text before any "/".
            if (vOverallStars != null) {
                lastOverallStars = Math.max(1, Math.min(3, vOverallStars));
                int hs=0;
                try {
                    if (vHealth != null && !vHealth.trim().isEmpty()) {
                        hs = Integer.parseInt(vHealth.replaceAll("(?s)\\D*(\\d+).*", "$1").trim());
                    } else {
                        String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim());
                    }
                } catch (Exception ignore) {}
                int c = healthColorForScore(hs); setThreeStarRow(overallStar1, overallStar2, overallStar3, lastOverallStars, c);
                anySet = true;
            }
            if (vLeafStars != null) { lastLeafStars = vLeafStars; renderLeafStars(vLeafStars); anySet = true; }
            // Environment stars are clamped to 1..3 and bud stars to 0..3, so only the bud row can
            // be empty. Both rows take their colour from the displayed score; a score without
            // digits gives 0, the lowest band.
            if (vEnvStars != null) { lastEnvStars = Math.max(1, Math.min(3, vEnvStars)); int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); setThreeStarRow(envStar1, envStar2, envStar3, lastEnvStars, c); anySet = true; }
            if (vBudStars != null) { lastBudStars = Math.max(0, Math.min(3, vBudStars)); int hs=0; try { String scoreStr = String.valueOf(healthScore.getText()); int slash = scoreStr.indexOf('/'); if (slash > 0) scoreStr = scoreStr.substring(0, slash); hs = Integer.parseInt(scoreStr.replaceAll("(?s)\\D*(\\d+).*", "$1").trim()); } catch (Exception ignore) {} int c=healthColorForScore(hs); setThreeStarRow(budStar1, budStar2, budStar3, lastBudStars, c); anySet = true; }

            // If recommendations still empty, try extraction from text (headers, bullets)
            try {
                String recNow = (recommendationsText != null && recommendationsText.getText()!=null) ? recommendationsText.getText().toString().trim() : "";
                if (recNow.isEmpty()) {
                    String recExtracted = extractRecommendationsFromText(joined);
                    if (recExtracted != null && !recExtracted.trim().isEmpty()) {
                        if (recommendationsText != null) recommendationsText.setText(formatRecommendations(recExtracted));
                        anySet = true;
                    }
                }
            } catch (Exception ignore) {}

            // Writes the environment text again, this time with cleanStr applied. The earlier
            // write still matters when vEnv is null but locations exist.
            if (vEnv != null) {
                // Keeps the Locations line appended above
                String locs = formatLocatedFindings(vLocated);
                environmentAnalysis.setText(cleanStr(vEnv) + (locs.isEmpty() ? "" : "\n\nLocations: " + locs));
                anySet = true;
            }
            if (vHarvestReason != null) { harvestAnalysis.setText(cleanStr(vHarvestReason)); anySet = true; }

            // The overall text is cleared when no score reasoning was found, so it never keeps
            // stale text.
            if (vScoreReason != null) {
                overallAnalysis.setText(cleanStr(vScoreReason));
            } else {
                overallAnalysis.setText("");
            }

            // When nothing was recognised, visibility stays as it was; after onCreate that is the
            // report container showing placeholders.
            if (anySet) {
                if (invalidCard != null) invalidCard.setVisibility(View.GONE);
                if (reportContainer != null) reportContainer.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e("ReportActivity", "Error parsing analysis: " + e.getMessage(), e);
            showErrorReport("Parsing failed: " + e.getMessage());
        }
    }

    /**
     * Rates a temperature text against a range for the stage: 3 inside the range, 2 within 2
     * degrees outside it, 1 further away, and 0 for missing, unknown, N/A or numberless text. Only
     * the first whole number counts, so "23,5-25" is rated as 23. Seedling and vegetative use
     * 22..28, any stage containing "flower" (including "Pre-flower") uses 18..26, and other stages
     * use 20..27. Example: flowering at "17" gives 2, and at "29" gives 1.
     */
    private int computeTempLevel(String tempText, String stage) {
        if (tempText == null) return 0;
        try {
            String t = tempText.trim().toLowerCase();
            if (t.isEmpty() || t.equals("n/a") || t.equals("unknown")) return 0;
            Pattern pNum = Pattern.compile("(\\d{1,2})(?:[.,](\\d))?(?:\\s*-\\s*(\\d{1,2}))?");
            Matcher m = pNum.matcher(t);
            if (!m.find()) return 0;
            double low = Double.parseDouble(m.group(1));
            int set = 20, hi = 27;
            String st = (stage == null ? "" : stage.toLowerCase());
            if (st.contains("seedling")) { set = 22; hi = 28; }
            else if (st.contains("veget")) { set = 22; hi = 28; }
            else if (st.contains("flower")) { set = 18; hi = 26; }
            else { set = 20; hi = 27; }
            if (low >= set && low <= hi) return 3;
            if ((low >= set-2 && low < set) || (low > hi && low <= hi+2)) return 2;
            return 1;
        } catch (Exception ignore) { return 0; }
    }

    /**
     * Same scheme for humidity, with a 5-point margin: seedling and vegetative use 65..75,
     * flowering 45..55, other stages 50..60. Only one or two leading digits are read. Example:
     * vegetative at "60%" gives 2 (within 5 below 65), and at "58" gives 1.
     */
    private int computeHumidityLevel(String humText, String stage) {
        if (humText == null) return 0;
        try {
            String h = humText.trim().toLowerCase();
            if (h.isEmpty() || h.equals("n/a") || h.equals("unknown")) return 0;
            Pattern pNum = Pattern.compile("(\\d{1,2})(?:[.,](\\d))?(?:\\s*-\\s*(\\d{1,2}))?");
            Matcher m = pNum.matcher(h);
            if (!m.find()) return 0;
            double low = Double.parseDouble(m.group(1));
            int set = 50, hi = 60;
            String st = (stage == null ? "" : stage.toLowerCase());
            if (st.contains("seedling")) { set = 65; hi = 75; }
            else if (st.contains("veget")) { set = 65; hi = 75; }
            else if (st.contains("flower")) { set = 45; hi = 55; }
            else { set = 50; hi = 60; }
            if (low >= set && low <= hi) return 3;
            if ((low >= set-5 && low < set) || (low > hi && low <= hi+5)) return 2;
            return 1;
        } catch (Exception ignore) { return 0; }
    }

    /**
     * Produces "digits °C" with comma decimals: "23.5 - 25 °C" becomes "23,5-25 °C", and "24 C"
     * becomes "24 °C". "unknown" in any case returns lowercase "unknown"; null, or text left with
     * no digits, commas or dashes, returns "N/A". Because the unit pattern is case-insensitive,
     * every letter c is removed too.
     */
    private String normalizeTemperature(String raw) {
        if (raw == null) return "N/A";
        String t = raw.trim();
        if (t.equalsIgnoreCase("unknown")) return "unknown";
        t = t.replaceAll("(?<=\\d)\\.(?=\\d)", ",");
        t = t.replaceAll("\\s*-\\s*", "-");
        t = t.replaceAll("(?i)°?\\s*C", "");
        t = t.replaceAll("°", "");
        t = t.replaceAll("\\s+", "");
        t = t.replaceAll("[^0-9,\\-]", "");
        if (t.isEmpty()) return "N/A";
        return t + " °C";
    }

    /**
     * Same shape for humidity: "55 - 65 %" becomes "55-65%", and "60.5%" becomes "60,5%".
     */
    private String normalizeHumidity(String raw) {
        if (raw == null) return "N/A";
        String h = raw.trim();
        if (h.equalsIgnoreCase("unknown")) return "unknown";
        h = h.replaceAll("(?<=\\d)\\.(?=\\d)", ",");
        h = h.replaceAll("\\s*-\\s*", "-");
        h = h.replaceAll("%", "");
        h = h.replaceAll("\\s+", "");
        h = h.replaceAll("[^0-9,\\-]", "");
        if (h.isEmpty()) return "N/A";
        return h + "%";
    }

    /**
     * Produces "<a>-<b> weeks" for a range and "<n,n> weeks" with one decimal for a single number:
     * "2.0-3.5 weeks" becomes "2,0-3,5 weeks", "3" gives "3,0 weeks", and "about 4 weeks" gives
     * "4,0 weeks". The stage decides only when no digit is found, and the raw text is returned as
     * the final fallback.
     */
    private String normalizeWeeks(String raw, String stage) {
        if (raw == null) return "N/A";
        String s = raw.trim();
        // Normalize decimal comma to dot for parsing
        String sDot = s.replace(',', '.');
        // Range parsing like "2.0-3.5 weeks" or "2-3 weeks"
        Pattern pRange = Pattern.compile("(?i)(\\d+(?:[.,]\\d+)?)\\s*(?:-\\s*(\\d+(?:[.,]\\d+)?))?\\s*(?:weeks?)?");
        Matcher m = pRange.matcher(s);
        // find takes the first number anywhere in the text, so leading words are skipped.
        if (m.find()) {
            String a = m.group(1);
            String b = m.group(2);
            if (a != null && b != null) {
                // Return range using comma decimals for display
                String ad = a.replace('.', ',').replaceAll("\\s*", "");
                String bd = b.replace('.', ',').replaceAll("\\s*", "");
                return ad + "-" + bd + " weeks";
            } else if (a != null) {
                try {
                    double v = Double.parseDouble(a.replace(',', '.'));
                    if (v < 0) v = 0;
                    String out = String.format(Locale.US, "%.1f", v).replace('.', ',');
                    return out + " weeks";
                } catch (Exception ignore) {}
            }
        }
        // Single number with one decimal
        try {
            double v = Double.parseDouble(sDot.replaceAll("[^0-9.]", ""));
            String out = String.format(Locale.US, "%.1f", Math.max(0.0, v)).replace('.', ',');
            return out + " weeks";
        } catch (Exception ignore) {
            // Fallback based on stage if no number could be parsed
            if (stage != null) {
                String st = stage.toLowerCase();
                if (st.contains("seedling")) return "10-12 weeks";
                if (st.contains("vegetative")) return "6-8 weeks";
                if (st.contains("pre")) return "4-6 weeks";
                if (st.contains("flower")) return "2-4 weeks";
                if (st.contains("harvest")) return "Ready now";
            }
            return raw;
        }
    }

    /**
     * Resets the main fields to "?" or "N/A" and clears the analysis texts, the humidity tick and
     * the raw-data view.
     */
    private void setPlaceholders() {
        healthScore.setText("?");
        growthStage.setText("N/A");
        harvestWeeks.setText("N/A");
        temperatureValue.setText("N/A");
        humidityValue.setText("N/A");
        if (humidityTick != null) humidityTick.setText("");
        leafAnalysis.setText("");
        environmentAnalysis.setText("");
        if (harvestAnalysis != null) harvestAnalysis.setText("");
        if (rawAiData != null) rawAiData.setText("");
    }

    /**
     * Rebuilds the thumbnail row as four slots: up to four decoded photos, then dimmed
     * placeholders. Each slot copies its size, margins, scale type and bounds setting from the
     * layout's thumb1, so restyling thumb1 restyles every slot. Any failure hides the whole row.
     */
    private void bindThumbnails(ArrayList<String> base64List, ArrayList<String> uriList) {
        try {
            if (thumbnailRow == null) return;
            thumbnailRow.setVisibility(View.VISIBLE);
            // Capture layout template from the XML ImageView thumb1
            int tplW = LinearLayout.LayoutParams.WRAP_CONTENT;
            int tplH = LinearLayout.LayoutParams.WRAP_CONTENT;
            int lm = 0, tm = 0, rm = 0, bm = 0;
            ImageView tpl = thumb1;
            if (tpl != null && tpl.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tpl.getLayoutParams();
                tplW = lp.width; tplH = lp.height;
                lm = lp.leftMargin; tm = lp.topMargin; rm = lp.rightMargin; bm = lp.bottomMargin;
            }
            ImageView.ScaleType tplScale = (tpl == null) ? ImageView.ScaleType.CENTER_CROP : tpl.getScaleType();
            boolean tplAdjust = (tpl != null) && tpl.getAdjustViewBounds();

            // Clear existing thumbnails to avoid duplicates
            try { thumbnailRow.removeAllViews(); } catch (Exception ignore) {}

            int maxCount = 4; // show up to 4 thumbnails
            int count = (base64List == null) ? 0 : base64List.size();
            int toRender = Math.min(count, maxCount);
            for (int i = 0; i < toRender; i++) {
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tplW, tplH);
                // Every slot except the last gets an extra 4dp right margin; with maxCount 4, only
                // the slot at index 3 keeps the template margin.
                int rmFinal = (i == maxCount - 1) ? rm : (rm + dp(4));
                lp.setMargins(lm, tm, rmFinal, bm);
                iv.setLayoutParams(lp);
                iv.setScaleType(tplScale);
                iv.setAdjustViewBounds(tplAdjust);
                setThumb(iv, base64List.get(i));
                // Full size on open (if URI available)
                if (uriList != null && i < uriList.size()) {
                    String u = uriList.get(i);
                    if (u != null && !u.trim().isEmpty()) {
                        iv.setOnClickListener(v -> openFullImageFromUri(Uri.parse(u)));
                    }
                }
                thumbnailRow.addView(iv);
            }
            // If fewer than 4, add placeholder thumbs to keep 4-slot layout
            for (int i = toRender; i < maxCount; i++) {
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tplW, tplH);
                int rmFinal = (i == maxCount - 1) ? rm : (rm + dp(4));
                lp.setMargins(lm, tm, rmFinal, bm);
                iv.setLayoutParams(lp);
                iv.setScaleType(tplScale);
                iv.setAdjustViewBounds(tplAdjust);
                // Placeholders carry only the rounded background at 35% opacity and have no click
                // action.
                iv.setBackgroundResource(R.drawable.rounded_image_shape);
                iv.setAlpha(0.35f);
                thumbnailRow.addView(iv);
            }
        } catch (Exception e) {
            Log.e("ReportActivity", "Error binding thumbnails: " + e.getMessage(), e);
            if (thumbnailRow != null) thumbnailRow.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a photo in the in-app fullscreen viewer. When decoding returns null or anything
     * throws, it falls back to an external image viewer with read permission granted, and shows a
     * toast only if that fallback also fails.
     */
    private void openFullImageFromUri(Uri uri) {
        if (uri == null) return;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four, halving the memory of a
            // full-size decode at the cost of alpha and some colour depth.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;
            boolean flipH = false;

            int degrees = 0;
            // EXIF orientation is read first, through a separate file descriptor; any failure
            // leaves degrees at 0 with no flip. Flipped orientations are expressed as a horizontal
            // mirror followed by a rotation, so a vertical flip becomes a mirror plus 180°.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
                if (pfd != null) {
                    ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
                    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (ori) {
                        case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                        case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                        case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: degrees = 0; flipH = true; break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: degrees = 180; flipH = true; break;
                        case ExifInterface.ORIENTATION_TRANSPOSE: degrees = 90; flipH = true; break;
                        case ExifInterface.ORIENTATION_TRANSVERSE: degrees = 270; flipH = true; break;
                        default: degrees = 0; break;
                    }
                }
            } catch (Exception ignore) {}

            Bitmap bmp = null;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
            if (bmp != null && (degrees != 0 || flipH)) {
                bmp = transformBitmap(bmp, degrees, flipH);
            }
            // A landscape bitmap with no EXIF rotation is turned 90° when the device is in
            // portrait. degrees stays 0 for a plain horizontal flip, so that case is turned as
            // well.
            try {
                if (bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    if (w > h) {
                        int orientation = getResources().getConfiguration().orientation;
                        if (degrees == 0 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                            bmp = transformBitmap(bmp, 90, false);
                        }
                    }
                }
            } catch (Exception ignore) {}
            if (bmp != null) {
                showFullImageDialog(bmp);
            } else {
                // Fallback to external viewer
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "image/*");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(view);
            }
        } catch (Exception e) {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "image/*");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(view);
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to open image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one matrix that mirrors first and then rotates, and draws a new filtered bitmap with
     * it. The source is recycled whenever a new bitmap was created, so callers must use only the
     * returned bitmap; on any failure the source is returned untouched.
     */
    private Bitmap transformBitmap(Bitmap src, int degrees, boolean flipH) {
        try {
            Matrix m = new Matrix();
            if (flipH) m.preScale(-1, 1);
            if (degrees != 0) m.postRotate(degrees);
            Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            if (out != src) {
                try { src.recycle(); } catch (Exception ignore) {}
            }
            return out;
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * Decodes one base64 image into the view and makes a tap open it fullscreen. Null, blank or
     * undecodable data hides the view, which takes that slot out of the row's layout.
     */
    private void setThumb(ImageView view, String b64) {
        if (view == null) return;
        if (b64 == null || b64.trim().isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        try {
            String cleaned = b64;
            // A data URL such as "data:image/jpeg;base64,<payload>" is cut to the part after the
            // first comma; plain base64 is decoded as is.
            int comma = cleaned.indexOf(",");
            if (cleaned.startsWith("data:") && comma > 0) cleaned = cleaned.substring(comma + 1);
            byte[] data = Base64.decode(cleaned, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
                view.setImageBitmap(bmp);
                view.setVisibility(View.VISIBLE);
                // The dialog receives this same bitmap, which the thumbnail keeps showing; this is
                // why the dialog's rotate handler never recycles the bitmap it was given.
                view.setOnClickListener(v -> showFullImageDialog(bmp));
            } else {
                view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ReportActivity", "Failed to decode thumbnail: " + e.getMessage());
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a bitmap in a fullscreen black dialog with a rotate button at the top end. A tap on
     * the root dismisses the dialog, and the image fills the frame, scaled with FIT_CENTER.
     */
    private void showFullImageDialog(Bitmap bmp) {
        try {
            Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xFF000000);

            ImageView img = new ImageView(this);
            img.setImageBitmap(bmp);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            root.addView(img, lp);

            ImageButton rotateBtn = new ImageButton(this);
            rotateBtn.setImageResource(android.R.drawable.ic_menu_rotate);
            rotateBtn.setBackgroundColor(0x66000000);
            rotateBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            int pad = dp(8);
            rotateBtn.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
            btnLp.topMargin = dp(16);
            btnLp.rightMargin = dp(16);
            root.addView(rotateBtn, btnLp);

            // Each press rotates by 90°. The previous bitmap is recycled only when a new one was
            // created and it is not the caller's, which a thumbnail may still show.
            rotateBtn.setOnClickListener(v -> {
                try {
                    Matrix m = new Matrix();
                    m.postRotate(90);
                    Bitmap current = ((BitmapDrawable) img.getDrawable()).getBitmap();
                    Bitmap rotated = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), m, true);
                    img.setImageBitmap(rotated);
                    if (rotated != current && current != bmp) current.recycle();
                } catch (Exception ignore) {}
            });

            d.setContentView(root);
            root.setOnClickListener(v -> d.dismiss());
            d.show();
        } catch (Exception e) {
            Log.e("ReportActivity", "Failed to show image dialog: " + e.getMessage());
        }
    }

    /**
     * Maps a score to a label after clamping: 0-2 Poor, 3-4 Weak, 5-6 Fair, 7-8 Good, 9-10
     * Healthy. The bands match applyHealthColor and healthColorForScore, so label and colour
     * agree.
     */
    private String statusForScore(int s0to10) {
        int s = Math.max(0, Math.min(10, s0to10));
        if (s <= 2) return "Poor";
        if (s <= 4) return "Weak";
        if (s <= 6) return "Fair";
        if (s <= 8) return "Good";
        return "Healthy";
    }

    /**
     * Colours the score ring, the health card, the title and status texts and all six badges from
     * the score band, stores the main colour in themeColor, then redraws every star row. Rows with
     * no stored count get defaults; stored counts are redrawn in the new colour, the leaf row
     * through renderLeafStars so that it uses the new themeColor.
     */
    private void applyHealthColor(int score0to10) {
        // Clamp and map to 0..10 with 5 stages
        int s = Math.max(0, Math.min(10, score0to10));
        if (healthProgress == null) return;
        int color;
        int bgColor = 0;
        if (s <= 2) { // Poor
            color = Color.parseColor("#B71C1C");
            bgColor = Color.parseColor("#FFEBEE");
        } else if (s <= 4) { // Weak
            color = Color.parseColor("#D32F2F");
            bgColor = Color.parseColor("#FFF5F5");
        } else if (s <= 6) { // Fair
            color = Color.parseColor("#F57C00");
            bgColor = Color.parseColor("#FFF3E0");
        } else if (s <= 8) { // Good
            color = Color.parseColor("#8BC34A");
            bgColor = Color.parseColor("#F1F8E9");
        } else { // Healthy
            color = Color.parseColor("#388E3C");
            bgColor = Color.parseColor("#E8F5E9");
        }
        healthProgress.setProgressColor(color);
        if (healthCard != null) healthCard.setBackgroundColor(bgColor);
        if (healthTitle != null) healthTitle.setTextColor(color);
        if (healthStatus != null) healthStatus.setTextColor(color);
        tintBadge(overallBadge, color, bgColor);
        tintBadge(leafBadge, color, bgColor);
        tintBadge(envBadge, color, bgColor);
        tintBadge(budBadge, color, bgColor);
        tintBadge(harvestBadge, color, bgColor);

        tintBadge(recommendationsBadge, color, bgColor);

        themeColor = color;
        int og = (lastOverallStars != null)
            ? Math.max(0, Math.min(3, lastOverallStars))
            : 2; // default 2 stars
        setThreeStarRow(overallStar1, overallStar2, overallStar3, og, color);
        if (lastLeafStars != null) {
            renderLeafStars(lastLeafStars);
        } else {
            setThreeStarRow(leafStar1, leafStar2, leafStar3, 1, color);
        }
        if (lastEnvStars != null) {
            int eg = Math.max(0, Math.min(3, lastEnvStars));
            setThreeStarRow(envStar1, envStar2, envStar3, eg, color);
        } else {
            setThreeStarRow(envStar1, envStar2, envStar3, 2, color);
        }
        if (lastBudStars != null) {
            int bg = Math.max(0, Math.min(3, lastBudStars));
            setThreeStarRow(budStar1, budStar2, budStar3, bg, color);
        } else {
            setThreeStarRow(budStar1, budStar2, budStar3, 0, color);
        }
    }

    /**
     * Returns the main colour of a score band without touching any view, so star rows can be
     * coloured without going through applyHealthColor. Its bands must match applyHealthColor's.
     */
    private int healthColorForScore(int score0to10) {
        int s = Math.max(0, Math.min(10, score0to10));
        if (s <= 2) return Color.parseColor("#B71C1C");
        if (s <= 4) return Color.parseColor("#D32F2F");
        if (s <= 6) return Color.parseColor("#F57C00");
        if (s <= 8) return Color.parseColor("#8BC34A");
        return Color.parseColor("#388E3C");
    }

    /**
     * Each call builds a new rounded background (6dp corners, a 1dp border in the main colour, a
     * light fill), so badges never share one mutable drawable.
     */
    private void tintBadge(TextView badge, int color, int bgColor) {
        if (badge == null) return;
        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(6));
            bg.setColor(bgColor);
            bg.setStroke(dp(1), color);
            badge.setBackground(bg);
            badge.setTextColor(color);
        } catch (Exception ignore) {}
    }

    /**
     * Strips quotes and backticks at both ends, drops degree signs and removes spaces before "%":
     * "\"24 °C\"" becomes "24 C", and "55 %" becomes "55%". Returns null for null, and the input
     * unchanged if a regex throws.
     */
    private String cleanStr(String s) {
        if (s == null) return null;
        try {
            String t = s.replaceAll("^[\\\"'`]+|[\\\"'`]+$", "").trim();
            t = t.replaceAll("°", "");
            t = t.replaceAll("\\s+%", "%");
            return t;
        } catch (Exception e) { return s; }
    }

    /**
     * Turns recommendations into one paragraph of sentences. If the text contains "|" it is split
     * on runs of pipes; otherwise each line is an item. Bullets and numbering are removed, and a
     * full stop is added where no ., ! or ? ends an item: "check pH | add Cal-Mag!" gives "check
     * pH. add Cal-Mag!". Null or empty input gives "".
     */
    private String formatRecommendations(String recs) {
        if (recs == null) return "";
        String src = recs.trim();
        if (src.isEmpty()) return "";
        src = src.replace("\r", "");
        ArrayList<String> items = new ArrayList<>();
        if (src.contains("|")) {
            String[] parts = src.split("\\|+");
            for (String p : parts) {
                if (p == null) continue;
                String s = cleanStr(p).trim();
                s = s.replaceFirst("^(?:[•*\u2022\\-]+\\s*)", "");
                if (!s.isEmpty()) items.add(s);
            }
        } else {
            // In line mode each line is an item; bullets may already be stripped upstream. Once a
            // line starting with "-", "•", "1)" or "1." was seen, collection stops at the first
            // other line.
            String[] lines = src.split("\n+");
            boolean listed = false;
            for (String line : lines) {
                if (line == null) continue;
                String s = cleanStr(line).trim();
                if (s.isEmpty()) continue;
                // stop at the first line that is not a list item once a list was seen
                if (!(s.startsWith("-") || s.startsWith("•") || s.matches("^[0-9]+[).].*"))) {
                    // If the first line is a compressed list, keep it untouched
                    if (s.contains("|") && items.isEmpty()) return s;
                    // Example: "Intro\n- a\n- b\nOutro" gives "Intro. a. b." The intro line is
                    // kept because no list had started yet, and "Outro" ends collection.
                    if (listed) break;
                } else listed = true;
                s = s.replaceFirst("^[0-9]+[).]\\s*", "");
                s = s.replaceFirst("^[•*-]+\\s*", "");
                if (!s.isEmpty()) items.add(s);
            }
        }
        // Convert to a single paragraph with sentence endings
        StringBuilder sb = new StringBuilder();
        for (String it : items) {
            String s = it == null ? "" : it.trim();
            if (s.isEmpty()) continue;
            if (!s.matches(".*[.!?]$")) s = s + ".";
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Appends a generated block to the recommendations. It has a summary of stage, score,
     * temperature, humidity and harvest ETA read back from the views, numbered next steps chosen
     * by keyword matches in the leaf, bud and environment texts, and product suggestions tied to
     * the same keywords. Existing recommendations stay above it. It is called only from the JSON
     * path, after all fields are written.
     */
    private void synthesizeRecommendationSummary() {
        try {
            if (recommendationsText == null) return;
            String stage = safeText(growthStage);
            String score = safeText(healthScore);
            String temp = safeText(temperatureValue);
            String hum = safeText(humidityValue);
            String buds = safeText(budAnalysis);
            String leaves = safeText(leafAnalysis);
            String env = safeText(environmentAnalysis);
            String harvest = safeText(harvestWeeks);

            String lowerLeaves = leaves.toLowerCase();
            String lowerBuds = buds.toLowerCase();
            String lowerEnv = env.toLowerCase();

            // Keyword tests are substring matches on lowercased text, so "yellowing" counts as a
            // deficiency sign.
            boolean mentionsDeficiency = lowerLeaves.matches("(?s).*(deficien|mangel|yellow|chloros|magnesium|calcium|phosph).*");
            boolean mentionsBurn = lowerLeaves.contains("burn") || lowerLeaves.contains("tip burn");
            boolean mentionsPests = lowerLeaves.matches("(?s).*(pest|mite|thrip|gnat|aphid|whitefly).*") || lowerEnv.contains("pest");
            boolean mentionsMold = lowerBuds.contains("mold") || lowerBuds.contains("rot");
            // Buds count as unknown when the bud text is empty or says "cannot be assessed", or
            // the stage is seedling; only in that case is the pruning suggestion left out.
            boolean budsUnknown = buds.trim().isEmpty() || lowerBuds.contains("cannot be assessed") || stage.toLowerCase().contains("seedling");

            // Summary line (concise, factual)
            List<String> parts = new ArrayList<>();
            if (!stage.isEmpty()) parts.add("Stage: " + stage);
            // "/10" is appended unless it is already present, so a score of "7" shows as "Health:
            // 7/10".
            if (!score.isEmpty()) parts.add("Health: " + score + (score.endsWith("/10") ? "" : "/10"));
            if (!temp.isEmpty()) parts.add("Temp: " + temp);
            if (!hum.isEmpty()) parts.add("Humidity: " + hum);
            if (!harvest.isEmpty() && !harvest.equalsIgnoreCase("N/A")) parts.add("Harvest ETA: " + harvest);

            // Prioritized next steps
            List<String> steps = new ArrayList<>();
            if (mentionsMold) steps.add("Immediately inspect buds; remove any moldy tissue and increase airflow.");
            if (mentionsDeficiency) steps.add("Stabilize pH and consider a Cal‑Mag supplement if leaf symptoms suggest Ca/Mg.");
            if (mentionsBurn) steps.add("Reduce nutrient EC slightly and ensure adequate runoff.");
            if (mentionsPests) steps.add("Place yellow sticky traps and check undersides of leaves with a loupe.");
            if (steps.isEmpty()) steps.add("Maintain steady VPD, consistent feed, and weekly canopy inspection.");

            // Product suggestions (aligned with Recommended products section)
            List<String> recProducts = new ArrayList<>();
            if (mentionsDeficiency) recProducts.add("Cal‑Mag Supplement — buffer common Ca/Mg issues");
            if (mentionsPests) recProducts.add("Sticky Traps (Yellow) — early pest detection");
            if (mentionsBurn || mentionsDeficiency) recProducts.add("pH Meter (Digital) — dial in nutrient uptake");
            if (!budsUnknown) recProducts.add("Pruning Shears — selective defoliation for airflow");
            if (recProducts.isEmpty()) recProducts.add("pH Meter (Digital) — keep nutrients bioavailable");

            StringBuilder sb = new StringBuilder();
            sb.append("Summary: ").append(TextUtils.join(", ", parts));
            sb.append("\n\nNext steps: ");
            // Steps are numbered inline, for example "1) ... 2) ...".
            for (int i = 0; i < steps.size(); i++) {
                sb.append(i == 0 ? "" : " ").append(i + 1).append(") ").append(steps.get(i));
            }
            sb.append("\n\nSuggested helpers: ").append(TextUtils.join("; ", recProducts)).append(".");

            // Preserve existing content if it already had some recommendations
            String existing = (recommendationsText.getText() == null) ? "" : recommendationsText.getText().toString().trim();
            String out = existing.isEmpty() ? sb.toString() : (existing + "\n\n" + sb.toString());
            recommendationsText.setText(out.trim());
        } catch (Exception e) {
            Log.e("ReportActivity", "synthesizeRecommendationSummary failed: " + e.getMessage());
        }
    }

    /**
     * Returns the trimmed view text, or "" for a null view, null text or any failure, so callers
     * can test isEmpty without null checks.
     */
    private String safeText(TextView tv) {
        try { return tv == null || tv.getText() == null ? "" : tv.getText().toString().trim(); } catch (Exception ignore) { return ""; }
    }

    /**
     * Joins location findings with "; ": "1) lower leaves | - top cola" gives "lower leaves; top
     * cola". Text without pipes becomes a single item; null, blank input or a failure gives "".
     */
    private String formatLocatedFindings(String located) {
        if (located == null) return "";
        try {
            String src = located.trim();
            if (src.isEmpty()) return "";
            src = src.replace("\r", "");
            ArrayList<String> items = new ArrayList<>();
            if (src.contains("|")) {
                String[] parts = src.split("\\|+");
                for (String p : parts) {
                    if (p == null) continue;
                    String s = cleanStr(p).trim();
                    // strip leading bullets/numbers
                    s = s.replaceFirst("^[0-9]+[).]\\s*", "");
                    s = s.replaceFirst("^[\\-•*]+\\s*", "");
                    if (!s.isEmpty()) items.add(s);
                }
            } else {
                // Single-line: keep as one item if non-empty
                String s = cleanStr(src).trim();
                if (!s.isEmpty()) items.add(s);
            }
            if (items.isEmpty()) return "";
            return String.join("; ", items);
        } catch (Exception e) { return ""; }
    }

    /**
     * Finds recommendations in free text. It first takes the rest of the line after the first
     * "RECOMMENDATIONS:" anywhere; the whitespace after the colon may include line breaks, so a
     * label alone on its line yields the next line. Failing that, it starts at a heading line
     * containing RECOMMENDATIONS and collects the following dash, bullet or numbered lines until a
     * blank or other line.
     */
    private String extractRecommendationsFromText(String text) {
        if (text == null) return "";
        try {
            // Try inline after colon
            Matcher mInline = Pattern.compile("(?is)\\bRECOMMENDATIONS\\s*:\\s*(.*?)\\n{1}").matcher(text + "\n");
            if (mInline.find()) {
                String maybe = mInline.group(1).trim();
                if (maybe != null && !maybe.isEmpty()) return maybe;
            }
            // Try header-style capture: "RECOMMENDATIONS" then lines with bullets/numbering
            int idx = -1;
            Matcher mH = Pattern.compile("(?im)^(?:[#>\\-\\s]*)RECOMMENDATIONS\\b.*$").matcher(text);
            if (mH.find()) idx = mH.start();
            if (idx >= 0) {
                String after = text.substring(idx);
                String[] lines = after.split("\r?\n");
                ArrayList<String> items = new ArrayList<>();
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i];
                    if (line == null) break;
                    String L = line.trim();
                    if (L.isEmpty()) break;
                    if (L.startsWith("-") || L.startsWith("•") || L.matches("^[0-9]+[).].*")) {
                        String s = L.replaceFirst("^[0-9]+[).]\\s*", "");
                        s = s.replaceFirst("^[•*-]+\\s*", "");
                        if (!s.isEmpty()) items.add(s);
                        continue;
                    }
                    // A compressed list before any item is accepted as a whole line
                    if (L.contains("|") && items.isEmpty()) return L;
                    break;
                }
                // The items are pipe-joined so formatRecommendations can split them again.
                if (!items.isEmpty()) return String.join(" | ", items);
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Builds a pipe-separated recommendation list. It adds temperature and humidity targets when
     * the stage names a known phase and the displayed value is a real reading, and always adds two
     * general lines. The stage tests run in order, so "Pre-flower" matches "pre" before "flower".
     * Returns "" on any failure.
     */
    private String buildFallbackRecommendations() {
        try {
            String stage = (growthStage != null && growthStage.getText()!=null) ? growthStage.getText().toString().trim() : "";
            String tempRaw = (temperatureValue != null && temperatureValue.getText()!=null) ? temperatureValue.getText().toString().trim() : "";
            String humRaw  = (humidityValue != null && humidityValue.getText()!=null) ? humidityValue.getText().toString().trim() : "";
            String tRange = null, hRange = null;
            String s = stage.toLowerCase();
            if (s.contains("seedling")) { tRange = "24–26 °C"; hRange = "65–75%"; }
            else if (s.contains("vegetative")) { tRange = "24–27 °C"; hRange = "55–70%"; }
            else if (s.contains("pre")) { tRange = "23–26 °C"; hRange = "50–60%"; }
            else if (s.contains("flower")) { tRange = "22–25 °C"; hRange = "45–55%"; }
            else if (s.contains("harvest")) { tRange = "20–24 °C"; hRange = "40–50%"; }
            ArrayList<String> recs = new ArrayList<>();
            boolean tempStar = (temperatureTick != null && temperatureTick.getText()!=null && temperatureTick.getText().toString().contains("★"));
            boolean humStar = (humidityTick != null && humidityTick.getText()!=null && humidityTick.getText().toString().contains("★"));
            if (tRange != null && tempRaw != null && !tempRaw.isEmpty() && !"N/A".equalsIgnoreCase(tempRaw) && !"unknown".equalsIgnoreCase(tempRaw)) {
                recs.add("Temperature → adjust towards " + tRange);
            }
            if (hRange != null && humRaw != null && !humRaw.isEmpty() && !"N/A".equalsIgnoreCase(humRaw) && !"unknown".equalsIgnoreCase(humRaw)) {
                recs.add("Humidity → adjust towards " + hRange);
            }
            recs.add("Ensure steady airflow and gentle canopy movement");
            recs.add("Monitor runoff EC/ppm and avoid overfeeding");
            return String.join(" | ", recs).trim();
        } catch (Exception ignore) { return ""; }
    }

    /**
     * Converts dp to pixels with rounding and a floor of 1: at density 2.75, dp(4) is 11, and
     * dp(0) is still 1.
     */
    private int dp(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return Math.max(1, (int)(dp * d + 0.5f));
    }

    /**
     * Shows the raw response as selectable monospace text in a 320dp scroll area, with a Copy
     * button that puts the text on the clipboard under the label "ai_raw". Any failure while
     * building the dialog ends in a toast.
     */
    private void showRawDialog(String text) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Raw AI Output");
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(16);
            root.setPadding(pad, pad, pad, pad);
            ScrollView sv = new ScrollView(this);
            TextView tv = new TextView(this);
            tv.setText(text == null ? "" : text);
            tv.setTextIsSelectable(true);
            tv.setTextSize(13);
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setLineSpacing(dp(2), 1.0f);
            sv.addView(tv);
            root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
            Button copy = new Button(this);
            copy.setText("Copy");
            copy.setOnClickListener(v -> {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    ClipData cd = ClipData.newPlainText("ai_raw", tv.getText());
                    cm.setPrimaryClip(cd);
                    Toast.makeText(ReportActivity.this, "Copied", Toast.LENGTH_SHORT).show();
                } catch (Exception ignore) {}
            });
            root.addView(copy);
            b.setView(root);
            b.setPositiveButton("Close", (d,w) -> d.dismiss());
            b.show();
        } catch (Exception e) {
            try { Toast.makeText(this, "Unable to open raw dialog", Toast.LENGTH_SHORT).show(); } catch (Exception ignore) {}
        }
    }

    /**
     * Captures the text after "KEY" and a separator at the start of a line. It stops at the next
     * header-like line, a blank line, a "#" line or a trailing newline, then removes one "-" or
     * "*" bullet from each line. The pattern is case-insensitive, so any line that starts with
     * three or more letters, underscores or spaces and then a separator counts as a header.
     * Example: "LEAF_ANALYSIS:\n- spots\nBUD_ANALYSIS: none" gives "spots". Returns null when no
     * match is found.
     */
    private String extractBlock(String text, String key) {
        if (text == null || key == null) return null;
        try {
            String t = text.replace("\r", "");
            // Match a line that starts with KEY followed by separator and capture until the next uppercase KEY: style header at a line start
            String pat = "(?is)^[\\t ]*" + Pattern.quote(key) + "\\s*[-:=]\\s*(.*?)(?=\n[\\t ]*[A-Z][A-Z_ ]{2,}\\s*[-:=]|\n\n|\n#|\n$)";
            Pattern p = Pattern.compile(pat, Pattern.MULTILINE | Pattern.DOTALL);
            Matcher m = p.matcher(t);
            if (m.find()) {
                String s = m.group(1);
                if (s != null) {
                    // strip leading bullets
                    String[] lines = s.split("\n");
                    StringBuilder sb = new StringBuilder();
                    for (String ln : lines) { sb.append(ln.replaceFirst("^\\s*[-*]\\s+", "")).append('\n'); }
                    s = sb.toString().trim();
                }
                return s;
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Returns the badge's current default text colour, or the fallback for a null badge, missing
     * colours or an error.
     */
    private int getBadgeTextColor(TextView badge, int fallback) {
        if (badge == null) return fallback;
        try {
            ColorStateList cs = badge.getTextColors();
            if (cs != null) return cs.getDefaultColor();
        } catch (Exception ignore) {}
        return fallback;
    }

    /**
     * The colour is applied both as an image tint list and as an SRC_IN colour filter; SRC_IN
     * replaces the drawable's own colours with the given one.
     */
    private void setStarColor(ImageView v, int color) {
        if (v == null) return;
        try {
            ImageViewCompat.setImageTintList(v,
                    ColorStateList.valueOf(color));
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignore) {}
    }

    /**
     * Fills the first stars, up to the clamped count of 0..3, in the given colour and draws the
     * rest as grey outlines; null views are skipped. Example: filled 2 turns stars 1 and 2 on and
     * star 3 off, and filled 5 fills all three.
     */
    private void setThreeStarRow(ImageView s1, ImageView s2, ImageView s3, int filled, int color) {
        int f = Math.max(0, Math.min(3, filled));
        int gray = Color.parseColor("#BDBDBD");
        ImageView[] arr = new ImageView[]{s1, s2, s3};
        for (int i = 0; i < arr.length; i++) {
            ImageView v = arr[i];
            if (v == null) continue;
            boolean on = i < f;
            v.setImageResource(on ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
            setStarColor(v, on ? color : gray);
        }
    }

    /**
     * Draws a level as three text characters with colour spans: level 2 gives "★★☆", the first two
     * in the gold colour and the last in grey, and level 0 gives three grey outlines. Values
     * outside 0..3 are clamped.
     */
    private void renderLevelStars(TextView v, int level) {
        if (v == null) return;
        int filled = Math.max(0, Math.min(3, level));
        int gold = Color.parseColor("#DAA520");
        int gray = Color.parseColor("#BDBDBD");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < filled; i++) ssb.append('\u2605'); // ★
        if (filled > 0) ssb.setSpan(new ForegroundColorSpan(gold), 0, filled, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int i = filled; i < 3; i++) ssb.append('\u2606'); // ☆
        if (filled < 3) ssb.setSpan(new ForegroundColorSpan(gray), filled, 3, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        v.setText(ssb);
    }

    /**
     * Draws the temperature and humidity ticks, but first sets a level to 0 when its displayed
     * value is empty, "unknown" or "n/a" in any case, so stars appear only next to a real reading.
     * Because it reads the views, it must run after the values are written for the levels to
     * count.
     */
    private void applyEnvLevelTicks(int tempLevel, int humLevel) {
        // If no valid temperature/humidity, enforce 0 stars
        try {
            String tRaw = (temperatureValue != null && temperatureValue.getText()!=null) ? temperatureValue.getText().toString().trim().toLowerCase() : "";
            if (tRaw.equals("unknown") || tRaw.equals("n/a") || tRaw.isEmpty()) tempLevel = 0;
        } catch (Exception ignore) {}
        try {
            String hRaw = (humidityValue != null && humidityValue.getText()!=null) ? humidityValue.getText().toString().trim().toLowerCase() : "";
            if (hRaw.equals("unknown") || hRaw.equals("n/a") || hRaw.isEmpty()) humLevel = 0;
        } catch (Exception ignore) {}
        renderLevelStars(temperatureTick, tempLevel);
        renderLevelStars(humidityTick, humLevel);
    }

    /**
     * Maps the reported leaf count onto three stars in themeColor: 0 or less becomes 1, 1..3 stay
     * as they are, 4 becomes 2, and 5 or more becomes 3. It uses themeColor instead of a passed
     * colour, so it must run after applyHealthColor to show the current score band.
     */
    private void renderLeafStars(Integer stars) {
        if (stars == null) return;
        try {
            int v = Math.max(1, stars);
            // Map 1..5 -> 1..3 nodes, clamp 1..3 as-is
            if (v < 1 || v > 3) {
                v = Math.min(5, v);
                if (v <= 2) v = 1; else if (v <= 4) v = 2; else v = 3;
            }
            ImageView[] arr = new ImageView[]{leafStar1, leafStar2, leafStar3};
            int gray = Color.parseColor("#BDBDBD");
            for (int i = 0; i < arr.length; i++) {
                ImageView im = arr[i];
                if (im == null) continue;
                boolean on = i < v;
                im.setImageResource(on ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
                setStarColor(im, on ? themeColor : gray);
            }
        } catch (Exception e) {
            Log.e("ReportActivity", "renderLeafStars failed: " + e.getMessage());
        }
    }
}
