/*
 * Plays the game's short sound effects from one SoundPool that can run at most two streams at
 * once. The constructor queues nine clips for loading. Each play method checks the sound
 * preference at the moment of playing and plays its fixed clip once at full volume. Only the clock
 * sound keeps its stream id, so it is the only one stopStream can stop. The preference check reads
 * PreferenceManager's store, so playing needs that Application to have started.
 */
package com.velveza.callbreakmultiplayer.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.velveza.callbreakmultiplayer.R;

/**
 * Process-wide singleton until release(); the first caller's context loads the sounds and later contexts are
 * ignored.
 */
public class SoundPlayer {

    private static SoundPlayer instance;
    private SoundPool soundPool;
    private int[] soundIds;
    private int currentStreamId = 0;

    private SoundPlayer(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With all clips at priority 1, a third simultaneous play makes SoundPool stop the
            // oldest running stream.
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        // The play methods refer to clips by these indexes, so the order here fixes which method
        // plays which clip. load is asynchronous, and a play issued before a clip has loaded plays
        // nothing.
        soundIds = new int[9];
        soundIds[0] = soundPool.load(ctx, R.raw.button_click1, 1);
        soundIds[1] = soundPool.load(ctx, R.raw.card_dis, 1);
        soundIds[2] = soundPool.load(ctx, R.raw.cardsound, 1);
        soundIds[3] = soundPool.load(ctx, R.raw.clock, 1);
        soundIds[4] = soundPool.load(ctx, R.raw.win_sound, 1);
        soundIds[5] = soundPool.load(ctx, R.raw.magic_collect, 1);
        soundIds[6] = soundPool.load(ctx, R.raw.magic_full, 1);
        soundIds[7] = soundPool.load(ctx, R.raw.hath_coming, 1);
        soundIds[8] = soundPool.load(ctx, R.raw.user_turns_come, 1);
    }

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void playHathComing() {
        if (PreferenceManager.isSoundEnabled()) {
            // Left and right volume 1, priority 1, loop 0 (play once), rate 1. The stream id is
            // dropped, so this sound cannot be stopped early.
            soundPool.play(soundIds[7], 1, 1, 1, 0, 1);
        }
    }

    public void playMagicCollect() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[5], 1, 1, 1, 0, 1);
        }
    }

    public void playMagicFull() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[6], 1, 1, 1, 0, 1);
        }
    }

    public void playButtonClick() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[0], 1, 1, 1, 0, 1);
        }
    }

    public void playCardDiscard() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[1], 1, 1, 1, 0, 1);
        }
    }

    /**
     * Plays the win_sound clip at index 4.
     */
    public void playChipsSound() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[4], 1, 1, 1, 0, 1);
        }
    }

    public void playCardSound(){
        if(PreferenceManager.isSoundEnabled()){
            soundPool.play(soundIds[2], 1, 1, 1, 0, 1);
        }
    }

    public void stopStream() {
        try {
            // 0 means no clock stream is tracked. A clock play skipped while sound is off leaves
            // any earlier id in place.
            if (currentStreamId != 0) {
                soundPool.stop(currentStreamId);
                currentStreamId = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void playUserTurn() {
        if (PreferenceManager.isSoundEnabled()) {
            soundPool.play(soundIds[8], 1, 1, 1, 0, 1);
        }
    }

    /**
     * loop is SoundPool's loop count: 0 plays once, n plays n+1 times, -1 repeats until
     * stopStream.
     */
    public void playClock(int loop) {
        if (PreferenceManager.isSoundEnabled()) {
            // Each call replaces the tracked id, so a clock still looping from an earlier call can
            // no longer be stopped. A failed play stores 0.
            currentStreamId = soundPool.play(soundIds[3], 1, 1, 1, loop, 1f);
        }
    }

    /**
     * After this call the object cannot play, because its pool is null. The next getInstance
     * builds and loads a new player.
     */
    public final void release() {
        soundIds = null;
        soundPool.release();
        soundPool = null;
        instance = null;
    }
}
