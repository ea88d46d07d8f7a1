/*
 * Shows a screen with one button that sends three embedded image strings to
 * OpenAiService.analyzeImages and displays the raw response or error text below it. createLayout
 * must run before the click listener is attached, because it creates the button and text view used
 * by onCreate and the callbacks. While a call is in flight the button is disabled, so a second
 * call cannot start until a callback re-enables it.
 */
package com.dorvono.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TestApiActivity extends Activity {
    
    /**
     * Both fields are null until createLayout assigns them. onCreate and both callbacks depend on
     * it having run first.
     */
    private Button testButton;
    private TextView resultText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createLayout assigns testButton, so the listener below must be attached after this call.
        setContentView(createLayout());
        
        testButton.setOnClickListener(v -> {
            // Re-enabled only in onSuccess or onError. If neither callback fires, the button stays
            // disabled.
            testButton.setEnabled(false);
            testButton.setText("Testing API...");
            resultText.setText("Calling OpenAI API with your key...");
            
            testApiCall();
        });
    }
    
    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        
        testButton = new Button(this);
        testButton.setText("Test API Call");
        testButton.setTextSize(18);
        layout.addView(testButton);
        
        resultText = new TextView(this);
        resultText.setText("Click button to test your API key");
        resultText.setTextSize(14);
        resultText.setPadding(0, 32, 0, 0);
        layout.addView(resultText);
        
        return layout;
    }
    
    private void testApiCall() {
        // Use 3 small test images (you can replace with real ones)
        String[] testImages = {
            "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wAARCAABAAEDASIAAhEBAxEB/8QAFQABAQAAAAAAAAAAAAAAAAAAAAv/xAAUEAEAAAAAAAAAAAAAAAAAAAAA/8QAFQEBAQAAAAAAAAAAAAAAAAAAAAX/xAAUEQEAAAAAAAAAAAAAAAAAAAAA/9oADAMBAAIRAxEAPwCdABmX/9k=",
            "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wAARCAABAAEDASIAAhEBAxEB/8QAFQABAQAAAAAAAAAAAAAAAAAAAAv/xAAUEAEAAAAAAAAAAAAAAAAAAAAA/8QAFQEBAQAAAAAAAAAAAAAAAAAAAAX/xAAUEQEAAAAAAAAAAAAAAAAAAAAA/9oADAMBAAIRAxEAPwCdABmX/9k=",
            "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wAARCAABAAEDASIAAhEBAxEB/8QAFQABAQAAAAAAAAAAAAAAAAAAAAv/xAAUEAEAAAAAAAAAAAAAAAAAAAAA/8QAFQEBAQAAAAAAAAAAAAAAAAAAAAX/xAAUEQEAAAAAAAAAAAAAAAAAAAAA/9oADAMBAAIRAxEAPwCdABmX/9k="
        };
        
        OpenAiService.analyzeImages(this, testImages, new OpenAiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Views may be changed only on the main thread, and the thread the callback runs
                // on is not fixed here. If it is already the main thread, runOnUiThread runs the
                // action at once.
                runOnUiThread(() -> {
                    resultText.setText("✅ API SUCCESS!\n\nResponse:\n" + response);
                    testButton.setEnabled(true);
                    testButton.setText("Test API Call");
                    Toast.makeText(TestApiActivity.this, "API call successful!", Toast.LENGTH_SHORT).show();
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Shows the error text followed by a fixed checklist of likely causes.
                    resultText.setText("❌ API ERROR:\n\n" + error + "\n\nCheck:\n1. API key in config.properties\n2. Internet connection\n3. OpenAI account has credits");
                    testButton.setEnabled(true);
                    testButton.setText("Test API Call");
                    Toast.makeText(TestApiActivity.this, "API call failed", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
