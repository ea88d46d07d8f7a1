/*
 * Sends a text prompt and zero or more base64 images to a chat-completions endpoint and hands the
 * reply's text back through a callback. analyzeImages queues each request on one shared background
 * thread. There it initializes ApiConfig with the context and reads the key, URL, model, token
 * limit and temperature from it. It then builds a JSON body from a fixed system message and a user
 * message that holds the loadPrompt text followed by the images. It POSTs the body and extracts
 * choices[0].message.content. Configuration problems, HTTP errors and exceptions are all turned
 * into onError messages rather than thrown to the caller.
 */
package com.dorvono.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in the static executor, so every caller in the process shares one request queue.
 */
public class OpenAiService {
    /**
     * A single worker thread runs the requests one at a time, in the order they were submitted, so
     * one slow call delays every later one, up to the connection's timeouts. Callbacks are invoked
     * on this worker thread, not on the UI thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * onSuccess receives the model's message text unchanged. onError receives a readable message,
     * which for HTTP failures includes the status code and the raw response body.
     */
    public interface ApiCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    /**
     * Same as passing promptType "full", which selects prompt_full.txt and the "full" per-type
     * token and temperature settings.
     */
    public static void analyzeImages(Context context, String[] base64Images, ApiCallback callback) {
        // Defaults to the full prompt
        analyzeImages(context, base64Images, "full", callback);
    }

    /**
     * Returns at once; reading the config, loading prompt assets and the network call all happen
     * later on the worker thread. base64Images may be null or empty for a text-only request. Each
     * element may be a bare base64 string or a complete data:image URL.
     */
    public static void analyzeImages(Context context, String[] base64Images, String promptType, ApiCallback callback) {
        executor.execute(() -> {
            try {
                // Initialize ApiConfig
                ApiConfig.initialize(context);
                
                String apiKey = ApiConfig.getOpenAiApiKey();
                // Only the key's length is logged, never its characters.
                Log.d("OpenAiService", "API Key loaded: " + (apiKey.isEmpty() ? "EMPTY" : "Length=" + apiKey.length()));
                
                // Check if API key is properly configured
                if (apiKey.isEmpty() || apiKey.equals("YOUR_OPENAI_API_KEY_HERE")) {
                    Log.e("OpenAiService", "❌ API KEY NOT CONFIGURED!");
                    callback.onError("API key not configured in config.properties");
                    return;
                }
                
                URL url = new URL(ApiConfig.getOpenAiBaseUrl() + "/chat/completions");
                // Opening the connection object does not contact the server; the connection is
                // made when the output stream is requested further down.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                // Without this, getOutputStream would refuse to give a stream, and the JSON body
                // could not be written.
                conn.setDoOutput(true);
                // A stalled server ends in a SocketTimeoutException instead of holding the single
                // worker thread forever. The read limit allows for slow vision replies.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);

                JSONObject requestBody = new JSONObject();
                // Model: from config with guard
                String model = ApiConfig.getOpenAiModel();
                // This check runs after the connection object exists but before anything is
                // written, so returning here sends no request.
                if (model == null || model.trim().isEmpty()) {
                    Log.e("OpenAiService", "❌ MODEL NOT CONFIGURED!");
                    callback.onError("Model not configured in config.properties (openai.model)");
                    return;
                }
                requestBody.put("model", model);
                Log.d("OpenAiService", "Using model: " + model);

                // Light model capability check for vision
                String mLower = model.toLowerCase();
                // The check only looks at the name and never blocks the request. For example,
                // "gpt-4o-mini" passes, while "gpt-3.5-turbo" only triggers the warning below and
                // is still sent.
                boolean likelyVision = mLower.contains("gpt-4o") || mLower.contains("mini-omni") || mLower.contains("omni");
                if (!likelyVision) {
                    Log.w("OpenAiService", "Model may be TEXT-ONLY and not support images. Recommended: gpt-4o or gpt-4o-mini.");
                }

                // Resolve prompt type and set max_tokens accordingly
                String type = (promptType == null || promptType.trim().isEmpty()) ? "full" : promptType.trim().toLowerCase();
                // After normalization, " Bud " and "BUD" both become "bud" and select the same
                // config entry and prompt asset, and a null or blank type becomes "full". A
                // negative value means unset and falls back to the global setting. For example,
                // per-type -1 and global 800 sends max_tokens 800, while both negative omits the
                // field; zero counts as set and is sent.
                int typeMax = ApiConfig.getMaxTokensFor(type);
                if (typeMax >= 0) {
                    requestBody.put("max_tokens", typeMax);
                } else {
                    // Fallback to global config if per-type not set
                    int globalMax = ApiConfig.getMaxTokens();
                    if (globalMax >= 0) {
                        requestBody.put("max_tokens", globalMax);
                    } else {
                        Log.w("OpenAiService", "max_tokens not set; omitting from request");
                    }
                }
                // Debug what we're using
                try {
                    // A separate try keeps a failure in this logging step from reaching the outer
                    // catch and aborting the request. A logged -1 means the field was omitted.
                    int chosen = requestBody.has("max_tokens") ? requestBody.getInt("max_tokens") : -1;
                    Log.d("OpenAiService", "Chosen max_tokens=" + chosen + " for type='" + type + "'");
                } catch (Exception ignored) {}
                // Temperature: per-type or global, omit if not set
                double typeTemp = ApiConfig.getTemperatureFor(type);
                // NaN marks an unset temperature, just as a negative number marks an unset
                // max_tokens. The per-type value wins over the global one, and 0.0 is a real value
                // that gets sent.
                if (!Double.isNaN(typeTemp)) {
                    requestBody.put("temperature", typeTemp);
                } else {
                    double globalTemp = ApiConfig.getTemperature();
                    if (!Double.isNaN(globalTemp)) {
                        requestBody.put("temperature", globalTemp);
                    } else {
                        Log.w("OpenAiService", "temperature not set; omitting from request");
                    }
                }

                // Messages array + optional system instruction
                JSONArray messages = new JSONArray();
                // Add a system message to strongly enforce complete key coverage
                try {
                    // The system message is added before the user message so it comes first in the
                    // conversation. It names the keys the reply must contain. If building it
                    // throws, the request goes out without it.
                    JSONObject systemMsg = new JSONObject();
                    systemMsg.put("role", "system");
                    systemMsg.put("content",
                            "You MUST output all required cannabis analysis keys exactly once and as single-line values: " +
                            "HEALTH_SCORE, GROWTH_STAGE, HARVEST_WEEKS, TEMPERATURE_C, HUMIDITY_PCT, " +
                            "OVERALL_STARS, LEAF_STARS, ENV_STARS, BUD_STARS, " +
                            "LEAF_ANALYSIS, BUD_ANALYSIS, ENVIRONMENT_ANALYSIS, SCORE_REASONING, HARVEST_REASONING, " +
                            "RECOMMENDATIONS, LOCATED_FINDINGS. " +
                            "RECOMMENDATIONS and LOCATED_FINDINGS are mandatory and must be single lines with items separated by ' | '. " +
                            "IMPORTANT: Do not reduce HEALTH_SCORE solely because plants differ in size or height. Mixed sizes can indicate staggered planting times (different ages). " +
                            "If size variance is observed, explicitly mention this possibility in SCORE_REASONING (e.g., 'mixed-age cohort suspected; size variance not penalized'). " +
                            "If HEALTH_SCORE < 10 you MUST provide 1–3 concrete visible reasons in SCORE_REASONING and explicitly include the total points deducted as (10 − HEALTH_SCORE). If you cannot name concrete visible reasons, do not lower the score. " +
                            "For LOCATED_FINDINGS provide location-tagged observations like '[top-left plant]: curled leaf margins' or using a 3x3 grid A1..C3 (A=left, C=right; 1=top, 3=bottom). " +
                            "Do not stop or reply until all keys are present.");
                    messages.put(systemMsg);
                } catch (Exception ignored) {}

                // A single user message carries the prompt text first and then the images, all in
                // one content array.
                JSONObject message = new JSONObject();
                message.put("role", "user");

                JSONArray content = new JSONArray();

                // Add text prompt
                JSONObject textContent = new JSONObject();
                textContent.put("type", "text");
                // loadPrompt returns a non-null string on every path, falling back from the typed
                // asset to prompt.txt and then to built-in text.
                String promptText = loadPrompt(context, type);
                textContent.put("text", promptText);
                content.put(textContent);

                // Add images (if provided and not test mode)
                if (base64Images != null && base64Images.length > 0 && !base64Images[0].equals("test")) {
                    // Images are skipped when the array is null, empty, or its first element is
                    // exactly "test"; the request then carries only the prompt text. Otherwise
                    // every element is attached in array order.
                    Log.d("OpenAiService", "Attaching " + base64Images.length + " image(s) to request");
                    for (String base64Image : base64Images) {
                        JSONObject imageContent = new JSONObject();
                        imageContent.put("type", "image_url");

                        JSONObject imageUrl = new JSONObject();
                        // Strings already in data URL form pass through unchanged. Anything else
                        // is labelled as JPEG, so "abc" becomes "data:image/jpeg;base64,abc".
                        String imageData = base64Image.startsWith("data:image/")
                                ? base64Image
                                : "data:image/jpeg;base64," + base64Image;
                        imageUrl.put("url", imageData);
                        // Request high-detail image processing
                        imageUrl.put("detail", "high");

                        imageContent.put("image_url", imageUrl);
                        content.put(imageContent);
                    }
                }

                message.put("content", content);
                messages.put(message);
                requestBody.put("messages", messages);
                
                // Log request details
                try {
                    int tokens = requestBody.has("max_tokens") ? requestBody.getInt("max_tokens") : -1;
                    Log.d("OpenAiService", "Sending request with max_tokens=" + tokens + ", messages=" + messages.length());
                } catch (Exception ignored) {}

                // Send request
                OutputStream os = conn.getOutputStream();
                // The whole body, including every base64 image, is held in memory as one string
                // and one byte array before writing, so memory use grows with the total image
                // size.
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
                os.flush();
                os.close();

                // This call blocks until the server answers or the read timeout passes. Only 200
                // counts as success, and any other code reads the error stream, which is null
                // when the error has no body.
                int responseCode = conn.getResponseCode();
                Log.d("OpenAiService", "API Response Code: " + responseCode);

                InputStream body = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        body != null ? body : new java.io.ByteArrayInputStream(new byte[0])));

                StringBuilder response = new StringBuilder();
                String responseLine;
                // readLine drops line breaks, so the body becomes one continuous string. JSON
                // parsing is unaffected because newlines between tokens are only whitespace.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
                br.close();
                
                Log.d("OpenAiService", "Full API Response: " + response.toString());

                if (responseCode == 200) {
                    // Parse response JSON
                    try {
                        // Only the first choice is read. A body that is not JSON, or a missing or
                        // empty choices array, throws and is reported as a parsing error. An
                        // exception thrown from inside onSuccess is also caught here and turned
                        // into an onError call.
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        JSONArray choices = jsonResponse.getJSONArray("choices");
                        JSONObject choice = choices.getJSONObject(0);
                        JSONObject messageObj = choice.getJSONObject("message");
                        String analysisResult = messageObj.getString("content");
                        
                        Log.d("OpenAiService", "Extracted content: " + analysisResult);
                        
                        callback.onSuccess(analysisResult);
                    } catch (Exception e) {
                        Log.e("OpenAiService", "JSON parsing error: " + e.getMessage());
                        callback.onError("Response parsing error: " + e.getMessage());
                    }
                } else {
                    Log.e("OpenAiService", "API Error Response: " + response.toString());
                    // For example, a 401 reply yields "API Error (Code 401): " followed by the
                    // server's JSON body.
                    callback.onError("API Error (Code " + responseCode + "): " + response.toString());
                }

            } catch (java.net.UnknownHostException e) {
                // These specific catches must come before the general Exception catch, or the
                // compiler rejects them as unreachable. Each one maps the failure to a fixed hint
                // message and does not pass the exception text to the callback.
                Log.e("OpenAiService", "DNS/Network error: " + e.getMessage(), e);
                callback.onError("Network Error: Cannot reach OpenAI servers. Check internet connection.");
            } catch (java.net.ConnectException e) {
                Log.e("OpenAiService", "Connection error: " + e.getMessage(), e);
                callback.onError("Connection Error: Cannot connect to OpenAI API. Check firewall/proxy settings.");
            } catch (javax.net.ssl.SSLException e) {
                Log.e("OpenAiService", "SSL error: " + e.getMessage(), e);
                callback.onError("SSL Error: Secure connection failed. Check device date/time.");
            } catch (Exception e) {
                // Timeouts from the limits set above arrive here as SocketTimeoutException, as do
                // malformed URLs and JSON building errors. They are reported as "Network Error: "
                // plus the exception's simple class name and message.
                Log.e("OpenAiService", "Network error: " + e.getMessage(), e);
                callback.onError("Network Error: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            }
        });
    }

    /**
     * Resolves the prompt text in three tiers: assets/prompt_<type>.txt, then assets/prompt.txt,
     * then built-in text chosen by type. Built-in texts exist for "bud" and "emergency", and any
     * other type gets the full-report text; the same three appear in the missing-asset, empty-file
     * and exception branches. For example, type "emergency" with no prompt_emergency.txt but an
     * existing prompt.txt returns the contents of prompt.txt, not the emergency default.
     */
    private static String loadPrompt(Context context, String promptType) {
        BufferedReader reader = null;
        try {
            String fileName;
            // analyzeImages passes a trimmed, lower-cased, non-blank type, so this branch is not
            // reached from there.
            if (promptType == null || promptType.isEmpty()) {
                fileName = "prompt_full.txt";
            } else {
                // The type is inserted as given, so "bud" opens prompt_bud.txt.
                fileName = "prompt_" + promptType + ".txt";
            }
            // Try type-specific file first
            InputStream is = null;
            // A failure to open is swallowed so that is stays null and the next tier is tried.
            try {
                is = context.getAssets().open(fileName);
            } catch (Exception ignore) {}
            if (is == null) {
                // Fall back to prompt.txt if the type-specific file is missing
                try {
                    is = context.getAssets().open("prompt.txt");
                } catch (Exception ignore) {}
            }
            if (is == null) {
                Log.w("OpenAiService", "No prompt asset found for type '" + promptType + "' - using built-in default");
                if ("bud".equalsIgnoreCase(promptType)) {
                    return "You are a cannabis bud quality expert. Analyze the uploaded close-up bud photo(s) and provide a concise report:\n\nBUD_QUALITY_SCORE: [1-10]\nTRICHOMES: [density, clarity, amber ratio]\nMATURITY_INDICATORS: [white hairs vs amber/brown pistils, calyx swelling]\nDEFECTS: [mold, pests, nutrient issues if visible]\nHARVEST_ADVICE: [harvest now / wait X days with reasoning]\n\nBe precise and actionable.";
                }
                if ("emergency".equalsIgnoreCase(promptType)) {
                    return "You are an emergency first-aid assistant for cannabis plants. Analyze the uploaded photo(s) and respond with:\n\nPROBLEM_SUMMARY: [1-2 lines]\nLIKELY_CAUSES: [top 1-3 root causes]\nIMMEDIATE_ACTIONS: [numbered, concrete steps user can do now]\nRISK_LEVEL: [low/medium/high]\n\nKeep it brief and focused on immediate remediation.";
                }
                return "Analyze these cannabis plant images and provide a detailed report in the following format. If you see plants of different sizes/heights, treat this as potentially staggered planting (different ages) and do NOT penalize the health score for size variance alone. Explicitly note this in SCORE_REASONING when applicable. Additionally provide location-specific observations so the grower knows where to look (use phrases like 'top-left plant', 'center-right leaf', or a 3x3 grid A1..C3: A=left..C=right, 1=top..3=bottom).\n\nHEALTH_SCORE: [number 1-10]\nGROWTH_STAGE: [Seedling/Vegetative/Pre-flowering/Flowering/Harvest]\nTEMPERATURE_C: [temperature in celsius]\nHUMIDITY_PCT: [humidity percentage]\nHARVEST_WEEKS: [number of weeks until harvest]\nLEAF_ANALYSIS: [detailed analysis of leaf health, color, structure]\nENVIRONMENT_ANALYSIS: [analysis of growing environment, lighting, setup]\n\nLOCATED_FINDINGS: [pipe-separated list, e.g., 'top-left plant: curled leaf margins | center-right: mild interveinal chlorosis']\n\nProvide specific, actionable insights for cannabis cultivation.";
            }
            StringBuilder sb = new StringBuilder();
            // The asset is decoded as UTF-8 and closed through reader in the finally block. The
            // paths that return before this point never opened a stream.
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // Trim and remove BOM if present
            String out = sb.toString().trim();
            // trim only strips characters up to U+0020, so a leading byte order mark (U+FEFF)
            // survives it and is removed explicitly here.
            if (out.startsWith("\uFEFF")) {
                out = out.substring(1);
            }
            // A typed asset that holds only whitespace falls straight to the built-in text,
            // without trying prompt.txt.
            if (out.isEmpty()) {
                Log.w("OpenAiService", "Prompt file is empty; using default prompt for type '" + promptType + "'");
                if ("bud".equalsIgnoreCase(promptType)) {
                    return "You are a cannabis bud quality expert. Analyze the uploaded close-up bud photo(s) and provide a concise report:\n\nBUD_QUALITY_SCORE: [1-10]\nTRICHOMES: [density, clarity, amber ratio]\nMATURITY_INDICATORS: [white hairs vs amber/brown pistils, calyx swelling]\nDEFECTS: [mold, pests, nutrient issues if visible]\nHARVEST_ADVICE: [harvest now / wait X days with reasoning]\n\nBe precise and actionable.";
                }
                if ("emergency".equalsIgnoreCase(promptType)) {
                    return "You are an emergency first-aid assistant for cannabis plants. Analyze the uploaded photo(s) and respond with:\n\nPROBLEM_SUMMARY: [1-2 lines]\nLIKELY_CAUSES: [top 1-3 root causes]\nIMMEDIATE_ACTIONS: [numbered, concrete steps user can do now]\nRISK_LEVEL: [low/medium/high]\n\nKeep it brief and focused on immediate remediation.";
                }
                return "Analyze these cannabis plant images and provide a detailed report in the following format. If you see plants of different sizes/heights, treat this as potentially staggered planting (different ages) and do NOT penalize the health score for size variance alone. Explicitly note this in SCORE_REASONING when applicable. Additionally provide location-specific observations so the grower knows where to look (use phrases like 'top-left plant', 'center-right leaf', or a 3x3 grid A1..C3: A=left..C=right, 1=top..3=bottom).\n\nHEALTH_SCORE: [number 1-10]\nGROWTH_STAGE: [Seedling/Vegetative/Pre-flowering/Flowering/Harvest]\nTEMPERATURE_C: [temperature in celsius]\nHUMIDITY_PCT: [humidity percentage]\nHARVEST_WEEKS: [number of weeks until harvest]\nLEAF_ANALYSIS: [detailed analysis of leaf health, color, structure]\nENVIRONMENT_ANALYSIS: [analysis of growing environment, lighting, setup]\n\nLOCATED_FINDINGS: [pipe-separated list, e.g., 'top-left plant: curled leaf margins | center-right: mild interveinal chlorosis']\n\nProvide specific, actionable insights for cannabis cultivation.";
            }
            Log.d("OpenAiService", "Loaded prompt for '" + promptType + "' from assets (" + out.length() + " chars)");
            return out;
        } catch (Exception e) {
            // Fallback prompt if file loading fails
            Log.w("OpenAiService", "Could not load prompt asset: " + e.getMessage() + "; using default for type '" + promptType + "'");
            // Reached through read errors on an opened asset, since failures to open are already
            // handled above without throwing.
            if ("bud".equalsIgnoreCase(promptType)) {
                return "You are a cannabis bud quality expert. Analyze the uploaded close-up bud photo(s) and provide a concise report:\n\nBUD_QUALITY_SCORE: [1-10]\nTRICHOMES: [density, clarity, amber ratio]\nMATURITY_INDICATORS: [white hairs vs amber/brown pistils, calyx swelling]\nDEFECTS: [mold, pests, nutrient issues if visible]\nHARVEST_ADVICE: [harvest now / wait X days with reasoning]\n\nBe precise and actionable.";
            }
            if ("emergency".equalsIgnoreCase(promptType)) {
                return "You are an emergency first-aid assistant for cannabis plants. Analyze the uploaded photo(s) and respond with:\n\nPROBLEM_SUMMARY: [1-2 lines]\nLIKELY_CAUSES: [top 1-3 root causes]\nIMMEDIATE_ACTIONS: [numbered, concrete steps user can do now]\nRISK_LEVEL: [low/medium/high]\n\nKeep it brief and focused on immediate remediation.";
            }
            return "Analyze these cannabis plant images and provide a detailed report in the following format. If you see plants of different sizes/heights, treat this as potentially staggered planting (different ages) and do NOT penalize the health score for size variance alone. Explicitly note this in SCORE_REASONING when applicable. Additionally provide location-specific observations so the grower knows where to look (use phrases like 'top-left plant', 'center-right leaf', or a 3x3 grid A1..C3: A=left..C=right, 1=top..3=bottom).\n\nHEALTH_SCORE: [number 1-10]\nGROWTH_STAGE: [Seedling/Vegetative/Pre-flowering/Flowering/Harvest]\nTEMPERATURE_C: [temperature in celsius]\nHUMIDITY_PCT: [humidity percentage]\nHARVEST_WEEKS: [number of weeks until harvest]\nLEAF_ANALYSIS: [detailed analysis of leaf health, color, structure]\nENVIRONMENT_ANALYSIS: [analysis of growing environment, lighting, setup]\n\nLOCATED_FINDINGS: [pipe-separated list, e.g., 'top-left plant: curled leaf margins | center-right: mild interveinal chlorosis']\n\nProvide specific, actionable insights for cannabis cultivation.";
        } finally {
            // Closing reader also closes the asset stream it wraps. Close errors are ignored so
            // they cannot replace the prompt already being returned.
            try {
                if (reader != null) reader.close();
            } catch (Exception ignored) {}
        }
    }
}
