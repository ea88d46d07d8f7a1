/*
 * Home screen that turns taps on four analysis cards and three bottom-navigation items into
 * navigation. Each card opens MainActivity with a string extra "analysisType" set to "full",
 * "bud", "diary" or "emergency". The analyze item opens MainActivity with no extra, the diary item
 * only shows a toast, and the profile item opens TestConfigActivity. No state is kept here; every
 * tap builds a fresh Intent.
 */
package com.dorvono.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupClickListeners, since findViewById finds nothing
        // until the views are inflated.
        setContentView(R.layout.activity_home);
        
        setupClickListeners();
    }
    
    private void setupClickListeners() {
        // Analysis cards
        LinearLayout fullAnalysisCard = findViewById(R.id.fullAnalysisCard);
        LinearLayout budAnalysisCard = findViewById(R.id.budAnalysisCard);
        LinearLayout diaryCard = findViewById(R.id.diaryCard);
        LinearLayout emergencyAnalysisCard = findViewById(R.id.emergencyAnalysisCard);
        
        // Bottom navigation
        LinearLayout navAnalyze = findViewById(R.id.navAnalyze);
        LinearLayout navDiary = findViewById(R.id.navDiary);
        LinearLayout navProfile = findViewById(R.id.navProfile);
        
        fullAnalysisCard.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            intent.putExtra("analysisType", "full");
            startActivity(intent);
        });
        
        budAnalysisCard.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            intent.putExtra("analysisType", "bud");
            startActivity(intent);
        });
        
        diaryCard.setOnClickListener(v -> {
            // Diary is handled by MainActivity
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            intent.putExtra("analysisType", "diary");
            startActivity(intent);
        });
        
        emergencyAnalysisCard.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            intent.putExtra("analysisType", "emergency");
            startActivity(intent);
        });
        
        // Sends no analysisType extra, so the opened screen gets no mode from this tap.
        navAnalyze.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            startActivity(intent);
        });
        
        // Only a toast is shown. Nothing here checks whether a full analysis was actually
        // completed.
        navDiary.setOnClickListener(v -> {
            // Show message that diary generates from full analysis
            Toast.makeText(HomeActivity.this, 
                "Complete a full analysis first to unlock Diary", 
                Toast.LENGTH_SHORT).show();
        });
        
        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, TestConfigActivity.class);
            startActivity(intent);
        });
    }
}
