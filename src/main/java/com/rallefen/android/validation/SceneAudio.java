/*
 * Drives a scene's sound from per-frame calls, using MediaPlayer tracks for ambience beds and
 * one-shot effects and a SoundPool that layers up to ten looping copies of one burn sample.
 * Callers arm() once and then call tick() each frame. tick turns chapter, clip, gate, hold and
 * drag inputs into target volumes through envelope() and play(). It then eases every track's level
 * toward its target and pushes it to the player through apply(). Tracks are created lazily by
 * load() and kept by file name, and the paused, enabled and closed flags gate all playback.
 */
package com.rallefen.android.validation;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

final class SceneAudio {
    /**
     * Per-slot windows in units of duration01 from tick: slot i fades in and out as duration01
     * moves from BURN_START[i] toward BURN_END[i].
     */
    static final float[] BURN_START = { .30f, .15f, .25f, .10f, .20f, .20f, .35f, .40f, .45f, .38f };
    static final float[] BURN_END = { 1.50f, .90f, 1.25f, 1.30f, 1.50f, 1.50f, 1.20f, 1.30f, 1.40f, 1.25f };
    public static final class Track {
        /**
         * seek is a fraction of the clip duration, and -1 means no seek is pending. level eases
         * toward target while remaining counts down the fade seconds. appliedRate holds the speed
         * last sent to the player.
         */
        MediaPlayer player; boolean ready, wanted, loop; float target, level, rate = 1, seek = -1, fade = .2f, remaining = .2f, appliedRate = 1;
    }
    final AssetManager assets; final HashMap<String, Track> tracks = new HashMap<>();
    final SoundPool effects = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
    /**
     * A zero entry means that slot has no running stream. burnReady is written from the SoundPool
     * load listener.
     */
    final int[] burnStreams = new int[10]; int burnSample; volatile boolean burnReady;
    boolean enabled = true, paused, armed, closed, wasHolding, handEntryFired; int chapter = -1; String clip = ""; float previousGate;
    public SceneAudio(AssetManager assets) {this.assets = assets;}
    public final void arm() {
        if (armed) return; armed = true; envelope("amb_stage1.mp3", true, .55f, 1.5f, 1f);
        // burnReady becomes true only when the sample loads with status 0; until then tick skips
        // the burn layer.
        try (android.content.res.AssetFileDescriptor fd = assets.openFd("audio/fx_money-burn.mp3")) {effects.setOnLoadCompleteListener((p, sampleId, status) -> burnReady = status == 0); burnSample = effects.load(fd, 1);}
        catch (Exception error) {Log.e("AOE-Audio", "Bill burn decode", error);}
    }
    public final void sync(int newChapter) {chapter = newChapter;}
    public final void tick(int index, String sceneClip, float gate, float progress, float holdProgress, boolean holding, boolean loaderDragging, float loaderDrag, float seconds) {
        if (closed) return;
        // On a chapter change the three ambience beds crossfade. Chapters up to 1 use stage1,
        // chapters 2 and 3 use stage2-3, and chapters 4 and up use stage4-5; every other bed fades
        // to silence.
        if (index != chapter) {
            chapter = index; envelope("amb_stage1.mp3", true, index <= 1 ? .55f : 0f, index <= 1 ? 1.5f : 2.5f, 1f);
            envelope("amb_stage2-3.mp3", true, (index == 2 || index == 3) ? .55f : 0f, (index == 2 || index == 3) ? 2f : 1.5f, 1f);
            envelope("amb_stage4-5.mp3", true, index >= 4 ? 1f : 0f, index >= 4 ? 2f : 1.5f, 1f);
            handEntryFired = false;
        }
        if (index == 1 && !handEntryFired && progress >= .02f) {handEntryFired = true; play("fx_hand-entry.mp3", false, .8f);}
        if (burnReady) {
            // One looping burn stream per slot, audible while the progress is inside that slot's window.
            float duration01 = Math.min(progress / .35f, 1f);
            for (int i = 0; i < 10; i++) {
                float local = ExperienceState.clamp((duration01 - BURN_START[i]) / (BURN_END[i] - BURN_START[i]), 0, 1);
                // The volume is the bump 0.2·local·(1−local), which peaks at 0.05 mid-window, and
                // it applies only in chapter 3. Example: progress .14 gives duration01 .4, so slot
                // 0 has local (.4−.3)/1.2 ≈ .083 and a target of ≈ .015.
                float target = index == 3 && duration01 < 1f && local > .001f && local < .95f ? .2f * local * (1 - local) : 0f;
                if (target > 0 && enabled && !paused) {
                    // Loop -1 repeats the stream until it is stopped; later frames only change its
                    // volume.
                    if (burnStreams[i] == 0) burnStreams[i] = effects.play(burnSample, target, target, 1, -1, 1);
                    else effects.setVolume(burnStreams[i], target, target);
                } else if (burnStreams[i] != 0) {effects.stop(burnStreams[i]); burnStreams[i] = 0;}
            }
        }
        if (!sceneClip.equals(clip)) {
            // previousGate resets so that the gate-crossing checks below start from zero in the
            // new clip.
            clip = sceneClip; previousGate = 0;
            // play() sets the rate to 1, so the one-third speed is set afterward and reaches the
            // player when the fade loop applies the track.
            if (sceneClip.equals("gate3to4")) {play("fx_tunnel.mp3", false, 1); Track tunnel = tracks.get("fx_tunnel.mp3"); if (tunnel != null) tunnel.rate = 1f / 3f;}
            if (sceneClip.equals("stage2")) envelope("fx_tunnel.mp3", false, 0, .2f, 1);
        }
        // Each check compares against last frame's gate, so a sound fires once when the gate
        // crosses its threshold upward.
        if (sceneClip.equals("gate1to2") && this.previousGate <= .15f && gate > .15f) play("fx_glass-shatter.mp3", false, .85f);
        if (sceneClip.equals("gate3to4") && this.previousGate < .5f && gate >= .5f) envelope("amb_stage4-5.mp3", true, 1, 2, 1);
        // On the press edge only, the clip is set to start at the point matching holdProgress.
        if (holding && !wasHolding) {Track button = load("fx_hold-button.mp3"); if (button != null) {button.seek = holdProgress; button.target = button.level = .75f; button.loop = false; button.wanted = true;}}
        // Speed is the clip length divided by the hold time (1.5 s in chapter 3, otherwise 3 s),
        // times .75. A 6 s clip in chapter 3 gives 6/1.5·.75 = 3.0, and the result is floored at
        // 0.1.
        Track button = tracks.get("fx_hold-button.mp3"); if (holding && button != null && button.ready) button.rate = Math.max(.1f, button.player.getDuration() / 1e3f / (index == 3 ? 1.5f : 3f) * .75f);
        if (!holding && wasHolding) envelope("fx_hold-button.mp3", false, 0, .1f, 1);
        // While holding in chapter 1, holdProgress crossfades stage1 into stage2-3 with a very
        // short fade so the mix follows the hold. On release, stage1 is restored.
        if (index == 1 && holding) {envelope("amb_stage1.mp3", true, .55f * (1 - holdProgress), .03f, 1); envelope("amb_stage2-3.mp3", true, .55f * holdProgress, .03f, 1);}
        else if (index == 1 && wasHolding) {envelope("amb_stage1.mp3", true, .55f, .3f, 1); envelope("amb_stage2-3.mp3", true, 0, .3f, 1);}
        // drag saturates at 2000. At loaderDrag 1000, drag is .5, which gives volume .1275 and
        // rate 1.05.
        float drag = Math.min(1f, loaderDrag / 2e3f); envelope("fx_loader-drag.mp3", true, loaderDragging ? .255f * drag : 0, loaderDragging ? .12f : .25f, .7f + .7f * drag);
        // These are updated only after every edge check above has read the previous frame's
        // values.
        wasHolding = holding; this.previousGate = gate;
        // Move each level toward its target over the remaining fade time.
        for (Track track : tracks.values()) {
            // Dividing by the remaining time makes level land exactly on target when remaining
            // reaches zero. Example: level 0 heading to .55 with 1.5 s left and a .5 s frame moves
            // to ≈.183 and leaves 1 s.
            float step = track.remaining > 0 ? Math.min(1, seconds / track.remaining) : 1; track.level = (track.target - track.level) * step + track.level; track.remaining = Math.max(0, track.remaining - seconds);
            if (track.level <= .0001f && track.target == 0) track.wanted = false; apply(track);
        }
    }
    public final void envelope(String clipName, boolean loop, float target, float seconds, float rate) {
        if (!armed) return;
        // A fade to silence on a clip that was never loaded does nothing, so no track is created
        // just to stay silent.
        Track track = tracks.get(clipName); if (track == null && target <= 0) return;
        if (track == null) track = load(clipName); if (track == null) return;
        // The fade restarts only when the target changes, so per-frame calls with the same target
        // do not keep stretching it.
        track.loop = loop; if (Math.abs(track.target - target) > 1e-5f) track.remaining = Math.max(.01f, seconds); track.target = target; track.fade = Math.max(.01f, seconds); track.rate = rate;
        // A zero target leaves wanted set; the fade loop clears it once the level reaches silence.
        if (target > 0) track.wanted = true;
    }
    public final void play(String clipName, boolean loop, float level) {
        if (!armed) return; Track track = load(clipName); if (track == null) return;
        // Starts at full level from the beginning of the clip, with no fade.
        track.loop = loop; track.target = level; track.level = level; track.rate = 1; track.wanted = true; track.seek = 0; apply(track);
    }
    public final Track load(String clipName) {
        if (closed) return null; Track existing = tracks.get(clipName); if (existing != null) return existing;
        try {
            // The track is stored before preparation, so repeat calls share it while prepareAsync
            // runs. It is removed again if setup throws.
            Track track = new Track(); MediaPlayer player = track.player = new MediaPlayer(); tracks.put(clipName, track);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            try (android.content.res.AssetFileDescriptor data = assets.openFd("audio/" + clipName)) {player.setDataSource(data.getFileDescriptor(), data.getStartOffset(), data.getLength());}
            // Once prepared, the track takes on whatever state was set while it loaded. A
            // non-looping clip becomes silent and unwanted when it finishes.
            player.setOnPreparedListener(prepared -> {track.ready = true; apply(track);}); player.setOnCompletionListener(done -> {if (!track.loop) {track.wanted = false; track.target = 0; track.level = 0;}});
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            player.setOnErrorListener((failed, what, extra) -> {Log.e("AOE-Audio", clipName + " decoder error " + what + "/" + extra); track.wanted = false; return true;}); player.prepareAsync(); return track;
        } catch (Exception error) {Log.e("AOE-Audio", "Cannot prepare " + clipName, error); tracks.remove(clipName); return null;}
    }
    public final void apply(Track track) {
        if (!track.ready || closed) return;
        try {
            track.player.setLooping(track.loop); track.player.setVolume(track.level, track.level);
            // The seek fraction becomes milliseconds and is then cleared, so each seek is used
            // once.
            if (track.seek >= 0) {track.player.seekTo(Math.round(track.seek * track.player.getDuration())); track.seek = -1;}
            // A new speed is sent only when it differs from the applied one by more than .01.
            if (track.wanted && armed && enabled && !paused) {if (!track.player.isPlaying()) track.player.start(); if (Math.abs(track.appliedRate - track.rate) > .01f) {track.player.setPlaybackParams(new PlaybackParams().setSpeed(track.rate)); track.appliedRate = track.rate;}}
            else if (track.player.isPlaying()) track.player.pause();
        } catch (Exception error) {Log.w("AOE-Audio", "Playback state", error);}
    }
    public final void pause() {paused = true; effects.autoPause(); for (Track track : tracks.values()) apply(track);}
    /**
     * Effects resume only if enabled, and enabled(true) resumes them only if not paused, so either
     * flag alone keeps effects paused.
     */
    public final void resume() {paused = false; if (enabled) effects.autoResume(); for (Track track : tracks.values()) apply(track);}
    public final void enabled(boolean value) {enabled = value; if (!value) effects.autoPause(); else if (!paused) effects.autoResume(); for (Track track : tracks.values()) apply(track);}
    /**
     * After this, closed makes tick, load and apply return early.
     */
    public final void close() {closed = true; effects.release(); for (Track track : tracks.values()) track.player.release(); tracks.clear();}
}
