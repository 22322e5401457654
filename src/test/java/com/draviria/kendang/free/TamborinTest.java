/*
 * Robolectric tests of the Tamborin screen, whose pads play through KendangPlayer, so sound is
 * checked on the native output with KendangPlayerTest's mark, listen and awaitSound. Each test
 * builds the activity with start, and the @After stop pauses, stops and destroys whichever
 * controller is current. That lets a test restart the screen to check what it saved. touch sends
 * motion events at given coordinates and is also used by DrumScreensTest. The ad test reads and
 * resets AdiManager's static fields by reflection.
 */
package com.draviria.kendang.free;

import static com.draviria.kendang.free.KendangPlayerTest.awaitSound;
import static com.draviria.kendang.free.KendangPlayerTest.listen;
import static com.draviria.kendang.free.KendangPlayerTest.mark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The Tamborin screen as a user drives it: pads through the native player, drag mode, volume, ads. */
@RunWith(RobolectricTestRunner.class)
public class TamborinTest {

    private static final int[] PADS = {R.id.kecrek1, R.id.kecrek2, R.id.simbalkecrek};
    /**
     * SLOTS[i] is the player slot that PADS[i] must play.
     */
    private static final int[] SLOTS = {KendangPlayer.Companion.getKECREK1(), KendangPlayer.Companion.getKECREK2(), KendangPlayer.Companion.getSIMBAL_KECREK()};

    private ActivityController<Tamborin> controller;

    private Tamborin start() {
        controller = Robolectric.buildActivity(Tamborin.class).setup();
        // Idling lets work posted during setup finish before the test reads the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    static void touch(View view, int action, float rawX, float rawY) {
        // Down time and event time are 0 and there is no meta state; the given x and y are the
        // event's coordinates.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the shared pool once it has been dispatched.
        event.recycle();
    }

    static Object interstitial() {
        // Null when no interstitial is held, which the ad test relies on.
        return ReflectionHelpers.getStaticField(AdiManager.class, "mInterstitialAd");
    }

    @Test
    public void eachPadPlaysItsSlotAndIsTintedWhilePressed() throws Exception {
        Tamborin tamborin = start();
        KendangPlayer player = tamborin.getMKendangPlayer();
        assertEquals("nothing sounds before a tap", 0f, listen()[0], 0f);
        for (int pad = 0; pad < PADS.length; pad++) {
            // setVolume(0) silences every slot and setGain brings only this pad's slot back to 1,
            // so the other pads must stay silent and any sound measured next comes from this pad.
            player.setVolume(0f);
            player.setGain(SLOTS[pad], 1f);
            for (int other : PADS) {
                if (other != PADS[pad]) {
                    touch(tamborin.findViewById(other), MotionEvent.ACTION_DOWN, 0, 0);
                    touch(tamborin.findViewById(other), MotionEvent.ACTION_UP, 0, 0);
                }
            }
            assertEquals(0f, listen()[0], 0f);
            ImageView view = tamborin.findViewById(PADS[pad]);
            long mark = mark();
            touch(view, MotionEvent.ACTION_DOWN, 0, 0);
            // The tint lasts only from DOWN to UP.
            assertNotNull("tinted", view.getColorFilter());
            assertTrue(awaitSound(mark)[0] > 0.1f);
            touch(view, MotionEvent.ACTION_UP, 0, 0);
            assertNull(view.getColorFilter());
        }

        ImageView pad = tamborin.findViewById(R.id.kecrek1);
        // toggleWarnaTamborin turns the tint off; a second click turns it back on.
        tamborin.findViewById(R.id.toggleWarnaTamborin).performClick();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 0);
        assertNull("colour off", pad.getColorFilter());
        touch(pad, MotionEvent.ACTION_UP, 0, 0);
        tamborin.findViewById(R.id.toggleWarnaTamborin).performClick();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 0);
        assertNotNull("colour on again", pad.getColorFilter());
    }

    @Test
    public void dragModeMovesAPadAndTheNextStartRestoresIt() throws Exception {
        Tamborin tamborin = start();
        ImageView pad = tamborin.findViewById(R.id.kecrek2);
        // A non-zero width shows layout has run, so getX and getY are real positions.
        assertTrue("laid out", pad.getWidth() > 0);
        float x = pad.getX(), y = pad.getY();
        tamborin.findViewById(R.id.dragToggleTamborin).performClick();
        assertEquals("Silakan Atur Posisi Tamborin", ShadowToast.getTextOfLatestToast());

        long mark = mark();
        // A DOWN and UP with no MOVE between them must not save a position.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        assertFalse("a plain tap saves nothing", tamborin.getSharedPreferences("TamborinPrefs", Context.MODE_PRIVATE).contains("position_x_kecrek2"));
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of (+30, +20) in raw coordinates must move the pad by the same amounts.
        touch(pad, MotionEvent.ACTION_MOVE, 130, 120);
        touch(pad, MotionEvent.ACTION_UP, 130, 120);
        assertEquals(x + 30, pad.getX(), 0.01);
        assertEquals(y + 20, pad.getY(), 0.01);
        // Gives any sound from drag mode time to reach the output before the peaks since the mark
        // are read.
        Thread.sleep(200);
        assertEquals("drag mode plays nothing", 0f, KendangPlayerTest.peaks(mark)[0], 0f);

        // The activity is destroyed and rebuilt, so finding the moved position again shows it was
        // restored from TamborinPrefs.
        stop();
        pad = start().findViewById(R.id.kecrek2);
        assertEquals(x + 30, pad.getX(), 0.01);
        assertEquals(y + 20, pad.getY(), 0.01);
    }

    @Test
    public void volumeBarSetsEveryGainAndTheNextStartAppliesTheSavedValue() {
        Tamborin tamborin = start();
        SeekBar bar = tamborin.findViewById(R.id.volumeSeekBarTamborin);
        View toggle = tamborin.findViewById(R.id.toggleVolumeTamborin);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.setProgress(50);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself, as
        // a lifted finger would. Progress 50 must then give a gain of 1.5 on all 32 slots.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        KendangPlayer player = tamborin.getMKendangPlayer();
        for (int slot = 0; slot < 32; slot++) {
            assertEquals(1.5f, player.getGain(slot), 1e-6);
        }
        toggle.performClick();
        // The bar is checked only after the looper has run one second ahead, so hiding it may rely
        // on delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        stop();
        // The gains are set to another value before the restart, so finding 1.5 afterwards shows
        // that the saved bar value was applied again.
        player.setVolume(3f);
        tamborin = start();
        assertEquals(50, ((SeekBar) tamborin.findViewById(R.id.volumeSeekBarTamborin)).getProgress());
        for (int slot = 0; slot < 32; slot++) {
            assertEquals(1.5f, tamborin.getMKendangPlayer().getGain(slot), 1e-6);
        }
    }

    @Test
    public void leavingDragModeShowsTheInterstitialAtMostOnceInFiveMinutes() {
        // Setting the last show time to 0 puts the five-minute interval already in the past at the
        // first attempt.
        ReflectionHelpers.setStaticField(AdiManager.class, "lastInterstitialTime", 0L);
        Tamborin tamborin = start();
        Object loaded = interstitial();
        assertNotNull("an interstitial is loaded on start", loaded);
        View drag = tamborin.findViewById(R.id.dragToggleTamborin);

        drag.performClick();
        // Entering and then leaving drag mode saves the layout and shows the loaded interstitial.
        // Once dismissed, the field is null until the next ad loads.
        drag.performClick();
        assertEquals("Berhasil Disimpan", ShadowToast.getTextOfLatestToast());
        assertNull("shown and dismissed", interstitial());
        // Idling lets the next interstitial finish loading.
        shadowOf(Looper.getMainLooper()).idle();
        Object next = interstitial();
        assertNotNull("the next one is loaded", next);
        assertNotSame(loaded, next);

        drag.performClick();
        // A second exit within five minutes must not show an ad, so the same instance stays
        // loaded.
        drag.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("not shown again within the interval", next, interstitial());
    }
}
