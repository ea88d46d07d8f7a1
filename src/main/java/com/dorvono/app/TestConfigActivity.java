/*
 * Builds a vertical screen in code with a title, a status text, a button that checks the loaded
 * API configuration, and a button that closes the screen. The check button calls
 * ApiConfig.initialize and then reads the key, model, max tokens and temperature from ApiConfig,
 * and writes a summary into the status text. Every way out of the click handler, including errors,
 * re-enables the button and restores its label.
 */
package com.dorvono.app;

import android.app.Activity;
import android.os.Bundle;

public class TestConfigActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create a simple layout programmatically
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so this spacing changes with screen density.
        layout.setPadding(32, 32, 32, 32);
        
        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("Config Test");
        title.setTextSize(24);
        title.setPadding(0, 0, 0, 32);
        layout.addView(title);
        
        android.widget.TextView resultText = new android.widget.TextView(this);
        resultText.setText("Click button to test config loading");
        resultText.setTextSize(14);
        resultText.setPadding(0, 0, 0, 16);
        layout.addView(resultText);
        
        android.widget.Button testButton = new android.widget.Button(this);
        testButton.setText("Test API Key");
        // The checks run directly inside this listener, and the button stays disabled until one of
        // its exit paths turns it back on.
        testButton.setOnClickListener(v -> {
            testButton.setEnabled(false);
            testButton.setText("Testing...");
            resultText.setText("Testing API key...");
            
            try {
                // Initialize ApiConfig
                ApiConfig.initialize(this);
                
                // Get API key
                String apiKey = ApiConfig.getOpenAiApiKey();
                
                // An empty key or the unchanged placeholder text ends the check early, after the
                // button is restored.
                if (apiKey.isEmpty() || apiKey.equals("YOUR_OPENAI_API_KEY_HERE")) {
                    resultText.setText("❌ API Key not configured!\nAdd your key to config.properties");
                    testButton.setEnabled(true);
                    testButton.setText("Test API Key");
                    return;
                }
                
                // Test configuration
                String result = "CONFIG STATUS:\n\n";
                // Only the first ten characters are shown; Math.min keeps substring in range for
                // shorter keys, so a 6-character key is shown whole.
                result += "API Key: " + (apiKey.isEmpty() ? "❌ EMPTY" : "✅ Length=" + apiKey.length() + "\nStarts with: " + apiKey.substring(0, Math.min(10, apiKey.length())) + "...");
                
                String model = ApiConfig.getOpenAiModel();
                result += "\nModel: " + (model != null && !model.isEmpty() ? model : "N/A");
                
                int tokens = ApiConfig.getMaxTokens();
                // A negative token count is shown as N/A.
                result += "\nMax Tokens: " + (tokens >= 0 ? tokens : "N/A");
                
                double temp = ApiConfig.getTemperature();
                // A NaN temperature is shown as N/A.
                result += "\nTemperature: " + (!Double.isNaN(temp) ? temp : "N/A");
                
                // Check if API key looks valid
                if (apiKey.startsWith("sk-") && apiKey.length() > 20) {
                    // A key starting with "sk-" followed by 18 more characters has length 21,
                    // which passes the length check.
                    result += "\n\n✅ API Key looks valid!";
                    result += "\nReady for real API test.";
                } else {
                    // Reached when the prefix is missing or the length is 20 or less, for example
                    // "sk-abc".
                    result += "\n\n❌ API Key invalid!";
                    result += "\nShould start with 'sk-' and be a single line";
                }
                
                resultText.setText(result);
                
                testButton.setEnabled(true);
                testButton.setText("Test API Key");
                
            } catch (Exception e) {
                // Any exception from the ApiConfig calls lands here; a null message prints as
                // "null".
                resultText.setText("❌ ERROR: " + e.getMessage());
                testButton.setEnabled(true);
                testButton.setText("Test API Key");
            }
        });
        layout.addView(testButton);
        
        android.widget.Button backButton = new android.widget.Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> finish());
        layout.addView(backButton);
        
        // The layout becomes the content only after all four views are added to it.
        setContentView(layout);
    }
}
