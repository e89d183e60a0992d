/*
 * Tests that a photo picked from the device ends up cropped on the me screen. Native graphics mode
 * makes bitmaps hold real pixels. Robolectric records activities started for a result instead of
 * running them, so the test answers each one by hand. First it answers the pick intent with a file
 * URI for a 40x30 grey PNG written to the cache directory. Then it builds the crop screen from the
 * next recorded intent, presses save, and passes the crop screen's result back to the me screen.
 * Finally it checks that the displayed bitmap is a 320x320 square of the same grey.
 */
package com.ixlevan.android.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The me screen on a new account: the user taps the photo placeholder, chooses an existing photo (a grey PNG),
 * saves the crop screen's square, and the me screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoJobTest {
    /** Mid grey stays the same through the stored JPEG. */
    private static final int GREY = 0xFF808080;

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aChosenPhotoCroppedAndSavedShowsOnTheMeScreen() throws Exception {
        // External storage is mounted before anything else, so the whole photo flow runs with
        // storage available.
        AppSession.mountExternalStorage();
        SettingsLauncher.launch(session.signIn(), "Messages");
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);

        ImageView photo = (ImageView) me.findViewById(R.id.top_photo_view);
        assertTrue("a placeholder a finger can find",
                photo.isShown() && photo.getHeight() > 0 && photo.getDrawable() != null);
        photo.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item is located by its words in the resource array, so a change in the order of the
        // items does not break the click.
        int choose = Arrays.asList(me.getResources().getStringArray(R.array.select_image_dialog_items))
                .indexOf("Choose existing photo");
        items.performItemClick(items.getChildAt(choose), choose, choose);
        // Runs the click's handler so the pick activity has been requested before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Pops the recorded intent together with its request code, which receiveResult needs to
        // route the answer to the me screen.
        ShadowActivity.IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grey.png");
        // A 40x30 picture is not square, so the crop must choose a square; because every pixel is
        // the same grey, any square it chooses stays grey.
        Bitmap grey = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        grey.eraseColor(GREY);
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the file keeps exactly the GREY value.
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the file's URI as its data, in the way a picker app returns a chosen
        // image.
        shadowOf(me).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // Handling the pick result starts the crop screen for a result; this is the next recorded
        // intent.
        ShadowActivity.IntentForResult cropStart = shadowOf(me).getNextStartedActivityForResult();
        // setup() runs the crop activity through create, start and resume with the recorded
        // intent, so the save button exists and is bound.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropStart.intent).setup().get();
        crop.findViewById(R.id.crop_image_save).performClick();
        // The crop screen's result code and intent are passed back under the crop intent, just as
        // the system would deliver them.
        shadowOf(me).receiveResult(cropStart.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Lets the me screen apply the new picture before its drawable is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The square of the picture's middle at the width of the screen (320 px), in the picture's grey.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        // Reads the pixels row by row with a stride equal to the width, so the array lines up with
        // expected.
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int[] expected = new int[320 * 320];
        Arrays.fill(expected, GREY);
        // The size is checked before the pixels, so a size mismatch is reported plainly rather
        // than as a difference in array length.
        assertEquals(Arrays.asList(320, 320), Arrays.asList(shown.getWidth(), shown.getHeight()));
        assertArrayEquals(expected, pixels);
    }
}
