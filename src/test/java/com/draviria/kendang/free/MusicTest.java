/*
 * Robolectric tests of the song picker, background music and the Songs screen on KetipungKidal,
 * MainActivityKecrek and Tamborin. Songs are empty files placed in the music folder. Robolectric's
 * ShadowMediaPlayer is given a duration or an exception for each path, so nothing is decoded. A
 * create listener keeps the most recently created MediaPlayer in player, which each test reads
 * after choosing a song. The picker is found by the fragment tag "music" and driven through its
 * AlertDialog list.
 */
package com.draviria.kendang.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The song picker, background music and the Songs screen, on each of the three drum screens. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** Each screen with its music button and its "Musik" button. */
    static final Object[][] SCREENS = {
            {KetipungKidal.class, R.id.btn_music_play, R.id.btnMusicKetipungkidal},
            {MainActivityKecrek.class, R.id.btn_music_play, R.id.btn_music},
            {Tamborin.class, R.id.btn_music_playTamborin, R.id.btnMusic2Tamborin}};

    /**
     * Replaced on every MediaPlayer creation, so after a pick it refers to the player that pick
     * created.
     */
    private MediaPlayer player;

    @Before
    public void capturePlayers() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    static File song(String name) throws IOException {
        File folder = AnyDiaglogFragmentForMusic.musicFolder(RuntimeEnvironment.getApplication());
        // mkdirs and createNewFile leave an existing folder or file as it is, so calling this
        // twice with the same name does not fail.
        folder.mkdirs();
        File song = new File(folder, name);
        song.createNewFile();
        return song;
    }

    @SuppressWarnings("unchecked")
    static AppCompatActivity open(Object screen) {
        // The cast is unchecked because SCREENS holds the classes as Object.
        return Robolectric.setupActivity((Class<? extends AppCompatActivity>) screen);
    }

    /** Taps the music button and returns the list of the picker it opened. */
    static ListView tapForPicker(AppCompatActivity activity, View button) {
        button.performClick();
        // Fragment transactions are committed asynchronously, so the main looper is idled before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("music");
        assertNotNull("picker shown", picker);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        return dialog.getListView();
    }

    static void choose(ListView list, int position) {
        // No row view is passed; the item click listener gets the position, which the picker maps
        // to its song list.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedSongPlaysWhileTheButtonSpinsAndStopsOnTheNextTapOrAtItsEnd() throws Exception {
        File song = song("lagu.mp3");
        // A duration of 60000 ms and no preparation delay, so the pick starts playing at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = open(screen[0]);
            View button = activity.findViewById((int) screen[1]);
            ListView list = tapForPicker(activity, button);
            // The picker shows the file name, while the player receives the absolute path.
            assertEquals("lagu.mp3", list.getAdapter().getItem(0));
            choose(list, 0);
            assertTrue(player.isPlaying());
            assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(player).getDataSource());
            assertNotNull("spins", button.getAnimation());

            // A tap while the song plays stops it and the spin instead of opening the picker.
            button.performClick();
            assertFalse(player.isPlaying());
            assertNull(button.getAnimation());

            choose(tapForPicker(activity, button), 0);
            // Completion must stop the spin just as a tap does; the final tapForPicker then checks
            // that the button opens the picker again.
            shadowOf(player).invokeCompletionListener();
            assertNull(button.getAnimation());
            tapForPicker(activity, button);
        }
    }

    @Test
    public void stoppedSongIsReleasedAtTheNextPickAndThePlayingOneWhenTheScreenCloses() throws Exception {
        File song = song("lagu.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Object[] screen : new Object[][]{SCREENS[0], SCREENS[1]}) {
            @SuppressWarnings("unchecked")
            ActivityController<AppCompatActivity> controller =
                    Robolectric.buildActivity((Class<AppCompatActivity>) screen[0]).setup();
            View button = controller.get().findViewById((int) screen[1]);
            choose(tapForPicker(controller.get(), button), 0);
            // Kept before the next pick, because the create listener will replace player with the
            // new instance.
            MediaPlayer stopped = player;
            button.performClick();
            choose(tapForPicker(controller.get(), button), 0);
            // END is the released state: the stopped player is released when the next song is
            // picked, and the playing one when the activity is destroyed.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
            controller.destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void songThatCannotBePlayedLeavesTheButtonStopped() throws Exception {
        File song = song("rusak.mp3");
        // setDataSource for this path throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getAbsolutePath()), new IOException("bad file"));
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = open(screen[0]);
            View button = activity.findViewById((int) screen[1]);
            choose(tapForPicker(activity, button), 0);
            // A pick that cannot play leaves no spin, and the following tap must still open the
            // picker instead of acting as a stop.
            assertNull(button.getAnimation());
            tapForPicker(activity, button);
        }
    }

    @Test
    public void musikButtonsOpenSongsWhichListsTheMusicFolder() throws Exception {
        song("b.mp3");
        // Created out of name order, so the assertions below show that Songs sorts by name.
        song("a.ogg");
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = open(screen[0]);
            activity.findViewById((int) screen[2]).performClick();
            // The Musik button must start Songs, and that same intent is then used to build Songs.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Songs.class.getName(), intent.getComponent().getClassName());

            Songs songs = Robolectric.buildActivity(Songs.class, intent).setup().get();
            // Songs has no layout file; its ListView is the only child of the content frame.
            ListView list = (ListView) songs.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
            ListAdapter adapter = list.getAdapter();
            assertEquals(2, adapter.getCount());
            assertEquals("a.ogg", adapter.getItem(0));
            assertEquals("b.mp3", adapter.getItem(1));
        }
    }
}
