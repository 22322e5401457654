/*
 * Robolectric tests of KetipungKidal and MainActivityKecrek, which play their pads through an
 * Android SoundPool. Pads are driven by synthetic touch events from TamborinTest.touch. Playbacks
 * are counted through Robolectric's ShadowSoundPool, reached by reading each activity's soundPool
 * field by reflection. The animation test relies on the order of its steps, because the toggle
 * state set on one screen must be seen by a screen opened later. The last test checks the storage
 * permission request and the music folder each screen creates on start.
 */
package com.draviria.kendang.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ToggleButton;

import com.draviria.kendang.free.utils.MyBounceInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The two SoundPool screens: pads, the shared animation flag, the music folder and permission. */
@RunWith(RobolectricTestRunner.class)
public class DrumScreensTest {

    /**
     * The raw position is fixed at (10, 10), so callers pass only the action.
     */
    static void touch(View view, int action) {
        TamborinTest.touch(view, action, 10, 10);
    }

    /**
     * The field name must match the activity's private field, or every test using this helper
     * fails before asserting anything.
     */
    static ShadowSoundPool soundPool(Activity activity) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
    }

    @Test
    public void ketipungPadsPlayTheirOwnSampleOncePerTouch() throws Exception {
        KetipungKidal activity = Robolectric.setupActivity(KetipungKidal.class);
        ShadowSoundPool pool = soundPool(activity);
        // Each row pairs a pad's view id with the raw sample that pad must play.
        int[][] pads = {
                {R.id.dang_ket_kidal, R.raw.dut}, {R.id.dang_high_ketkidal, R.raw.dut4_ketipung},
                {R.id.dang_low_ket_kidal, R.raw.dut2_ketipung}, {R.id.dang_med_ket_kidal, R.raw.dut3_ketipung},
                {R.id.pek_1_ket_kidal, R.raw.pek}, {R.id.tabla_1_ket_kidal, R.raw.tabla1},
                {R.id.tabla_2_ket_kidal, R.raw.tabla2}, {R.id.crash_ket_kidal, R.raw.simbal},
                {R.id.ket_ket_kidal, R.raw.kett}, {R.id.tang_ket_kidal, R.raw.tangg}, {R.id.tak_ket_kidal, R.raw.takk}};
        for (int[] pad : pads) {
            View view = activity.findViewById(pad[0]);
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_MOVE);
            touch(view, MotionEvent.ACTION_UP);
            // The sample's resource entry name becomes the assertion message, so a failure names
            // the sample whose count is wrong.
            String name = activity.getResources().getResourceEntryName(pad[1]);
            // DOWN, MOVE and UP are all sent, so a count of exactly one shows that only one of the
            // three actions plays the sample.
            assertEquals(name, 1, pool.getResourcePlaybacks(pad[1]).size());
            // Counts are reset so that each pad is judged only on its own touches.
            pool.clearPlayed();
        }
    }

    @Test
    public void kecrekPadsPlayShakersAndCymbalAndItsPoolIsReleasedWhenItCloses() throws Exception {
        ActivityController<MainActivityKecrek> controller = Robolectric.buildActivity(MainActivityKecrek.class).setup();
        MainActivityKecrek activity = controller.get();
        ShadowSoundPool pool = soundPool(activity);
        touch(activity.findViewById(R.id.kecrek1), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.kecrek2), MotionEvent.ACTION_DOWN);
        // Both shaker pads share the kecrek sample, so two touches give two playbacks of it and
        // none of crash.
        assertEquals(2, pool.getResourcePlaybacks(R.raw.kecrek).size());
        assertFalse(pool.wasResourcePlayed(R.raw.crash));
        touch(activity.findViewById(R.id.simbalkecrek), MotionEvent.ACTION_DOWN);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.crash).size());

        // Kept in a local so the same instance can still be inspected after the controller
        // destroys the activity.
        SoundPool released = ReflectionHelpers.getField(activity, "soundPool");
        controller.destroy();
        assertEquals("PLAYER_STATE_RELEASED", 0, (int) ReflectionHelpers.getField(released, "mState"));
    }

    @Test
    public void animationToggleIsStoredAndSharedByBothScreens() {
        KetipungKidal ketipung = Robolectric.setupActivity(KetipungKidal.class);
        ToggleButton toggle = ketipung.findViewById(R.id.btnAnimKetipung);
        assertTrue("on by default", toggle.isChecked());
        View pad = ketipung.findViewById(R.id.dang_ket_kidal);
        touch(pad, MotionEvent.ACTION_DOWN);
        Animation bounce = pad.getAnimation();
        assertNotNull(bounce);
        MyBounceInterpolator interpolator = (MyBounceInterpolator) bounce.getInterpolator();
        // With time 0 the interpolator gives -1 * e^0 * cos(0) + 1 = 0, so the bounce starts from
        // the beginning of the animation; by time 20 the decay has brought it within 1e-3 of 1.
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-6);
        assertEquals(1f, interpolator.getInterpolation(20f), 1e-3);

        // Switching the toggle off on the ketipung screen must show up as unchecked on a kecrek
        // screen built afterwards, so the setting outlives one activity; with it off, a shaker
        // touch starts no animation.
        toggle.performClick();
        MainActivityKecrek kecrek = Robolectric.setupActivity(MainActivityKecrek.class);
        assertFalse(((ToggleButton) kecrek.findViewById(R.id.btnAnim)).isChecked());
        View shaker = kecrek.findViewById(R.id.kecrek1);
        touch(shaker, MotionEvent.ACTION_DOWN);
        assertNull(shaker.getAnimation());

        ((ToggleButton) kecrek.findViewById(R.id.btnAnim)).performClick();
        // Turning the toggle back on makes the same shaker animate again on the next touch.
        touch(shaker, MotionEvent.ACTION_DOWN);
        assertNotNull(shaker.getAnimation());
    }

    @Test
    public void screensRequestStoragePermissionAndCreateTheMusicFolder() {
        // Resolved once, because both screens must create the same path.
        File folder = AnyDiaglogFragmentForMusic.musicFolder(RuntimeEnvironment.getApplication());
        for (Class<? extends Activity> screen : new Class[]{KetipungKidal.class, MainActivityKecrek.class}) {
            ShadowActivity shadow = shadowOf(Robolectric.setupActivity(screen));
            // Both screens must ask for WRITE_EXTERNAL_STORAGE with request code 1 while the
            // permission is not granted.
            assertEquals(1, shadow.getLastRequestedPermission().requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
            assertTrue(folder.isDirectory());
            // Deleting the folder after each screen lets the next screen's isDirectory check prove
            // that screen created the folder itself; delete succeeds only while the folder is
            // empty.
            assertTrue(folder.delete());
        }
        // Once the permission is granted, a new screen asks for nothing, so
        // getLastRequestedPermission is null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(Robolectric.setupActivity(KetipungKidal.class)).getLastRequestedPermission());
    }
}
