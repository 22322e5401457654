/*
 * Turns three touch-sensitive images into a shaker-and-cymbal sampler, plays a music file the user
 * picks in the background, and shows a banner ad. onCreate loads the samples into a SoundPool and
 * makes the activity the touch listener of each image. onTouch plays the sample that matches the
 * view id, with an optional bounce controlled by the stored animation preference. The music
 * button, onMusicFileName, playSong and the completion listener share mMediaPlayer and the
 * play_background_music flag, which decide whether a tap stops the music or opens the picker
 * dialog.
 */
package com.draviria.kendang.free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.draviria.kendang.free.utils.MyBounceInterpolator;
import com.draviria.kendang.free.utils.Preferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.IOException;

/**
 * Handles all pad touches itself, and clicks only from btn_music_play; the other buttons use
 * anonymous listeners.
 */
public class MainActivityKecrek extends AppCompatActivity implements View.OnTouchListener,AnyDialogListenerMusic,View.OnClickListener{

	/**
	 * crek1 and crek2 are loaded from the same raw resource, so both pads sound the same but each
	 * has its own sample id.
	 */
	private int crek1, crek2,crashkecrek;
	SoundPool soundPool ;
	ImageView kecrek1, kecrek2, simbal;
    Button btn_songs;
    ToggleButton btn_anim;
    private AdView adView;
    private File file;

    ToggleButton btn_home;
    private Button btn_music;
    /**
     * True only between a successful playSong and a stop from the button or the end of the track.
     */
    private Boolean play_background_music = false;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainkecrek);

        // Must run before the animation preference is read for the toggle and in onTouch.
        Preferences.initPreferences(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE));

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Follows the sensor between the two landscape directions but never turns to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.banner_kecrek);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Menyesuaikan file activity dan attach variable dengan element XML


        kecrek1 = findViewById(R.id.kecrek1);
        kecrek1.setOnTouchListener(this);
        kecrek2 = findViewById(R.id.kecrek2);
        kecrek2.setOnTouchListener(this);
        simbal = findViewById(R.id.simbalkecrek);
        simbal.setOnTouchListener(this);

        // Allows up to 20 samples to sound at once on the music stream.
        soundPool = new SoundPool( 20 ,AudioManager.STREAM_MUSIC, 0);
        crek1 = soundPool.load(this, R.raw.kecrek, 1);
        crek2 = soundPool.load(this, R.raw.kecrek, 1);
        crashkecrek = soundPool.load(this, R.raw.crash, 1);

        btn_anim = findViewById(R.id.btnAnim);
        // Starts from the stored preference; each click writes its state back for onTouch to read.
        btn_anim.setChecked(Preferences.maulanaAnimation());
        btn_anim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setMaulana(btn_anim.isChecked());
            }
        });

        btn_music = findViewById(R.id.btn_music_play);
        btn_music.setOnClickListener(this);

        // btn_songs opens the Songs screen, while btn_music (btn_music_play) starts and stops
        // background music.
        btn_songs = findViewById(R.id.btn_music);
        btn_songs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Songs.class));
            }
        });

        String[] PERMISSIONS = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Request code 1 is used, and the request is made only when the permission is not already
        // granted.
        if(!hasPermissions(this,PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
        }

        // Creates a folder named after app_name inside the app's own external Music directory,
        // including any missing parent folders.
        file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/"+ getResources().getString(R.string.app_name));
        if(!file.isDirectory()){
            file.mkdirs();
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_music_play){
            if(play_background_music){
                btn_music.setBackgroundResource(R.drawable.music_album);
                // Stops without releasing; playSong releases this player on the next pick.
                mMediaPlayer.stop();
                play_background_music = false;
                stopRotateAnimation();
            }else{
                // Opens the music dialog; playback begins only when onMusicFileName is called with
                // a path.
                new AnyDiaglogFragmentForMusic().show(getSupportFragmentManager(), "music");
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The flag stays true, so on return the button still offers stop.
        if(play_background_music){
            mMediaPlayer.stop();
        }
    }


    @Override
    public void onMusicFileName(String musicFile) {
        try {
            playSong(musicFile);
            play_background_music = true;
            btn_music.setBackgroundResource(R.drawable.music_album);

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    private void playSong(String musicFile) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // A new player per pick, after the previous one is released. prepare() runs synchronously
        // on the UI thread before start().
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(musicFile);
        mMediaPlayer.prepare();
        mMediaPlayer.start();
        // The rotation begins only after playback has started.
        startRotateAnimation();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When the track ends, the flag, rotation and button background are reset so the
                // next tap opens the picker.
                play_background_music = false;
                mediaPlayer.stop();
                mediaPlayer.release();
                stopRotateAnimation();
                btn_music.setBackgroundResource(R.drawable.music_album);
            }
        });
    }

    void stopRotateAnimation(){
        btn_music.clearAnimation();
    }

    void startRotateAnimation(){
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(3000);
        anim.setRepeatCount(Animation.INFINITE);
        btn_music.startAnimation(anim);
    }

    /**
     * Returns true for a null context or array; otherwise returns false at the first permission
     * this activity lacks.
     */
    boolean hasPermissions(Context context, String... permissions){
        if(context != null && permissions != null){
            for(String permission : permissions){
                if(ActivityCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }

    private void animateButton(View anim){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.adi);

        // Uses different bounce values from KetipungKidal (0.4, 0.2); the 100 ms duration
        // overrides the one in R.anim.adi.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.14, 0.22);
        myAnim.setDuration(100);
        myAnim.setInterpolator(interpolator);
        anim.startAnimation(myAnim);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
		// getActionMasked strips the pointer-index bits, so only a gesture's first touch plays a
		// sample.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int id = v.getId();
            if (id == R.id.kecrek1) {
                // Volume 1 on both channels, priority 0, no loop and normal rate.
                soundPool.play(crek1, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.kecrek2) {
                soundPool.play(crek2, 1,1,0,0,1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.simbalkecrek) {
                soundPool.play(crashkecrek, 1,1,0,0,1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            }
		}
		// Claims every event, so this listener keeps receiving the rest of the gesture.
		return true;
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass pause and resumed only after the superclass
        // resume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the ad view and frees the player and the pool before the superclass teardown.
        if (adView != null) {
            adView.destroy();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        soundPool.release();
        super.onDestroy();
    }
}
