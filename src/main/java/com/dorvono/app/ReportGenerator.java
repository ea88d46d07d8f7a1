/*
 * Sends three placeholder image strings through OpenAiService.analyzeImages. On success it parses
 * the reply's KEY: value lines into an AnalysisResult and writes each field to the debug log.
 * Errors are only logged. Nothing is returned or stored, so the log is the only output.
 */
package com.dorvono.app;

import android.content.Context;
import android.util.Log;

public class ReportGenerator {
    private static final String TAG = "ReportGenerator";
    
    /**
     * The outcome reaches only the callback below. This method returns nothing and keeps no state.
     */
    public static void generateSampleReport(Context context) {
        // Placeholder base64 images
        String[] sampleImages = {
            "sample_image_1_base64_here",
            "sample_image_2_base64_here", 
            "sample_image_3_base64_here"
        };
        
        Log.d(TAG, "Starting API analysis...");
        
        OpenAiService.analyzeImages(context, sampleImages, new OpenAiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "API Response received: " + response);
                
                // Parse the response and log it
                AnalysisResult result = parseAnalysisResponse(response);
                displayResults(result);
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "API Error: " + error);
            }
        });
    }
    
    /**
     * Checks each line for a known prefix. Lines that match none are skipped, and keys that are
     * not found keep the defaults of AnalysisResult. The first five keys take only the text
     * between the first and second colon, so 'TEMPERATURE: 24:30' gives '24'. The two analysis
     * keys split at most once and keep everything after the first colon.
     */
    private static AnalysisResult parseAnalysisResponse(String response) {
        AnalysisResult result = new AnalysisResult();
        
        try {
            // Each line has the form KEY: value
            String[] lines = response.split("\n");
            
            for (String line : lines) {
                if (line.startsWith("HEALTH_SCORE:")) {
                    // A non-numeric score throws, and the catch sits outside the loop, so parsing
                    // stops there. For example, 'HEALTH_SCORE: high' leaves every later field at
                    // its default. A key with nothing after its colon also throws, because split
                    // drops the trailing empty string and index 1 does not exist.
                    result.healthScore = Integer.parseInt(line.split(":")[1].trim());
                } else if (line.startsWith("GROWTH_STAGE:")) {
                    result.growthStage = line.split(":")[1].trim();
                } else if (line.startsWith("TEMPERATURE:")) {
                    result.temperature = line.split(":")[1].trim();
                } else if (line.startsWith("HUMIDITY:")) {
                    result.humidity = line.split(":")[1].trim();
                } else if (line.startsWith("HARVEST_WEEKS:")) {
                    result.harvestWeeks = line.split(":")[1].trim();
                } else if (line.startsWith("LEAF_ANALYSIS:")) {
                    result.leafAnalysis = line.split(":", 2)[1].trim();
                } else if (line.startsWith("ENVIRONMENT_ANALYSIS:")) {
                    result.environmentAnalysis = line.split(":", 2)[1].trim();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing response: " + e.getMessage());
        }
        
        return result;
    }
    
    private static void displayResults(AnalysisResult result) {
        // Write the results to the log
        Log.d(TAG, "=== ANALYSIS REPORT ===");
        // Prints the score out of 10 even when no score was parsed and the value is still 0.
        Log.d(TAG, "Health Score: " + result.healthScore + "/10");
        Log.d(TAG, "Growth Stage: " + result.growthStage);
        Log.d(TAG, "Temperature: " + result.temperature);
        Log.d(TAG, "Humidity: " + result.humidity);
        Log.d(TAG, "Harvest Timeline: " + result.harvestWeeks);
        Log.d(TAG, "Leaf Analysis: " + result.leafAnalysis);
        Log.d(TAG, "Environment Analysis: " + result.environmentAnalysis);
        Log.d(TAG, "=====================");
    }
    
    /**
     * Zero and empty strings mark fields the response did not supply.
     */
    public static class AnalysisResult {
        public int healthScore = 0;
        public String growthStage = "";
        public String temperature = "";
        public String humidity = "";
        public String harvestWeeks = "";
        public String leafAnalysis = "";
        public String environmentAnalysis = "";
    }
}
