/*
 * Loads a properties file from the app's assets into one static table that every getter reads,
 * then offers typed lookups for the API client and app settings. initialize must run before any
 * getter, because the table starts null and each getter reads it directly. loadProperties opens
 * the asset, clears and refills the table, strips stray BOM and whitespace from keys, and logs
 * each entry with sensitive values masked. Numeric getters use -1 and NaN as "not set or
 * unparsable" markers instead of throwing.
 */
package com.dorvono.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

public class ApiConfig {
    /**
     * Shared by all getters; stays null until initialize runs.
     */
    private static Properties properties;
    private static final String CONFIG_FILE = "config.properties";
    
    public static void initialize(Context context) {
        // Reuses the same table on repeat calls, so a second initialize reloads in place instead
        // of swapping objects.
        if (properties == null) {
            properties = new Properties();
        }
        try {
            // Any failure is logged and swallowed, so callers never learn it happened; getters
            // then fall back to their defaults.
            loadProperties(context);
        } catch (Exception e) {
            android.util.Log.e("ApiConfig", "❌ ERROR initializing ApiConfig: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private static void loadProperties(Context context) {
        if (properties == null) {
            properties = new Properties();
        }
        try {
            android.util.Log.d("ApiConfig", "🔍 Attempting to load config.properties from assets...");
            // The asset is opened before the table is cleared, so a missing file leaves entries
            // from an earlier successful load untouched.
            InputStream inputStream = context.getAssets().open(CONFIG_FILE);
            // Use explicit UTF-8; a possible BOM is stripped from the keys below
            InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            // Clearing drops keys from an earlier load so entries removed from the file do not
            // linger.
            properties.clear();
            properties.load(reader);
            reader.close();
            inputStream.close();

            // Normalize keys by removing BOM characters and surrounding whitespace
            Set<String> keys = new java.util.HashSet<>(properties.stringPropertyNames());
            // Iterates over a copied name set because the loop removes and adds keys. Example: a
            // key " openai.model" is stored again as "openai.model". If two raw keys clean to the
            // same name, the one handled later wins.
            for (String k : keys) {
                String cleaned = k.replace("\uFEFF", "").trim();
                if (!cleaned.equals(k)) {
                    String val = properties.getProperty(k);
                    properties.remove(k);
                    properties.setProperty(cleaned, val);
                }
            }

            android.util.Log.d("ApiConfig", "✅ Config loaded successfully - " + properties.size() + " properties found");
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                // A case-sensitive substring test, so "openai.api.key" is masked: a value longer
                // than 7 characters logs "***", and a shorter or null one logs "SHORT_VALUE".
                if (key.contains("key") || key.contains("password")) {
                    // Secret values are never written to the log
                    android.util.Log.d("ApiConfig", "📋 " + key + " = " + (value != null && value.length() > 7 ? "***" : "SHORT_VALUE"));
                } else {
                    android.util.Log.d("ApiConfig", "📋 " + key + " = " + value);
                }
            }
        } catch (FileNotFoundException e) {
            android.util.Log.e("ApiConfig", "❌ config.properties FILE NOT FOUND in assets folder!");
            e.printStackTrace();
        } catch (IOException e) {
            android.util.Log.e("ApiConfig", "❌ ERROR loading config.properties: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public static String getOpenAiApiKey() {
        // A missing key yields "", and removing every whitespace run joins a value broken by
        // spaces or tabs, e.g. "sk ab\tc" becomes "skabc".
        String key = properties.getProperty("openai.api.key", "");
        // Remove all whitespace (spaces, tabs, newlines, CR, LF), then trim
        key = key.replaceAll("\\s+", "").trim();
        
        android.util.Log.d("ApiConfig", "🔑 getOpenAiApiKey() called - returning: " + (key.isEmpty() ? "EMPTY" : "Length=" + key.length()));
        return key;
    }
    
    public static String getOpenAiBaseUrl() {
        // The default applies only when the key is absent. A present but empty value is returned
        // as "".
        return properties.getProperty("openai.api.base.url", "https://api.openai.com/v1");
    }
    
    public static String getOpenAiModel() {
        String v = properties.getProperty("openai.model", "");
        return v != null ? v.trim() : "";
    }
    
    public static int getMaxTokens() {
        try {
            // -1 means unset or invalid. Example: " 512 " trims to 512, "" gives -1, and "12.5"
            // fails parseInt and gives -1.
            String v = properties.getProperty("openai.max.tokens", "");
            if (v == null) return -1;
            v = v.trim();
            if (v.isEmpty()) return -1;
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            android.util.Log.w("ApiConfig", "Invalid max_tokens value, returning -1 (N/A): " + e.getMessage());
            return -1;
        }
    }

    // Returns per-type max tokens from the loaded config, or -1 if missing
    public static int getMaxTokensFor(String type) {
        if (type == null) return -1;
        // The type is lowercased, so "Bud" and "bud" both read openai.max.tokens.bud.
        String key = "openai.max.tokens." + type.toLowerCase();
        try {
            String v = properties.getProperty(key, "");
            if (v == null) return -1;
            v = v.trim();
            if (v.isEmpty()) return -1;
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            android.util.Log.w("ApiConfig", "Invalid value for " + key + ", returning -1 (N/A): " + e.getMessage());
            return -1;
        }
    }
    
    public static double getTemperature() {
        try {
            // NaN marks an unset value, so callers must test it with Double.isNaN, since NaN never
            // equals itself.
            String v = properties.getProperty("openai.temperature", "");
            if (v == null) return Double.NaN;
            v = v.trim();
            if (v.isEmpty()) return Double.NaN;
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            android.util.Log.w("ApiConfig", "Invalid temperature value, returning NaN (N/A): " + e.getMessage());
            return Double.NaN;
        }
    }

    // Returns per-type temperature from the loaded config, or NaN if missing
    public static double getTemperatureFor(String type) {
        if (type == null) return Double.NaN;
        // Same key scheme as the max-token lookup, e.g. "FULL" reads openai.temperature.full.
        String key = "openai.temperature." + type.toLowerCase();
        try {
            String v = properties.getProperty(key, "");
            if (v == null) return Double.NaN;
            v = v.trim();
            if (v.isEmpty()) return Double.NaN;
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            android.util.Log.w("ApiConfig", "Invalid value for " + key + ", returning NaN (N/A): " + e.getMessage());
            return Double.NaN;
        }
    }

    public static String getAppVersion() {
        return properties.getProperty("app.version", "1.0.0");
    }

    public static boolean isDebugMode() {
        // parseBoolean is true only for "true" in any letter case. "yes", "1" or a typo all give
        // false.
        String debugValue = properties.getProperty("app.debug", "false");
        return Boolean.parseBoolean(debugValue);
    }
}
