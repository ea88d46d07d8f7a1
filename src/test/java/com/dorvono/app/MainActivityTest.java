/*
 * Robolectric tests of MainActivity. They cover how the analysis type sets the title, price and
 * slot count, and how gallery and camera photos fill slots. They also check how the payment dialog
 * gates Pay and leads to LoadingActivity, and how freeRetry and clearPhotos act. Photos reach the
 * activity as answers to the intents it starts, given through receiveResult with content URIs
 * backed by JPEGs from TestSupport.jpeg. pickFromGallery is package-visible because
 * AnalysisFlowTest reuses it.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are parallel per-slot view ids. Index 0 is slot 1, so UPLOADS[2], CAMERAS[2] and
     * PHOTOS[2] all belong to the third slot.
     */
    private static final int[] UPLOADS = {R.id.upload1, R.id.upload2, R.id.upload3, R.id.upload4};
    private static final int[] CAMERAS = {R.id.camera1, R.id.camera2, R.id.camera3, R.id.camera4};
    private static final int[] PHOTOS = {R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4};

    /**
     * A null type leaves the extra out entirely, so the activity's default applies.
     */
    private static Intent forType(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return type == null ? intent : intent.putExtra("analysisType", type);
    }

    private static MainActivity open(String type) {
        // setup runs create, start and resume before any view is read.
        return Robolectric.buildActivity(MainActivity.class, forType(type)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks a gallery photo for the slot as the gallery app would answer ACTION_PICK. */
    static Uri pickFromGallery(Activity activity, int slot, byte[] jpeg) {
        activity.findViewById(UPLOADS[slot]).performClick();
        // Consumes the pick intent so the result can be answered against it. Later
        // getNextStartedActivity calls then see only newer starts.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Each slot gets its own URI ending in 100 + slot, so slot 1 is .../media/101. The
        // supplier returns a fresh stream on each open, so the image can be read more than once.
        Uri uri = Uri.parse("content://media/external/images/media/" + (100 + slot));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        // The result is answered against the pick intent, so it reaches the slot whose upload
        // button was tapped.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    @Test
    public void setupFollowsTheAnalysisTypeAndNavigationActsAsCoded() {
        // Each row holds the type, title, button text and counter. The counter's total is the slot
        // count: 4, 2, 4 and 1. A null type behaves like full.
        String[][] expected = {
                {"full", "Full Analysis", "Analyze (0.49 €)", "0/4 photos"},
                {"bud", "Bud Analysis", "Analyze (0.19 €)", "0/2 photos"},
                {"diary", "Diary", "Upload Weekly Report (19,99 €)", "0/4 photos"},
                {"emergency", "Emergency Analysis", "Analyze (0.29 €)", "0/1 photos"},
                {null, "Full Analysis", "Analyze (0.49 €)", "0/4 photos"}};
        // Row i gives the expected visibility of slot2Container, slotRow2 and aboutBlock for
        // expected[i]. Bud shows the second slot but not the second row or the about block;
        // emergency shows none of them.
        boolean[][] slots = {{true, true, true}, {true, false, false}, {true, true, false}, {false, false, false}, {true, true, true}};
        for (int i = 0; i < expected.length; i++) {
            MainActivity main = open(expected[i][0]);
            assertEquals(expected[i][1], text(main, R.id.analysisTitle));
            assertEquals(expected[i][2], text(main, R.id.analyzeButton));
            assertEquals(expected[i][3], text(main, R.id.photoCounter));
            assertEquals(slots[i][0], shown(main, R.id.slot2Container));
            assertEquals(slots[i][1], shown(main, R.id.slotRow2));
            assertEquals(slots[i][2], shown(main, R.id.aboutBlock));
            // With no photo picked, the Analyze button starts disabled for every type.
            assertFalse(main.findViewById(R.id.analyzeButton).isEnabled());
        }

        MainActivity main = open("full");
        main.findViewById(R.id.navAnalyze).performClick();
        main.findViewById(R.id.navProfile).performClick();
        // On this screen, navAnalyze and navProfile start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.navDiary).performClick();
        assertEquals("Complete a full analysis first to unlock Diary", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.navHome).performClick();
        // navHome finishes MainActivity instead of starting a new home screen, and backButton
        // below does the same.
        assertTrue(main.isFinishing());
        MainActivity other = open("bud");
        other.findViewById(R.id.backButton).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void galleryPhotoShowsInItsSlotAndIsCounted() throws Exception {
        MainActivity main = open("bud");
        // Slot 1 is the second slot, which the bud layout shows.
        pickFromGallery(main, 1, TestSupport.jpeg(1600, 1200, 0x2E7D32));
        // decoded from the picked JPEG, scaled down towards the slot's size
        Bitmap picked = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo2)).getDrawable()).getBitmap();
        assertTrue(picked.getWidth() < 1600);
        // The check uses channel thresholds rather than an exact colour, because JPEG is lossy.
        assertTrue(Color.green(picked.getPixel(1, 1)) > 100 && Color.red(picked.getPixel(1, 1)) < 80);
        assertNull(((ImageView) main.findViewById(R.id.photo1)).getDrawable());
        // A filled slot hides its own upload and camera buttons, while the empty first slot keeps
        // them.
        assertEquals(View.GONE, main.findViewById(R.id.upload2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.camera2).getVisibility());
        assertTrue(shown(main, R.id.upload1));
        assertEquals("1/2 photos", text(main, R.id.photoCounter));
        // One photo of two is enough to enable Analyze. The shortfall is warned about later, in
        // the payment dialog.
        assertTrue(main.findViewById(R.id.analyzeButton).isEnabled());
    }

    @Test
    public void cameraAsksForPermissionThenWritesThroughTheFileProvider() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, forType("full")).setup();
        MainActivity main = controller.get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        main.findViewById(R.id.camera3).performClick();
        // Without the CAMERA permission, the tap on camera3 asks for it. The result below is fed
        // in with request code 100.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required to take photos", ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request as a started activity. It is consumed here so
        // the null check covers only what the denial started.
        shadowOf(main).getNextStartedActivity(); // the permission request
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registering a camera app for ACTION_IMAGE_CAPTURE gives the capture intent an activity
        // to resolve to.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.camera", "Camera"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // The grant makes the activity start the capture for the slot that asked, which is the
        // third.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The output is a content URI under the app's FileProvider authority, and the camera app
        // writes through it.
        assertEquals("com.dorvono.app.fileprovider", output.getAuthority());

        // the camera app writes its JPEG through the granted URI
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(TestSupport.jpeg(400, 300, 0x2E7D32));
        }
        // the screen was recreated while the camera app was in front
        main = controller.recreate().get();
        // The result has null data, as a camera that wrote to EXTRA_OUTPUT may return. The
        // activity loads the image from the URI it stored.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // loaded from the written JPEG, scaled down towards the slot's size
        Bitmap shot = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo3)).getDrawable()).getBitmap();
        // The width must divide 400 and keep the 4:3 shape. For example, 200 x 150 passes, since
        // 400 % 200 == 0 and 200 * 3 == 150 * 4.
        assertEquals(0, 400 % shot.getWidth());
        assertEquals(shot.getWidth() * 3, shot.getHeight() * 4);
        assertTrue(Color.green(shot.getPixel(1, 1)) > 100 && Color.red(shot.getPixel(1, 1)) < 80);
        assertEquals(View.GONE, main.findViewById(R.id.camera3).getVisibility());
        assertEquals("1/4 photos", text(main, R.id.photoCounter));

        // a cancelled capture leaves its slot empty and out of the payment's count
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        main.findViewById(R.id.camera1).performClick();
        // The capture started for slot 1 is answered with RESULT_CANCELED and no data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.analyzeButton).performClick();
        assertEquals("Nur 1 von 4 Fotos hochgeladen.", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.payWarning)).getText().toString());
    }

    @Test
    public void seeSampleOpensTheSampleDialog() {
        MainActivity main = open("full");
        main.findViewById(R.id.btnSeeSample).performClick();
        // The sample dialog opens without any photo picked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sample Report", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void paymentDialogGatesPayAndLeadsToTheAnalysis() throws Exception {
        MainActivity main = open("bud");
        Uri photo = pickFromGallery(main, 0, TestSupport.jpeg(32, 32, 0x2E7D32));
        main.findViewById(R.id.analyzeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog amount uses a comma decimal and a no-break space (U+00A0) before the euro
        // sign, unlike the button text 0.19 €.
        assertEquals("0,19\u00a0€", ((TextView) dialog.findViewById(R.id.payAmount)).getText().toString());
        assertEquals("Nur 1 von 2 Fotos hochgeladen.", ((TextView) dialog.findViewById(R.id.payWarning)).getText().toString());
        Button pay = dialog.findViewById(R.id.payPrimary);
        // With fewer photos than slots, Pay starts disabled and checking confirmProceed enables
        // it.
        assertFalse(pay.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.confirmProceed)).setChecked(true);
        assertTrue(pay.isEnabled());

        dialog.findViewById(R.id.chipVisa).performClick();
        // Tapping the Visa chip checks methodVisa in methodGroup.
        assertEquals(R.id.methodVisa, ((RadioGroup) dialog.findViewById(R.id.methodGroup)).getCheckedRadioButtonId());

        dialog.findViewById(R.id.cancelLink).performClick();
        assertFalse(dialog.isShowing());
        // Cancel dismisses the dialog and starts nothing. The next Analyze tap opens a fresh
        // dialog.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.analyzeButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.confirmProceed)).setChecked(true);
        dialog.findViewById(R.id.payPrimary).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pay opens a Processing Payment dialog. One second of main-looper time later,
        // LoadingActivity starts with the type and the picked URIs as strings.
        assertEquals("Processing Payment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("bud", loading.getStringExtra("analysisType"));
        assertEquals(photo.toString(), loading.getStringArrayListExtra("photoUris").get(0));

        // enough photos: no warning and Pay is enabled at once
        MainActivity emergency = open("emergency");
        pickFromGallery(emergency, 0, TestSupport.jpeg(32, 32, 0x2E7D32));
        emergency.findViewById(R.id.analyzeButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0,29\u00a0€", ((TextView) dialog.findViewById(R.id.payAmount)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.payWarning).getVisibility());
        assertTrue(dialog.findViewById(R.id.payPrimary).isEnabled());
    }

    @Test
    public void freeRetrySkipsPaymentOnceAndClearPhotosEmptiesTheSlots() throws Exception {
        // The first intent carries clearPhotos and freeRetry together.
        Intent retry = forType("full").putExtra("clearPhotos", true).putExtra("freeRetry", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, retry).setup();
        MainActivity main = controller.get();
        pickFromGallery(main, 0, TestSupport.jpeg(32, 32, 0x2E7D32));
        main.findViewById(R.id.analyzeButton).performClick();
        // With freeRetry, the first Analyze tap skips the dialog and starts LoadingActivity at
        // once.
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(1, loading.getStringArrayListExtra("photoUris").size());
        // A second tap starts nothing and shows the payment dialog, so the free retry is used only
        // once.
        main.findViewById(R.id.analyzeButton).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // newIntent delivers a second intent to the same instance. Its clearPhotos empties the
        // filled slot, shows that slot's buttons again, resets the counter and disables Analyze.
        controller.newIntent(forType("full").putExtra("clearPhotos", true));
        assertNull(((ImageView) main.findViewById(PHOTOS[0])).getDrawable());
        assertTrue(shown(main, UPLOADS[0]));
        assertTrue(shown(main, CAMERAS[0]));
        assertEquals("0/4 photos", text(main, R.id.photoCounter));
        assertFalse(main.findViewById(R.id.analyzeButton).isEnabled());
        // The activity keeps a non-null intent, but the clearPhotos extra is gone from it.
        assertNotNull(main.getIntent());
        assertFalse(main.getIntent().hasExtra("clearPhotos"));
    }
}
