/*
 * Shows an animated waiting screen while the photos passed in by intent are sent to
 * OpenAiService.analyzeImages, then hands the outcome to ReportActivity. A worker thread reads the
 * photos either as content URIs, which it downscales and re-encodes to Base64 JPEG, or as ready
 * Base64 strings. Meanwhile five progress modules play one after another on the main-thread
 * Handler and wrap back to the first until analysisFinished is set. The outcome travels as one
 * prefixed string such as "api_success:", "api_error:", "exception:" or "error_no_photos". Success
 * text over 10000 characters is written to a cache file and passed by path.
 */
package com.dorvono.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class LoadingActivity extends AppCompatActivity {
    /**
     * Built during activity construction, so it posts to the main thread; it carries the progress
     * ticks and is cleared in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Index of the module now animating, 0 to 4; it wraps to 0 while the analysis is still
     * running.
     */
    private int currentStep = 0;
    private ArrayList<String> capturedPhotos;
    /**
     * Read and set on the worker thread; volatile so a later reader on another thread sees the
     * write.
     */
    private volatile boolean analysisStarted = false; // Protection contre les appels multiples
    /**
     * Written on the worker or callback path and read in the fade end action on the UI thread;
     * once true, the module loop stops after the current fade.
     */
    private volatile boolean analysisFinished = false; // Track si l'analyse est terminée
    
    // Modules linéaires
    private LinearLayout[] modules = new LinearLayout[5];
    /**
     * moduleTitles and moduleProgress are parallel to modules, so index i in each belongs to the
     * same row.
     */
    private TextView[] moduleTitles = new TextView[5];
    private ProgressBar[] moduleProgress = new ProgressBar[5];
    
    // Messages simplifiés sans emojis
    private String[] loadingMessages = {
        "Checking Bud Quality...",
        "Analyzing Environment...", 
        "Detecting Growth Stage...",
        "Evaluating Health Status...",
        "Processing Results..."
    };
    
    private String[] loadingDescriptions = {
        "Analyzing trichome development and density",
        "Assessing lighting and growing conditions", 
        "Determining plant maturity and development",
        "Checking for diseases and nutrient deficiencies",
        "Generating personalized recommendations"
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any failure while setting up closes the screen with a toast, before the analysis thread
        // is started.
        try {
            setContentView(R.layout.activity_loading);
            Log.d("LoadingActivity", "Layout set successfully");
            
            // Lier les modules
            modules[0] = findViewById(R.id.module1);
            modules[1] = findViewById(R.id.module2);
            modules[2] = findViewById(R.id.module3);
            modules[3] = findViewById(R.id.module4);
            modules[4] = findViewById(R.id.module5);
            
            // Lier les titres
            moduleTitles[0] = findViewById(R.id.module1Title);
            moduleTitles[1] = findViewById(R.id.module2Title);
            moduleTitles[2] = findViewById(R.id.module3Title);
            moduleTitles[3] = findViewById(R.id.module4Title);
            moduleTitles[4] = findViewById(R.id.module5Title);
            
            // Lier les barres de progression
            moduleProgress[0] = findViewById(R.id.module1Progress);
            moduleProgress[1] = findViewById(R.id.module2Progress);
            moduleProgress[2] = findViewById(R.id.module3Progress);
            moduleProgress[3] = findViewById(R.id.module4Progress);
            moduleProgress[4] = findViewById(R.id.module5Progress);
            
            // Vérifier que tous les éléments sont trouvés
            for (int i = 0; i < modules.length; i++) {
                // All fifteen views are required because activateModule and the progress loop
                // index them without null checks; a missing one ends the screen before animations
                // or analysis start.
                if (modules[i] == null || moduleTitles[i] == null || moduleProgress[i] == null) {
                    Log.e("LoadingActivity", "Module " + i + " views not found");
                    Toast.makeText(this, "Layout error in loading screen", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            
            // Initialiser le bouton retour
            View backButton = findViewById(R.id.backButton);
            // Finishing early here makes navigateToReport return at its isFinishing check, so no
            // report opens for a late result.
            if (backButton != null) {
                backButton.setOnClickListener(v -> finish());
            }
            
            // Animations start first on the UI thread; the analysis then runs on its own thread
            // because decoding and encoding photos would block drawing.
            Log.d("LoadingActivity", "Starting animations");
            // Démarrer les animations
            startAdvancedAnimations();
            startModuleLoadingAnimation();
            
            // Démarrer l'analyse réelle, off the UI thread because it decodes and encodes photos
                    new Thread(this::startRealAnalysis).start();
        } catch (Exception e) {
            Log.e("LoadingActivity", "Error in onCreate: " + e.getMessage(), e);
            Toast.makeText(this, "Error loading analysis screen", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Decodes in two passes: the first reads only the size, the second decodes with a power-of-two
     * inSampleSize that fits both limits. Example with a 4000x3000 photo and limits 1920: 4000/1
     * and 4000/2=2000 are too wide, 4000/4=1000 and 3000/4=750 fit, so inSample is 4 and about
     * 1000x750 is decoded. The stream is opened twice because the first pass consumes it. May
     * return null when the content cannot be decoded.
     */
    private Bitmap loadScaledBitmapFromUriForUpload(Uri uri, int maxW, int maxH) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is1 = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is1, null, bounds);
        }
        int photoW = bounds.outWidth;
        int photoH = bounds.outHeight;
        int inSample = 1;
        // If the size could not be read (zero or negative), inSample stays 1 and the full-size
        // decode is attempted.
        if (photoW > 0 && photoH > 0) {
            while ((photoW / inSample) > maxW || (photoH / inSample) > maxH) {
                inSample *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, inSample);
        // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888; the
        // output is JPEG, which keeps no alpha anyway.
        decode.inPreferredConfig = Bitmap.Config.RGB_565; // color config safe
        try (InputStream is2 = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(is2, null, decode);
        }
    }
    
    private void startAdvancedAnimations() {
        try {
            ImageView outerCircle = findViewById(R.id.outerCircle);
            ImageView innerCircle = findViewById(R.id.innerCircle);
            ImageView centerIcon = findViewById(R.id.centerIcon);
            
            // Missing ring or icon views only skip the animations; the module loop and analysis
            // still run.
            if (outerCircle == null || innerCircle == null || centerIcon == null) {
                Log.e("LoadingActivity", "Animation views not found");
                return;
            }
            
            // Anneau extérieur - rotation rapide dans le sens horaire
            RotateAnimation outerRotation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            );
            // Outer ring turns clockwise once every 1.2 s around its own centre; the inner ring
            // below runs 360 to 0, so counter-clockwise, at half that speed.
            outerRotation.setDuration(1200);
            outerRotation.setRepeatCount(RotateAnimation.INFINITE);
            // A linear interpolator keeps the speed constant, so repeats join with no visible
            // easing pause.
            outerRotation.setInterpolator(new LinearInterpolator());
            outerCircle.startAnimation(outerRotation);
            
            // Anneau intérieur - rotation lente dans le sens antihoraire
            RotateAnimation innerRotation = new RotateAnimation(
                360, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            );
            innerRotation.setDuration(2400);
            innerRotation.setRepeatCount(RotateAnimation.INFINITE);
            innerRotation.setInterpolator(new LinearInterpolator());
            innerCircle.startAnimation(innerRotation);
            
            // Animation de pulsation pour l'icône centrale
            try {
                // A missing or bad pulse resource is logged and ignored so the rings keep
                // spinning.
                Animation pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_animation);
                centerIcon.startAnimation(pulseAnimation);
            } catch (Exception e) {
                Log.w("LoadingActivity", "Pulse animation not found, skipping");
            }
        } catch (Exception e) {
            Log.e("LoadingActivity", "Error starting animations: " + e.getMessage(), e);
        }
    }
    
    /**
     * Called once from onCreate with currentStep 0; later modules are chained from the fade end
     * action in animateModuleProgress.
     */
    private void startModuleLoadingAnimation() {
        if (currentStep < modules.length) {
            // Activer le module actuel
            activateModule(currentStep);
            
            // Animer la progression
            animateModuleProgress(currentStep);
        }
    }
    
    private void activateModule(int moduleIndex) {
        // Activer le module avec un style moderne vert
        modules[moduleIndex].setVisibility(View.VISIBLE);
        modules[moduleIndex].setAlpha(1.0f);
        
        // Style cohérent pour tous les modules - vert
        moduleTitles[moduleIndex].setTextColor(0xFF5C821A);
        // loadingMessages must hold at least as many entries as modules, since it is indexed by
        // the same step.
        moduleTitles[moduleIndex].setText(loadingMessages[moduleIndex]);
        
        // Changer la couleur de la barre de progression en vert
        moduleProgress[moduleIndex].getProgressDrawable().setColorFilter(
            0xFF5C821A, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Each call gets a fresh Runnable with its own progress counter. First tick after 100 ms, then
     * every 50 ms adding 5: the bar shows 0, 5, ..., 100 over 21 ticks, about 1.1 s, and one more
     * tick starts the 200 ms fade.
     */
    private void animateModuleProgress(int moduleIndex) {
        // Progression rapide et uniforme pour tous les modules
        final int totalSteps = 100;
        
        handler.postDelayed(new Runnable() {
            int progress = 0;
            
            @Override
            public void run() {
                // The bound is inclusive, so 100 is drawn; the next tick sees 105 and takes the
                // fade branch.
                if (progress <= totalSteps) {
                    moduleProgress[moduleIndex].setProgress(progress);
                    
                    // Progression linéaire uniforme
                    progress += 5; // Même vitesse pour tous
                    
                    handler.postDelayed(this, 50);
                } else {
                    // Animation de sortie
                    modules[moduleIndex].animate()
                        .alpha(0.0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            // Hidden and restored to full alpha so that a later activateModule on
                            // the same index shows the row fully opaque again.
                            modules[moduleIndex].setVisibility(View.GONE);
                            modules[moduleIndex].setAlpha(1.0f); // Reset pour la réutilisation
                            
                            // Passer au module suivant
                            currentStep++;
                            // Cycle les modules jusqu'à ce que l'analyse soit terminée
                            if (currentStep >= modules.length && !analysisFinished) {
                                currentStep = 0; // Recommencer le cycle
                            }
                            if (!analysisFinished) {
                                activateModule(currentStep);
                                animateModuleProgress(currentStep);
                            }
                        });
                }
            }
        }, 100);
    }
    
    /**
     * Turns a running title into a done title, for example "Checking Bud Quality..." into
     * "Checking Bud Quality ✓".
     */
    private void completeModule(int moduleIndex) {
        // Marquer le module comme terminé
        moduleTitles[moduleIndex].setText(loadingMessages[moduleIndex].replace("...", " ✓"));
        moduleTitles[moduleIndex].setTextColor(0xFF5C821A); // Garder la couleur verte
    }
    
    /**
     * Runs on the worker thread started in onCreate; the UI-only toasts are posted with
     * runOnUiThread.
     */
    private void startRealAnalysis() {
        try {
            Log.d("LoadingActivity", "=== STARTING REAL API ANALYSIS ===");
            
            // Protection contre les appels multiples
            if (analysisStarted) {
                Log.d("LoadingActivity", "Analysis already started, skipping duplicate call");
                return;
            }
            analysisStarted = true;
            
            // Récupérer les photos depuis l'intent (URIs de fichiers) ; fallback base64
            ArrayList<String> uriList = getIntent().getStringArrayListExtra("photoUris");
            ArrayList<String> photoBase64List = null;
            if (uriList != null && !uriList.isEmpty()) {
                photoBase64List = new ArrayList<>();
                for (String uriStr : uriList) {
                    try {
                        Uri uri = Uri.parse(uriStr);
                            // Charger et compresser l'image - chargement échantillonné en mémoire
                            Bitmap bmp = loadScaledBitmapFromUriForUpload(uri, 1920, 1920);
                        if (bmp != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                            String b64 = android.util.Base64.encodeToString(
                                baos.toByteArray(), 
                                android.util.Base64.NO_WRAP
                            );
                            photoBase64List.add(b64);
                            // Frees the pixel memory right after encoding so the next photo's
                            // decode has room.
                            bmp.recycle();
                        }
                    } catch (OutOfMemoryError oom) {
                        Log.e("LoadingActivity", "OOM while encoding image from URI: " + uriStr);
                    } catch (Exception e) {
                        Log.e("LoadingActivity", "Error encoding image from URI: " + e.getMessage());
                    }
                }
            } else {
                // Fallback format base64 existant
                photoBase64List = getIntent().getStringArrayListExtra("photos");
            }
            capturedPhotos = photoBase64List;
            
            // Also reached when every URI failed to decode, not only when the extras are absent.
            if (capturedPhotos == null || capturedPhotos.isEmpty()) {
                Log.e("LoadingActivity", "❌ NO PHOTOS RECEIVED - This should not happen!");
                runOnUiThread(() -> Toast.makeText(this, "ERROR: No photos to analyze!", Toast.LENGTH_LONG).show());
                // Rediriger avec erreur
                navigateToReport("error_no_photos");
                return;
            }
            
            // The list is known non-empty here, so photosArray[0] exists for the preview log.
            String[] photosArray = capturedPhotos.toArray(new String[0]);
            Log.d("LoadingActivity", "📸 CALLING OPENAI API with " + photosArray.length + " photos");
            Log.d("LoadingActivity", "📸 First photo preview: " + 
                photosArray[0].substring(0, Math.min(50, photosArray[0].length())) + "...");
            
            // Récupérer le type d'analyse depuis l'intent (par défaut "full")
            String analysisType = getIntent().getStringExtra("analysisType");
            // A null or blank extra falls back to "full".
            if (analysisType == null || analysisType.trim().isEmpty()) {
                analysisType = "full";
            }
            
            // Appel direct à l'API OpenAI - une seule fois
            OpenAiService.analyzeImages(this, photosArray, analysisType, new OpenAiService.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("LoadingActivity", "✅ API SUCCESS! Response length=" + (response == null ? 0 : response.length()));
                    // Set before navigating so the module loop stops at the next fade end instead
                    // of wrapping.
                    analysisFinished = true;
                    navigateToReport("api_success:" + (response == null ? "" : response));
                }
                
                @Override
                public void onError(String error) {
                    Log.e("LoadingActivity", "❌ API FAILED: " + error);
                    // The error path moves to the UI thread before showing the toast and
                    // navigating.
                    runOnUiThread(() -> {
                        Toast.makeText(LoadingActivity.this, "API Error: " + error, Toast.LENGTH_LONG).show();
                        analysisFinished = true;
                        navigateToReport("api_error:" + error);
                    });
                }
            });
            
        } catch (Exception e) {
            // A null exception message becomes the text "exception:null" through string
            // concatenation.
            Log.e("LoadingActivity", "💥 EXCEPTION in startRealAnalysis: " + e.getMessage(), e);
            analysisFinished = true;
            navigateToReport("exception:" + e.getMessage());
        }
    }
    
/**
 * Puts the result string into the "analysisResult" extra, attaches up to four preview photos and
 * opens ReportActivity; any failure here opens HomeActivity instead.
 */
private void navigateToReport(String analysisResult) {
    // The user left this screen (back) before the result came
    if (isFinishing()) return;
    try {
        Intent intent = new Intent(this, ReportActivity.class);
        
        // Si le résultat API est très long, l'écrire en fichier et passer une référence
        if (analysisResult != null && analysisResult.startsWith("api_success:")) {
            String content = analysisResult.substring("api_success:".length());
            if (content != null && content.length() > 10000) {
                // Écrire en cache
                String fileId = UUID.randomUUID().toString().replace("-", "");
                File f = new File(getCacheDir(), "analysis_" + fileId + ".txt");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(content.getBytes(StandardCharsets.UTF_8));
                }
                // The marker replaces the text itself, so the receiver gets the content only
                // through the path in analysisResultRef.
                intent.putExtra("analysisResult", "api_success:__external__");
                intent.putExtra("analysisResultRef", f.getAbsolutePath());
                Log.d("LoadingActivity", "Wrote analysis to file: " + f.getAbsolutePath());
            } else {
                intent.putExtra("analysisResult", analysisResult);
            }
        } else {
            intent.putExtra("analysisResult", analysisResult);
        }
        
            // Passer références URIs si fournies; sinon conserver base64 pour fallback
            ArrayList<String> incomingUris = getIntent().getStringArrayListExtra("photoUris");
            if (incomingUris != null && !incomingUris.isEmpty()) {
                ArrayList<String> uiThumbs = new ArrayList<>();
                int maxThumbs = Math.min(4, incomingUris.size());
                for (int i = 0; i < maxThumbs; i++) {
                    String u = incomingUris.get(i);
                    if (u == null) continue;
                    try {
                        Uri uri = Uri.parse(u);
                        Bitmap thumb = loadScaledBitmapFromUriForUpload(uri, 300, 300);
                        if (thumb != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumb.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                            String b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
                            uiThumbs.add(b64);
                            thumb.recycle();
                        }
                    } catch (Exception ignore) {}
                }
                // The "photos" extra is left out when no preview could be made.
                if (!uiThumbs.isEmpty()) {
                    intent.putStringArrayListExtra("photos", uiThumbs);
                }
                intent.putStringArrayListExtra("photoUris", incomingUris);
            } else if (capturedPhotos != null && !capturedPhotos.isEmpty()) {
                ArrayList<String> safeThumbs = new ArrayList<>();
                int maxThumbs = Math.min(4, capturedPhotos.size());
                for (int i = 0; i < maxThumbs; i++) {
                    String s = capturedPhotos.get(i);
                    if (s != null) safeThumbs.add(s);
                }
                if (!safeThumbs.isEmpty()) {
                    intent.putStringArrayListExtra("photos", safeThumbs);
                }
            }
        
        // Finishing after starting the report removes this screen from the back stack.
        startActivity(intent);
        finish();
    } catch (Exception e) {
        Log.e("LoadingActivity", "Error navigating to report: " + e.getMessage(), e);
        // Fallback vers HomeActivity en cas d'erreur
        Intent fallbackIntent = new Intent(this, HomeActivity.class);
        startActivity(fallbackIntent);
        finish();
    }
}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending progress ticks so the loop does not go on touching views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
