/*
 * Loads a fixed set of sound effects into one SoundPool and plays them by the SFX_ constants,
 * which index both SFX_RES_IDS and the pool's sample ids. Playback is skipped while the sound
 * effects setting is off.
 */
package com.scoreloop.games.geared;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {

  public static final int SFX_BUTTON = 0;
  public static final int SFX_GEAR_DROP = 1;
  public static final int SFX_GEAR_POP = 2;
  public static final int SFX_LEVEL_COMPLETED = 3;
  public static final int SFX_RESET_BUTTON = 4;

  /**
   * The order must match the SFX_ constants, since the constant is used as the index here.
   */
  private static final int[] SFX_RES_IDS = { R.raw.sfx_button, R.raw.sfx_gear_drop,
      R.raw.sfx_gear_pop, R.raw.sfx_level_completed, R.raw.sfx_reset_button };
  private static final boolean ENABLED = true;

  private int[] poolIds;
  private SoundPool pool;

  public SoundManager(Context context) {
    poolIds = new int[SFX_RES_IDS.length];
    // Up to 5 effects can sound at once on the music stream.
    pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    try {
      for (int i = 0; i < SFX_RES_IDS.length; i++) {
        poolIds[i] = pool.load(context, SFX_RES_IDS[i], 1);
      }
    } catch (Exception e) {
      // loading failures are only logged, sound effects are not critical
      e.printStackTrace();
    }
  }

  public void playEffect(int id) {
    // Reads Settings, so the settings must be loaded before the first call.
    if (ENABLED && Settings.hasSoundEffects()) {
      // Full volume on both channels, lowest priority, no looping, normal speed.
      this.pool.play(this.poolIds[id], 1, 1, 0, 0, 1);
    }
  }
}
