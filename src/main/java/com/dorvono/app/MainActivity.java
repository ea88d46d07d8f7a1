/*
 * Collects one to four photos for a chosen analysis type, from the gallery or the camera, then
 * leads through a simulated payment dialog to LoadingActivity. onCreate reads the "analysisType"
 * extra, and setupAnalysisType hides unused slots and sets maxPhotos. openGallery and openCamera
 * record the target slot in currentPhotoIndex before launching, because onActivityResult only
 * learns the request code and uses that index to store the decoded Bitmap and its Uri. The
 * per-slot arrays share indexes 0 to 3. The analyze button opens the payment dialog, or skips it
 * on a "freeRetry" extra, and startLoadingScreen forwards the stored URIs, or base64 JPEGs when no
 * URI is held.
 */
package com.dorvono.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds four parallel per-slot arrays (bitmap, capture Uri, final Uri and the three views); every
 * handler addresses a slot through the same index.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell camera, gallery and
     * permission results apart.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 100;
    private static final int CAMERA_REQUEST = 200;
    private static final int GALLERY_REQUEST = 300;
    
    private Button analyzeButton;
    private TextView photoCounter;
    /**
     * A slot counts toward updateUI's photo count and the analyze button only once its Bitmap is
     * set here.
     */
    private Bitmap[] photos = new Bitmap[4];
    /**
     * Slot targeted by the pending camera, gallery or permission request; it must be set before
     * each launch because the result callbacks read it, and onSaveInstanceState keeps it.
     */
    private int currentPhotoIndex = 0;
    private String analysisType;
    
    private ImageView[] photoViews = new ImageView[4];
    private ImageView[] uploadButtons = new ImageView[4];
    private ImageView[] cameraButtons = new ImageView[4];
    /**
     * SystemClock.elapsedRealtime of the last accepted camera launch, used as a double-tap guard;
     * it is reset to 0 on every activity result, on capture setup failure and on permission denial
     * so the next tap goes through.
     */
    private long lastCameraLaunchMs = 0L;
    // Store captured photo URIs for each slot to verify/load full-resolution images
    private Uri[] capturedPhotoUris = new Uri[4];
    
    // Array to store URIs for each photo
    private Uri[] imageUris = new Uri[4];
    
    // Dynamic photo count based on analysis type
    private int maxPhotos = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate started");
        
        // All setup runs inside one try; any exception, for example a view missing from the
        // layout, shows a toast and finishes the activity instead of leaving a half-built screen.
        try {
            setContentView(R.layout.activity_main);
            Log.d("MainActivity", "Layout set successfully");

            // Initialize basic views first
            analyzeButton = findViewById(R.id.analyzeButton);
            photoCounter = findViewById(R.id.photoCounter);
            Log.d("MainActivity", "Basic views initialized");

            // Get analysis type from intent
            analysisType = getIntent().getStringExtra("analysisType");
            Log.d("MainActivity", "Analysis type: " + analysisType);
            
            // Setup UI based on analysis type (this hides unused slots)
            setupAnalysisType(analysisType);
            
            // Now initialize views and setup listeners after UI is set up
            initializeViews();
            // The camera app may outlive this instance: take back the slot and its capture URI
            if (savedInstanceState != null) {
                // Restoring after a recreation lets onActivityResult find the capture Uri of the
                // slot the camera was started for; getInt returns 0 when the key is absent.
                currentPhotoIndex = savedInstanceState.getInt("currentPhotoIndex");
                android.os.Parcelable[] saved = savedInstanceState.getParcelableArray("capturedPhotoUris");
                // Copies saved URIs back slot by slot; a null array leaves every capture Uri
                // empty.
                for (int i = 0; saved != null && i < saved.length; i++) capturedPhotoUris[i] = (Uri) saved[i];
            }
            // Must follow initializeViews, because it dereferences the upload and camera button
            // arrays filled there.
            setupClickListeners();
            // Show-sample CTA
            setupSamplePreview();
            setupBackButton();
            setupNavigationButtons();
            
            // Clear photos if requested by the launching intent
            if (getIntent() != null && getIntent().getBooleanExtra("clearPhotos", false)) {
                // Runs after the views are found so it can reset their images and icons; removing
                // the extra means later reads of this intent see no flag.
                clearAllPhotos();
                // Remove the extra to prevent clearing again
                getIntent().removeExtra("clearPhotos");
            }
            
            // Sets the counter text and analyze button state from whatever photos are present
            // after setup.
            updateUI();
            Log.d("MainActivity", "onCreate completed successfully");
        } catch (Exception e) {
            Log.e("MainActivity", "Error in onCreate: " + e.getMessage(), e);
            Toast.makeText(this, "Error loading analysis page", Toast.LENGTH_SHORT).show();
            finish(); // Close the activity if it can't load properly
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the slot index and the capture URIs are written; onCreate reads both keys back.
        outState.putInt("currentPhotoIndex", currentPhotoIndex);
        outState.putParcelableArray("capturedPhotoUris", capturedPhotoUris);
    }

    // --- Payment dialog flow ---
    private void showPaymentDialog() {
        try {
            // Price and required count are both chosen from analysisType, so a null or unknown
            // type is treated as the full analysis.
            double amount = getPriceForAnalysis(analysisType);
            String amountText = formatEuro(amount);
            // Preflight: count uploaded photos vs required
            int uploaded = 0;
            // A slot counts as uploaded if it has a Bitmap or a Uri; openCamera sets the Uri
            // before capture, and onActivityResult clears it if the capture is cancelled.
            for (int i = 0; i < photos.length; i++) {
                if (photos[i] != null || imageUris[i] != null) uploaded++;
            }
            // Example: "bud" with one photo gives uploaded 1 and required 2, so the dialog shows
            // the warning and the confirm checkbox and keeps the pay button disabled until the box
            // is ticked.
            int required = getRequiredPhotoCount(analysisType);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View content = getLayoutInflater().inflate(R.layout.dialog_payment, null);
            builder.setView(content);

            android.widget.TextView tvAmount = content.findViewById(R.id.payAmount);
            android.widget.TextView payWarning = content.findViewById(R.id.payWarning);
            CheckBox confirmProceed = content.findViewById(R.id.confirmProceed);
            RadioGroup methodGroup = content.findViewById(R.id.methodGroup);
            android.widget.TextView chipPaypal = content.findViewById(R.id.chipPaypal);
            android.widget.TextView chipVisa = content.findViewById(R.id.chipVisa);
            android.widget.TextView chipMaster = content.findViewById(R.id.chipMastercard);
            android.widget.TextView chipApple = content.findViewById(R.id.chipApplePay);
            android.widget.TextView chipGoogle = content.findViewById(R.id.chipGooglePay);

            tvAmount.setText(amountText);

            // Incomplete uploads are not refused; they only need explicit confirmation through
            // confirmProceed.
            boolean isIncomplete = uploaded < required;
            if (isIncomplete) {
                if (payWarning != null) {
                    payWarning.setVisibility(View.VISIBLE);
                    try {
                        // Shows the uploaded and required counts, such as 1 of 2, in the warning
                        // line.
                        payWarning.setText("Nur " + uploaded + " von " + required + " Fotos hochgeladen.");
                    } catch (Exception ignore) {}
                }
                confirmProceed.setVisibility(View.VISIBLE);
            } else {
                if (payWarning != null) payWarning.setVisibility(View.GONE);
                confirmProceed.setVisibility(View.GONE);
            }

            // Wire chip selection to radio selection
            java.util.Map<android.widget.TextView, Integer> chipMap = new java.util.HashMap<>();
            // Maps each clickable payment chip to its radio button id so a chip tap checks the
            // matching radio in methodGroup.
            chipMap.put(chipPaypal, R.id.methodPaypal);
            chipMap.put(chipVisa, R.id.methodVisa);
            chipMap.put(chipMaster, R.id.methodMastercard);
            chipMap.put(chipApple, R.id.methodApplePay);
            chipMap.put(chipGoogle, R.id.methodGooglePay);

            // Resets every chip to the unselected background, highlights the tapped one and checks
            // its radio; any failure is swallowed so a tap never closes the dialog.
            View.OnClickListener chipClick = v -> {
                try {
                    for (android.widget.TextView tv : chipMap.keySet()) {
                        tv.setBackgroundResource(R.drawable.chip_unselected);
                    }
                    ((android.widget.TextView) v).setBackgroundResource(R.drawable.chip_selected);
                    int rid = chipMap.get(v);
                    methodGroup.check(rid);
                } catch (Exception ignore) {}
            };
            // Default select PayPal
            chipPaypal.setBackgroundResource(R.drawable.chip_selected);
            // Initial visuals mark the first chip as chosen and the rest as not.
            chipVisa.setBackgroundResource(R.drawable.chip_unselected);
            chipMaster.setBackgroundResource(R.drawable.chip_unselected);
            chipApple.setBackgroundResource(R.drawable.chip_unselected);
            chipGoogle.setBackgroundResource(R.drawable.chip_unselected);
            chipPaypal.setOnClickListener(chipClick);
            chipVisa.setOnClickListener(chipClick);
            chipMaster.setOnClickListener(chipClick);
            chipApple.setOnClickListener(chipClick);
            chipGoogle.setOnClickListener(chipClick);

            // The buttons below are looked up in the already inflated content view, so showing the
            // dialog first does not affect finding them.
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            android.widget.Button payPrimary = content.findViewById(R.id.payPrimary);
            android.widget.TextView cancelLink = content.findViewById(R.id.cancelLink);

            if (cancelLink != null) {
                cancelLink.setOnClickListener(v -> dialog.dismiss());
            }

            if (payPrimary != null) {
                // Dismissing before the processing dialog keeps only one dialog on screen at a
                // time.
                payPrimary.setOnClickListener(v -> {
                    // Simulate payment: close dialog and proceed
                    dialog.dismiss();
                    simulateProcessingAndContinue();
                });

                // With too few photos the pay button starts at half alpha and disabled, and the
                // checkbox listener toggles both enabled state and alpha together.
                if (isIncomplete) {
                    payPrimary.setEnabled(false);
                    payPrimary.setAlpha(0.5f);
                    confirmProceed.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        payPrimary.setEnabled(isChecked);
                        payPrimary.setAlpha(isChecked ? 1.0f : 0.5f);
                    });
                }
            }
        } catch (Exception e) {
            // If building the dialog throws, the flow shows a toast and goes straight to the
            // loading screen without any payment step.
            try { Toast.makeText(this, "Payment flow error", Toast.LENGTH_SHORT).show(); } catch (Exception ignore) {}
            // Fallback: proceed anyway
            startLoadingScreen();
        }
    }

    /**
     * Shows a non-cancelable dialog with a spinner, then after 1000 ms on the main looper
     * dismisses it and continues; if the dialog cannot be built it continues at once.
     */
    private void simulateProcessingAndContinue() {
        // Show a simple processing indicator then proceed
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Processing Payment");
            android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            // Padding values are raw pixels, not density-scaled units.
            layout.setPadding(32, 24, 32, 24);
            android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
            pb.setIndeterminate(true);
            android.widget.TextView tv = new android.widget.TextView(this);
            tv.setText("Please wait...");
            tv.setPadding(24, 0, 0, 0);
            layout.addView(pb);
            layout.addView(tv);
            b.setView(layout);
            b.setCancelable(false);
            AlertDialog processing = b.create();
            processing.show();
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try { processing.dismiss(); } catch (Exception ignore) {}
                proceedAfterPayment();
            }, 1000);
        } catch (Exception e) {
            proceedAfterPayment();
        }
    }

    /**
     * Common exit for both the paid path and the free-retry path in the analyze button listener.
     */
    private void proceedAfterPayment() {
        startLoadingScreen();
    }

    // Price mapping (in EUR)
    private double getPriceForAnalysis(String type) {
        // These amounts are repeated as text in setupAnalysisType's button labels, so a price
        // change needs both places; null or unknown types fall to 0.49.
        if ("emergency".equals(type)) return 0.29d;
        if ("bud".equals(type)) return 0.19d;
        if ("diary".equals(type)) return 19.99d; // weekly report price
        return 0.49d; // base/full
    }

    // Format amount as EUR in German style
    private String formatEuro(double amount) {
        // German-locale currency formatting with EUR, so 0.49 renders with a comma decimal and the
        // euro sign after the amount; the US-locale fallback gives "€0.49".
        try {
            java.text.NumberFormat nf = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.GERMANY);
            nf.setCurrency(java.util.Currency.getInstance("EUR"));
            return nf.format(amount);
        } catch (Exception e) {
            // Fallback: simple EUR prefix with two decimals
            return String.format(java.util.Locale.US, "€%.2f", amount);
        }
    }

    /**
     * Handles a new intent delivered to an existing instance; setIntent makes later getIntent
     * calls, such as the freeRetry check, see the new extras, while analysisType and the slot
     * layout stay as set in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update the intent for this activity instance
        setIntent(intent);
        
        // Clear photos if requested by the new intent
        if (intent != null && intent.getBooleanExtra("clearPhotos", false)) {
            clearAllPhotos();
            // Remove the extra to prevent clearing again
            intent.removeExtra("clearPhotos");
            // Update the UI after clearing photos
            updateUI();
        }
    }

    /**
     * Setup back button functionality
     */
    private void setupBackButton() {
        // Finishing returns to whatever activity lies beneath in the back stack.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
    }

    /**
     * Setup bottom navigation buttons
     */
    private void setupNavigationButtons() {
        // Home also just finishes this activity rather than starting a new one.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            // Navigate back to first page
            finish();
        });
        
        findViewById(R.id.navDiary).setOnClickListener(v -> {
            // Show message that diary is locked
            Toast.makeText(this, "Complete a full analysis first to unlock Diary", Toast.LENGTH_SHORT).show();
        });
        
        findViewById(R.id.navAnalyze).setOnClickListener(v -> {
            // Already on analysis page, do nothing
        });
        
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            // Profile is not available; do nothing
        });
    }

    /**
     * Setup UI based on analysis type - show only required photo slots
     */
    private void setupAnalysisType(String analysisType) {
        // Finds the title, slot containers and about block; each container is null-checked, while
        // analysisTitle and analyzeButton are used directly, so analyzeButton must already be
        // assigned, as onCreate does first.
        TextView analysisTitle = findViewById(R.id.analysisTitle);
        View slot2 = findViewById(R.id.slot2Container);
        View row2 = findViewById(R.id.slotRow2);
        View slot3 = findViewById(R.id.slot3Container);
        View slot4 = findViewById(R.id.slot4Container);
        View aboutBlock = findViewById(R.id.aboutBlock);
        
        // Reset all slots to visible first
        if (slot2 != null) slot2.setVisibility(View.VISIBLE);
        // Everything is made visible before hiding, so the result depends only on the current type
        // and not on any earlier call.
        if (row2 != null) row2.setVisibility(View.VISIBLE);
        if (slot3 != null) slot3.setVisibility(View.VISIBLE);
        if (slot4 != null) slot4.setVisibility(View.VISIBLE);
        
        // Hiding row2 removes slots 3 and 4 together, leaving two slots, which matches maxPhotos 2
        // and the required count of 2.
        if ("bud".equals(analysisType)) {
            analysisTitle.setText("Bud Analysis");
            analyzeButton.setText("Analyze (0.19 €)");
            // Show only slots 1 and 2, hide slots 3 and 4
            if (row2 != null) row2.setVisibility(View.GONE);
            if (aboutBlock != null) aboutBlock.setVisibility(View.GONE);
            maxPhotos = 2;
        } else if ("diary".equals(analysisType)) {
            analysisTitle.setText("Diary");
            analyzeButton.setText("Upload Weekly Report (19,99 €)");
            // Show all 4 slots for Diary (weekly photos)
            if (aboutBlock != null) aboutBlock.setVisibility(View.GONE);
            maxPhotos = 4;
        } else if ("emergency".equals(analysisType)) {
            analysisTitle.setText("Emergency Analysis");
            analyzeButton.setText("Analyze (0.29 €)");
            // Show only slot 1, hide slots 2, 3, and 4
            if (slot2 != null) slot2.setVisibility(View.GONE);
            if (row2 != null) row2.setVisibility(View.GONE);
            if (aboutBlock != null) aboutBlock.setVisibility(View.GONE);
            maxPhotos = 1;
        } else {
            // Full analysis - show all slots
            analysisTitle.setText("Full Analysis");
            // Null, "full" and any unrecognised type all land here with four slots.
            analyzeButton.setText("Analyze (0.49 €)");
            // Show About This Tool block for full analysis
            if (aboutBlock != null) aboutBlock.setVisibility(View.VISIBLE);
            maxPhotos = 4;
        }
    }
    
    /**
     * Initialize all photo slot views
     */
    private void initializeViews() {
        // Photo views
        photoViews[0] = findViewById(R.id.photo1);
        // Each array index is the slot number minus one, and every later method uses that same
        // index across photos, imageUris and capturedPhotoUris.
        photoViews[1] = findViewById(R.id.photo2);
        photoViews[2] = findViewById(R.id.photo3);
        photoViews[3] = findViewById(R.id.photo4);
        
        // Upload buttons
        uploadButtons[0] = findViewById(R.id.upload1);
        uploadButtons[1] = findViewById(R.id.upload2);
        uploadButtons[2] = findViewById(R.id.upload3);
        uploadButtons[3] = findViewById(R.id.upload4);
        
        // Camera buttons
        cameraButtons[0] = findViewById(R.id.camera1);
        cameraButtons[1] = findViewById(R.id.camera2);
        cameraButtons[2] = findViewById(R.id.camera3);
        cameraButtons[3] = findViewById(R.id.camera4);
    }
    
    /**
     * Wires all four slots even when setupAnalysisType hid some; every upload and camera view must
     * exist, since none is null-checked and a missing one throws into onCreate's catch.
     */
    private void setupClickListeners() {
        // Setup click listeners for all slots
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index lets each lambda keep its own slot.
            final int index = i;
            uploadButtons[i].setOnClickListener(v -> openGallery(index));
            cameraButtons[i].setOnClickListener(v -> {
                // Feedback: haptic + quick alpha pulse
                try {
                    // Feedback calls sit in their own try blocks so a failure in them never stops
                    // openCamera from running.
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } catch (Exception ignore) {}
                try {
                    // Dims the button to 0.6 over 80 ms, then restores full opacity over 120 ms.
                    v.animate()
                        .alpha(0.6f)
                        .setDuration(80)
                        .withEndAction(() -> v.animate().alpha(1f).setDuration(120))
                        .start();
                } catch (Exception ignore) {}
                openCamera(index);
            });
        }

        analyzeButton.setOnClickListener(v -> {
            // Skip payment for a free retry
            boolean freeRetry = false;
            // A missing extra or any error reading it means the normal paid path.
            try { freeRetry = getIntent().getBooleanExtra("freeRetry", false); } catch (Exception ignore) {}
            if (freeRetry) {
                // Clear the flag so subsequent attempts go through payment
                getIntent().removeExtra("freeRetry");
                // A free retry bypasses the payment dialog and its photo-count check entirely.
                proceedAfterPayment();
            } else {
                showPaymentDialog();
            }
        });
    }

    private void setupSamplePreview() {
        // Optional: wire a sample report preview button if present in layout
        View btn = findViewById(R.id.btnSeeSample);
        // The sample button is optional in the layout, so it is wired only when found.
        if (btn != null) {
            btn.setOnClickListener(v -> {
                // Simple dialog with sample report content
                try {
                    // A new dialog is inflated on each tap; if that fails a toast is shown
                    // instead.
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle("Sample Report");
                    View content = getLayoutInflater().inflate(R.layout.dialog_sample_report, null);
                    b.setView(content);
                    b.setPositiveButton("Close", (d, which) -> d.dismiss());
                    b.show();
                } catch (Exception e) {
                    // Fallback toast if dialog fails
                    try { android.widget.Toast.makeText(this, "Unable to open sample", android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ig) {}
                }
            });
        }
    }
    
    /**
     * Open gallery to select existing photo
     */
    private void openGallery(int photoIndex) {
        // The slot is stored before launching because the gallery result only carries
        // GALLERY_REQUEST, not the slot.
        currentPhotoIndex = photoIndex;
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, GALLERY_REQUEST);
    }
    
    /**
     * Check camera permission
     */
    private boolean checkCameraPermission() {
        // True only when CAMERA is already granted; openCamera requests it otherwise.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Request camera permissions from user
     */
    private void requestCameraPermission() {
        // The answer arrives in onRequestPermissionsResult, which reopens the camera for the
        // stored slot when granted.
        ActivityCompat.requestPermissions(this, 
            new String[]{Manifest.permission.CAMERA}, 
            CAMERA_PERMISSION_REQUEST);
    }
    
    private void openCamera(int photoIndex) {
        // The slot is recorded before the duplicate guard, so even an ignored tap retargets
        // currentPhotoIndex.
        currentPhotoIndex = photoIndex;
        
        // Simple duplicate-guard: ignore if fired within 800ms
        long now = SystemClock.elapsedRealtime();
        // Example: a launch accepted at 10000 ms and a tap at 10500 ms differ by 500, below 800,
        // so the second tap returns; after a reset to 0 the difference is the time since boot,
        // which normally passes.
        if (now - lastCameraLaunchMs < 800) {
            return;
        }
        // Stamped before the permission check, so the re-call after a permission grant is also
        // subject to the 800 ms window.
        lastCameraLaunchMs = now;
        
        // Check for camera permissions
        if (checkCameraPermission()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle the capture intent nothing is shown, and the guard stays set
            // until 800 ms pass.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // Prepare full-resolution output file and grant permissions for all capable camera apps
                    java.io.File photoFile = createImageFile();
                    if (photoFile != null) {
                        // The authority is the package name plus ".fileprovider", which must match
                        // a FileProvider declared for this app or getUriForFile throws into the
                        // catch below.
                        Uri photoUri = androidx.core.content.FileProvider.getUriForFile(
                            this,
                            getPackageName() + ".fileprovider",
                            photoFile
                        );
                        // The capture Uri is kept per slot so onActivityResult can read the
                        // full-resolution file the camera writes there.
                        capturedPhotoUris[photoIndex] = photoUri;
                        // Pre-associate URI with the slot
                        imageUris[photoIndex] = photoUri;
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // Grant flags on the intent, plus explicit grants to every resolving
                        // camera package, give whichever app handles the capture write access to
                        // the file.
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Grant URI permission explicitly to all apps that can handle IMAGE_CAPTURE
                        java.util.List<android.content.pm.ResolveInfo> camApps = getPackageManager()
                            .queryIntentActivities(cameraIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                        for (android.content.pm.ResolveInfo ri : camApps) {
                            String pkg = ri.activityInfo.packageName;
                            grantUriPermission(pkg, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    } else {
                        android.widget.Toast.makeText(this, "Cannot create image file", android.widget.Toast.LENGTH_SHORT).show();
                        // Clearing the guard lets the user retry immediately after a failed setup.
                        lastCameraLaunchMs = 0L;
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "Error preparing camera capture: " + e.getMessage(), e);
                    android.widget.Toast.makeText(this, "Camera error", android.widget.Toast.LENGTH_SHORT).show();
                    lastCameraLaunchMs = 0L;
                }
            }
        } else {
            // Request permissions if not granted
            requestCameraPermission();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset guard when we get a result (success or cancel)
        lastCameraLaunchMs = 0L;
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                // Prefer loading from the URI we provided (full-resolution)
                Uri uri = capturedPhotoUris[currentPhotoIndex];
                if (uri == null && data != null && data.getData() != null) {
                    uri = data.getData();
                }
                if (uri != null) {
                    try {
                        // The view may not be laid out yet and report 0; then a 2048 by 2048
                        // target bounds the decode size instead.
                        int targetW = photoViews[currentPhotoIndex].getWidth();
                        int targetH = photoViews[currentPhotoIndex].getHeight();
                        if (targetW <= 0 || targetH <= 0) {
                            targetW = 2048;
                            targetH = 2048;
                        }
                        Bitmap imageBitmap = loadScaledBitmapFromUri(uri, targetW, targetH);
                        // A null decode leaves the slot unchanged with no message.
                        if (imageBitmap != null) {
                            photos[currentPhotoIndex] = imageBitmap;
                            imageUris[currentPhotoIndex] = uri; // ensure we keep the captured photo's URI
                            photoViews[currentPhotoIndex].setImageBitmap(imageBitmap);
                            photoViews[currentPhotoIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Once a slot holds an image its upload and camera icons are hidden;
                            // clearAllPhotos shows them again.
                            hideIconsForPhoto(currentPhotoIndex);
                            updateUI();
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Failed to load captured image: " + e.getMessage(), e);
                        Toast.makeText(this, "Error loading captured photo", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == GALLERY_REQUEST && data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    try {
                        // The view's size is passed even when zero; loadScaledBitmapFromUri then
                        // decodes at full size with scale 1.
                        Bitmap imageBitmap = loadScaledBitmapFromUri(imageUri, photoViews[currentPhotoIndex].getWidth(), photoViews[currentPhotoIndex].getHeight());
                        // Turning a null decode into an exception sends it through the same toast
                        // as read errors.
                        if (imageBitmap == null) throw new IOException("Cannot decode " + imageUri);
                        photos[currentPhotoIndex] = imageBitmap;
                        imageUris[currentPhotoIndex] = imageUri; // Store the actual URI
                        photoViews[currentPhotoIndex].setImageBitmap(imageBitmap);
                        photoViews[currentPhotoIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
                        hideIconsForPhoto(currentPhotoIndex);
                        updateUI();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error loading image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == CAMERA_REQUEST && photos[currentPhotoIndex] == null) {
            // Capture cancelled: the URI pre-associated with the empty slot holds no photo
            imageUris[currentPhotoIndex] = null;
        }
    }

    
    // Helper method to create image file for camera
    private File createImageFile() throws IOException {
        // The name joins a timestamp and the slot index; createTempFile appends its own random
        // part, so repeated captures in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_" + currentPhotoIndex;
        // App-specific external pictures directory; when it is null, createTempFile falls back to
        // the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists()) {
            boolean created = storageDir.mkdirs();
            if (!created) {
                Log.w("MainActivity", "Could not create storageDir: " + storageDir.getAbsolutePath());
            }
        }
        // If mkdirs failed, this throws IOException, which openCamera catches and reports as a
        // camera error.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    // Load a downscaled bitmap to avoid OOM while preserving quality for preview/upload
    private Bitmap loadScaledBitmapFromUri(Uri uri, int targetW, int targetH) throws IOException {
        // First pass decodes only the bounds, giving the image size without allocating pixels.
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // Each pass opens a new stream, because the first decode consumes its stream;
        // try-with-resources closes both.
        try (java.io.InputStream is1 = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is1, null, bmOptions);
        }
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        int scaleFactor = 1;
        // Zero targets or unreadable bounds keep scale 1. Example: a 4000 by 3000 image for a 500
        // by 400 view gives min(8, 7) = 7 as inSampleSize; for the 2048 target it gives min(1, 1)
        // = 1.
        if (targetW > 0 && targetH > 0 && photoW > 0 && photoH > 0) {
            scaleFactor = Math.max(1, Math.min(photoW / targetW, photoH / targetH));
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scaleFactor;
        // ARGB_8888 uses four bytes per pixel, so the sample size above is what limits memory.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (java.io.InputStream is2 = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(is2, null, decodeOptions);
        }
    }
    
    /**
     * Hide upload and camera icons for a specific photo
     */
    private void hideIconsForPhoto(int photoIndex) {
        uploadButtons[photoIndex].setVisibility(View.GONE);
        cameraButtons[photoIndex].setVisibility(View.GONE);
    }
    
    /**
     * Show upload and camera icons for a specific photo
     */
    private void showIconsForPhoto(int photoIndex) {
        uploadButtons[photoIndex].setVisibility(View.VISIBLE);
        cameraButtons[photoIndex].setVisibility(View.VISIBLE);
    }
    
    /**
     * Clear all uploaded photos and reset UI
     */
    private void clearAllPhotos() {
        // Clear all photo arrays
        for (int i = 0; i < photos.length; i++) {
            // All three per-slot arrays are cleared together so the payment count, the UI count
            // and the URIs sent to LoadingActivity agree.
            photos[i] = null;
            imageUris[i] = null;
            capturedPhotoUris[i] = null;
            // Null checks let this run even if some views were not found.
            if (photoViews[i] != null) {
                photoViews[i].setImageDrawable(null);
                photoViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (uploadButtons[i] != null && cameraButtons[i] != null) {
                showIconsForPhoto(i);
            }
        }
        
        Log.d("MainActivity", "All uploaded photos cleared");
    }
    
    /**
     * Handle permission request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty results array, as when the request is interrupted, is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, open camera
                openCamera(currentPhotoIndex);
            } else {
                Toast.makeText(this, "Camera permission is required to take photos", Toast.LENGTH_SHORT).show();
                // Reset click guard so user can try again
                lastCameraLaunchMs = 0L;
            }
        }
    }
    
    private void updateUI() {
        // Counts only bitmaps, so a slot holding just a pre-associated capture Uri does not count
        // here, unlike in the payment dialog.
        int photoCount = 0;
        for (Bitmap photo : photos) {
            if (photo != null) photoCount++;
        }
        
        // One photo is enough to enable analysis regardless of maxPhotos; the shortfall is handled
        // later by the payment dialog. Example: two bitmaps with maxPhotos 4 shows "2/4 photos".
        analyzeButton.setEnabled(photoCount >= 1);
        photoCounter.setText(photoCount + "/" + maxPhotos + " photos");
        
        // Update button appearance based on photo count
        if (photoCount >= 1) {
            analyzeButton.setAlpha(1.0f);
        } else {
            analyzeButton.setAlpha(0.5f);
        }
    }
    
    private void startAnalysis() {
        Log.d("MainActivity", "Analysis started");
        startLoadingScreen();
    }

    private int getRequiredPhotoCount(String analysisType) {
        // Diary and unknown types fall through to 4; the payment dialog compares uploads against
        // this.
        if ("emergency".equals(analysisType)) return 1;
        if ("bud".equals(analysisType)) return 2;
        return 4; // full
    }
    
    private void startLoadingScreen() {
        // LoadingActivity receives exactly one of two keys: "photoUris" when any slot has a Uri,
        // otherwise "photos" with base64 JPEGs.
        Intent intent = new Intent(this, LoadingActivity.class);
        
        // Pass URIs instead of bitmaps
        ArrayList<String> uriList = new ArrayList<>();
        for (int i = 0; i < imageUris.length; i++) {
            if (imageUris[i] != null) {
                // URIs go as strings in slot order, skipping empty slots.
                uriList.add(imageUris[i].toString());
            }
        }
        
        // Check if we have valid photos
        if (!uriList.isEmpty()) {
            intent.putStringArrayListExtra("photoUris", uriList);
        } else {
            // Fallback: encode uploaded bitmaps if any exist
            ArrayList<String> photoBase64List = new ArrayList<>();
            for (int i = 0; i < photos.length; i++) {
                if (photos[i] != null) {
                    try {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        // JPEG at quality 80, encoded with NO_WRAP so each image is a single line
                        // with no newlines.
                        photos[i].compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        String base64Image = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
                        photoBase64List.add(base64Image);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error converting fallback bitmap to base64: " + e.getMessage());
                    }
                }
            }
            // The list can be empty when no bitmaps exist, and it is still attached.
            intent.putStringArrayListExtra("photos", photoBase64List);
        }
        
        // A null type is sent as "full", matching the default used for pricing and slots.
        intent.putExtra("analysisType", analysisType == null ? "full" : analysisType);
        startActivity(intent);
    }
    
}
