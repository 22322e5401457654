/*
 * Turns touch-sensitive drum images into a sampler, plays a music file the user picks in the
 * background, and shows a banner ad. onCreate loads every sample into one SoundPool and makes this
 * activity the touch listener of each pad image. onTouch maps the touched view's id to its sample
 * id and plays it, bouncing the pad when the stored animation preference is on. The music button,
 * onMusicFileName, playSong and the completion listener share mMediaPlayer and the
 * play_background_music flag, which decide whether the next tap stops the music or opens the
 * picker dialog.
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
 * As OnTouchListener it handles every pad, and as OnClickListener it handles only the music
 * button; the anonymous listeners in onCreate cover the other buttons.
 */
public class KetipungKidal extends AppCompatActivity implements View.OnTouchListener,View.OnClickListener,AnyDialogListenerMusic{

	/**
	 * Each int is the sample id returned by SoundPool.load in onCreate and passed to play in
	 * onTouch; load is asynchronous, so a tap made before a sample has finished loading plays
	 * nothing.
	 */
	private int dut,kett,pek,tangg,takk,dut2_ketipung,dut4_ketipung,dut3_ketipung,tabla1,tabla2,simbal;
    ToggleButton btn_animKetipung;
    private Button btn_music;
	private SoundPool soundPool;
    /**
     * True from a successful playSong until the music button stops it or the track completes;
     * onClick and onStop branch on it.
     */
    private Boolean play_background_music = false;
    /**
     * Null until the first song is picked; playSong replaces it with a new player on each pick.
     */
    private MediaPlayer mMediaPlayer;
    private File file;
    private AdView adView;

	ImageView dang,dang_high,dang_low,dang_med,pek_1,tabla_1,tabla_2,crash,ket,tang,tak;
	
	Button musik ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ketipungkidal);


        // Must run before Preferences.maulanaAnimation() is read below and in onTouch.
        Preferences.initPreferences(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE));

		musik = findViewById(R.id.btnMusicKetipungkidal);
		musik.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Songs.class));
			}
		});

        // The completion callback is empty, so the ad request below is sent without waiting for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.banner_tablakidal);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

		// The flags are OR-ed into one mask; IMMERSIVE_STICKY makes bars that are swiped into view
		// hide again on their own.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Hide the nav bar and status bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		// Follows the sensor between the two landscape directions but never turns to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Menemukan elemen xml yang akan dipakai
		dang = findViewById(R.id.dang_ket_kidal);
		// Every pad shares this activity as its listener; onTouch tells them apart by view id.
		dang.setOnTouchListener(this);

		dang_high = findViewById(R.id.dang_high_ketkidal);
		dang_high.setOnTouchListener(this);
		
		dang_med = findViewById(R.id.dang_med_ket_kidal);
		dang_med.setOnTouchListener(this);
		
		dang_low = findViewById(R.id.dang_low_ket_kidal);
		dang_low.setOnTouchListener(this);
		
		pek_1 = findViewById(R.id.pek_1_ket_kidal);
		pek_1.setOnTouchListener(this);
		
		tabla_1 = findViewById(R.id.tabla_1_ket_kidal);
		tabla_1.setOnTouchListener(this);
		
		tabla_2 = findViewById(R.id.tabla_2_ket_kidal);
		tabla_2.setOnTouchListener(this);
		
		crash = findViewById(R.id.crash_ket_kidal);
		crash.setOnTouchListener(this);
		
		ket = findViewById(R.id.ket_ket_kidal);
		ket.setOnTouchListener(this);
		
		tang = findViewById(R.id.tang_ket_kidal);
		tang.setOnTouchListener(this);
		
		tak = findViewById(R.id.tak_ket_kidal);
		tak.setOnTouchListener(this);
		
		// Set soundpool untuk memutar sound 
		soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);
		
		// Memasukan file suara ke soundpool
		dut = soundPool.load(this, R.raw.dut, 1);
		// The number suffixes do not follow the pad order: onTouch plays dut4 for the high pad,
		// dut3 for the medium pad and dut2 for the low pad.
		dut2_ketipung = soundPool.load(this, R.raw.dut2_ketipung, 1);
		dut3_ketipung = soundPool.load(this, R.raw.dut3_ketipung, 1);
		dut4_ketipung = soundPool.load(this, R.raw.dut4_ketipung, 1);
		pek = soundPool.load(this, R.raw.pek, 1);
		tabla1 = soundPool.load(this, R.raw.tabla1, 1);
		tabla2 = soundPool.load(this, R.raw.tabla2, 1);
		simbal = soundPool.load(this, R.raw.simbal, 1);
		kett = soundPool.load(this, R.raw.kett, 1);
		tangg = soundPool.load(this, R.raw.tangg, 1);
		takk = soundPool.load(this, R.raw.takk, 1);

        btn_animKetipung = findViewById(R.id.btnAnimKetipung);
        // The toggle starts from the stored preference, and each click writes its new state back,
        // so onTouch sees the change on the next tap.
        btn_animKetipung.setChecked(Preferences.maulanaAnimation());
        btn_animKetipung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setMaulana(btn_animKetipung.isChecked());
            }
        });

        btn_music = findViewById(R.id.btn_music_play);
        btn_music.setOnClickListener(this);

        String[] PERMISSIONS = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The request (code 1) is made only when at least one permission in the array has not been
        // granted.
        if(!hasPermissions(this,PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
        }


        // Builds a folder named after the app_name string inside the app's own external Music
        // directory; mkdirs also creates any missing parent folders.
        file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/"+ getResources().getString(R.string.app_name));
        if(!file.isDirectory()){
            file.mkdirs();
        }

	}

    /**
     * A new Animation is loaded on every tap, with its duration forced to 100 ms and the bounce
     * interpolator applied, so a quick second tap restarts the bounce from the beginning.
     */
    private void animateButton(View anim){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.adi);

        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.4, 0.2);
        myAnim.setDuration(100);
        myAnim.setInterpolator(interpolator);
        anim.startAnimation(myAnim);
    }


    @Override
    public void onClick(View v) {
        // Only the music play button is registered with this listener in onCreate.
        if(v.getId() == R.id.btn_music_play){
            if(play_background_music){
                btn_music.setBackgroundResource(R.drawable.music_album);
                // The player is stopped but kept; the next pick releases it in playSong before
                // making a new one.
                mMediaPlayer.stop();
                play_background_music = false;
                stopRotateAnimation();
            }else{
                // Playback does not start here; it starts only when onMusicFileName receives a
                // file path.
                new AnyDiaglogFragmentForMusic().show(getSupportFragmentManager(), "music");
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The flag and the rotation are left as they are, so when the user comes back the music
        // button still takes the stop branch.
        if(play_background_music){
            mMediaPlayer.stop();
        }
    }


    @Override
    public void onMusicFileName(String musicFile) {
        // If playSong throws any of the three exceptions, the trace is printed and the flag stays
        // false, so the next tap opens the picker again.
        try {
            playSong(musicFile);
            play_background_music = true;
            btn_music.setBackgroundResource(R.drawable.music_album);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playSong(String musicFile) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // A fresh player is made for each pick, after the previous one is released. prepare() is
        // synchronous, so it blocks the UI thread until the file is ready.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(musicFile);
        mMediaPlayer.prepare();
        mMediaPlayer.start();
        // The rotation starts only after start() returns, so a file that fails to prepare leaves
        // the button still.
        startRotateAnimation();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Runs when the track ends; clearing the flag makes the next tap open the picker
                // again.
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
        // One full turn around the button's centre (0.5, 0.5 of its own size) every 3000 ms. It
        // repeats until stopRotateAnimation clears it.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(3000);
        anim.setRepeatCount(Animation.INFINITE);
        btn_music.startAnimation(anim);
    }

    /**
     * Returns true when the context or the array is null, and false at the first permission the
     * activity has not been granted; for example, {WRITE_EXTERNAL_STORAGE} not granted gives
     * false, which leads to the request in onCreate.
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


    @Override
    public void onPause() {
        // The ad is paused before the superclass pause, and resumed in onResume only after the
        // superclass resume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the first touch of a gesture plays a sample; moving or lifting the finger does
		// nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int id = v.getId();
            if (id == R.id.dang_ket_kidal) {
                // Left and right volume 1, priority 0, loop 0 (play once) and rate 1 (normal
                // speed).
                soundPool.play(dut, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.dang_high_ketkidal) {
                soundPool.play(dut4_ketipung, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.dang_low_ket_kidal) {
                soundPool.play(dut2_ketipung, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.dang_med_ket_kidal) {
                soundPool.play(dut3_ketipung, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.tabla_1_ket_kidal) {
                soundPool.play(tabla1, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.tabla_2_ket_kidal) {
                soundPool.play(tabla2, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.pek_1_ket_kidal) {
                soundPool.play(pek, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.crash_ket_kidal) {
                soundPool.play(simbal, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.ket_ket_kidal) {
                soundPool.play(kett, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.tak_ket_kidal) {
                soundPool.play(takk, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            } else if (id == R.id.tang_ket_kidal) {
                soundPool.play(tangg, 1, 1, 0, 0, 1);
                if (Preferences.maulanaAnimation()) {
                    animateButton(v);
                }
            }
		}
		// Returning true for every event claims the whole gesture, so later events for this touch
		// are delivered to the same listener.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pool's samples are freed and the field is cleared.
		soundPool.release();
        soundPool = null;
        // Frees the background player if a song was ever picked.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
	}

}
