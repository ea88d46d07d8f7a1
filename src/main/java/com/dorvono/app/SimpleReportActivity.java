/*
 * Builds a fixed report screen in code: a vertical LinearLayout of TextViews with a hard-coded
 * score, growth stage, harvest time and summary, plus a button back to HomeActivity. No Intent
 * extras or analysis data are read, so every launch shows the same values. If building the views
 * throws, the error is logged, a short toast is shown and the activity finishes.
 */
package com.dorvono.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SimpleReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before the try block, so the catch covers only the view building that follows,
        // not the base class setup.
        super.onCreate(savedInstanceState);
        
        try {
            Log.d("SimpleReportActivity", "Creating simple layout");
            
            // Create a simple layout programmatically
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, while one-argument setTextSize takes scaled pixels.
            // Spacing therefore varies with screen density while text sizes scale.
            layout.setPadding(32, 32, 32, 32);
            // Colours are ARGB ints, and the leading FF makes each one fully opaque.
            layout.setBackgroundColor(0xFFF8F9FA); // Light background
            
            // Title
            TextView title = new TextView(this);
            title.setText("Analysis Report");
            title.setTextSize(24);
            title.setTextColor(0xFF5C821A);
            title.setPadding(0, 0, 0, 32);
            layout.addView(title);
            
            // Health Score Section
            TextView healthLabel = new TextView(this);
            healthLabel.setText("Plant Health Score");
            healthLabel.setTextSize(18);
            healthLabel.setTextColor(0xFF1A1A1A);
            layout.addView(healthLabel);
            
            TextView healthScore = new TextView(this);
            // Every value on this screen is a literal and is never derived from an analysis
            // result.
            healthScore.setText("8/10");
            healthScore.setTextSize(48);
            healthScore.setTextColor(0xFF5C821A);
            healthScore.setPadding(0, 8, 0, 24);
            layout.addView(healthScore);
            
            // Growth Stage
            TextView growthLabel = new TextView(this);
            growthLabel.setText("Growth Stage");
            growthLabel.setTextSize(16);
            growthLabel.setTextColor(0xFF666666);
            layout.addView(growthLabel);
            
            TextView growthStage = new TextView(this);
            growthStage.setText("Flowering");
            growthStage.setTextSize(20);
            growthStage.setTextColor(0xFF1A1A1A);
            growthStage.setPadding(0, 4, 0, 16);
            layout.addView(growthStage);
            
            // Harvest Timeline
            TextView harvestLabel = new TextView(this);
            harvestLabel.setText("Harvest Timeline");
            harvestLabel.setTextSize(16);
            harvestLabel.setTextColor(0xFF666666);
            layout.addView(harvestLabel);
            
            TextView harvestWeeks = new TextView(this);
            harvestWeeks.setText("3 weeks");
            harvestWeeks.setTextSize(20);
            harvestWeeks.setTextColor(0xFF1A1A1A);
            harvestWeeks.setPadding(0, 4, 0, 24);
            layout.addView(harvestWeeks);
            
            // Analysis Summary
            TextView analysisLabel = new TextView(this);
            analysisLabel.setText("Analysis Summary");
            analysisLabel.setTextSize(16);
            analysisLabel.setTextColor(0xFF666666);
            layout.addView(analysisLabel);
            
            TextView analysisText = new TextView(this);
            analysisText.setText("Your plant shows excellent health with vibrant green coloration. " +
                    "Minor nutrient burn on upper leaves suggests slight overfeeding. " +
                    "Natural yellowing of lower leaves is normal during flowering. " +
                    "Environment appears well-maintained with proper lighting setup.");
            analysisText.setTextSize(14);
            analysisText.setTextColor(0xFF333333);
            analysisText.setPadding(0, 8, 0, 32);
            layout.addView(analysisText);
            
            // Back button
            Button backButton = new Button(this);
            backButton.setText("Back to Home");
            backButton.setTextColor(0xFFFFFFFF);
            backButton.setBackgroundColor(0xFF5C821A);
            backButton.setPadding(32, 16, 32, 16);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an existing
            // HomeActivity. finish() closes this screen as well, so back navigation cannot return
            // here.
            backButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
            layout.addView(backButton);
            
            // The layout is shown only after every child is added. An exception before this point
            // skips it and ends in finish().
            setContentView(layout);
            Log.d("SimpleReportActivity", "Simple report created successfully");
            
        } catch (Exception e) {
            // Catches any Exception from view building. getMessage may be null, which string
            // concatenation prints as 'null'.
            Log.e("SimpleReportActivity", "Error creating report: " + e.getMessage(), e);
            Toast.makeText(this, "Error creating report", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
