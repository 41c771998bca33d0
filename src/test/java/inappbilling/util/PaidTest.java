/*
 * A single Robolectric test of MainActivity's billing path with a store that reports a donation.
 * Storage permissions are granted and "hard_key" is reset. The activity is only created, then a
 * "don_big" purchase is put into its IabHelper inventory, read through the private mHelper field,
 * before start and resume run. The test checks that the ad view is gone and "photo_enhancememnt"
 * is set, and that a second MainActivity, whose helper has no injected purchase, also hides ads.
 */
package inappbilling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.sollatia.picnic.MainActivity;
import com.sollatia.picnic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's billing path with a store that answers paid (the stand-in's purchases filled by hand). */
@RunWith(RobolectricTestRunner.class)
public class PaidTest {

    @Test
    public void donationHidesAds() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is in place before the activity reads it.
        prefs.edit().putInt("hard_key", 0).commit();

        // Only create() runs here, so the purchase can be inserted before start and resume.
        ActivityController<MainActivity> recents = Robolectric.buildActivity(MainActivity.class).create();
        IabHelper store = ReflectionHelpers.getField(recents.get(), "mHelper");
        store.inventory.purchases.put("don_big", new Purchase());
        recents.start().resume().visible();
        // Runs the work posted to the main looper, so the billing result is applied before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, recents.get().findViewById(R.id.adView).getVisibility());
        assertTrue(prefs.getBoolean("photo_enhancememnt", false));

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.adView).getVisibility());
    }
}
