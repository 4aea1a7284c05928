/*
 * Keeps the game's progress and options in one lazily created static instance, loaded from and
 * saved to a private SharedPreferences file. loadSettingsIfNotLoaded must run before any other
 * static accessor, since each one reads through instance and instance stays null until then. The
 * per-level completion flags, the completed count and the highest completed index are kept
 * together: setLevelCompleted and the load loop update them in step, and isLevelAccessible and
 * getRank read them. Changes live only in memory until saveSettings writes every field back in one
 * commit.
 */
package com.scoreloop.games.geared;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class Settings {
  /**
   * Persisted by ordinal, so reordering or removing constants changes what the stored values mean.
   */
  public static enum Offset {
    OFF, SMALL, BIG
  };

  /**
   * Sizes levelCompleted and both key loops, and is also the completed count that gives the top
   * rank.
   */
  public final static int NUM_LEVELS = 150;

  /**
   * Upper bound for movesCount; addMove stops counting once it is reached.
   */
  private static final int MAX_MOVES = 999999;
  private static final String PREFERENCES_KEY = "com.scoreloop.games.geared.SETTINGS";
  private static Settings instance = null;

  /**
   * Later calls keep the existing in-memory values and do not read the preferences again.
   */
  public static void loadSettingsIfNotLoaded(Context context) {
    if (instance == null) {
      instance = new Settings();
      instance.loadInstanceSettings(context);
    }
  }

  public static void saveSettings(Context context) {
    instance.saveInstanceSettings(context);
  }

  // this makes some levels inaccessible while others remain accessible as it depends on the last solved
  public static void resetLevels() {
    Arrays.fill(instance.levelCompleted, false);
    instance.completedLevelsNum = 0;
    // -1 means no level is completed, which leaves levels 0 to 4 accessible.
    instance.highestCompletedLevel = -1;
  }

  public static void setLevelCompleted(int level, boolean completed) {
    // Only a real change touches the counter, so repeated calls with the same value never count a
    // level twice.
    if (instance.levelCompleted[level] != completed) {
      instance.levelCompleted[level] = completed;
      if (completed) {
        instance.completedLevelsNum++;
      } else {
        instance.completedLevelsNum--;
      }
      // highestCompletedLevel is raised here but never lowered, and this check runs whether
      // completed is true or false.
      if (level > instance.highestCompletedLevel) {
        instance.highestCompletedLevel = level;
      }
    }
  }

  public static boolean isLevelCompleted(int level) {
    return instance.levelCompleted[level];
  }

  /**
   * For example, with highestCompletedLevel 10 levels up to 15 pass, and with -1 (nothing
   * completed) levels 0 to 4 pass.
   */
  public static boolean isLevelAccessible(int level) {
    // levels up to 5 past the highest completed one are open
    return (level - instance.highestCompletedLevel) <= 5;
  }

  /**
   * Returns the internal array itself, so writes through it bypass completedLevelsNum and
   * highestCompletedLevel.
   */
  public static boolean[] getLevelCompleted() {
    return instance.levelCompleted;
  }

  public static int getCompletedLevelsNum() {
    return instance.completedLevelsNum;
  }

  public static void addMove() {
    if (instance.movesCount < MAX_MOVES) {
      instance.movesCount++;
    }
  }

  public static int getMovesCount() {
    return instance.movesCount;
  }

  /**
   * Sets the reference point for updatePlayingTime; time before this call is not counted.
   */
  public static void startPlayingTimeUpdates() {
    instance.lastTimeUpdate = System.currentTimeMillis();
  }

  // counts whole seconds only; the remainder is carried over to the next update
  public static void updatePlayingTime() {
    long currentTime = System.currentTimeMillis();
    // For example, with lastTimeUpdate 0 and currentTime 2500, 2 seconds are added and
    // lastTimeUpdate becomes 2000, so the 500 ms left over count toward the next call.
    int increaseInSeconds = (int) ((currentTime - instance.lastTimeUpdate) / 1000);
    instance.lastTimeUpdate += increaseInSeconds * 1000;
    instance.playingTime += increaseInSeconds;
  }

  public static int getPlayingTime() {
    return instance.playingTime;
  }

  public static void setSoundEffects(boolean soundEffects) {
    instance.soundEffects = soundEffects;
  }

  public static boolean hasSoundEffects() {
    return instance.soundEffects;
  }

  public static void setDoubleTapToReset(boolean doubleTapToReset) {
    instance.doubleTapToReset = doubleTapToReset;
  }

  public static boolean hasDoubleTapToReset() {
    return instance.doubleTapToReset;
  }

  public static void setOffset(Offset offset) {
    instance.offset = offset;
  }

  public static Offset getOffset() {
    return instance.offset;
  }

  public static int getRank() {
    return getRank(instance.completedLevelsNum, instance.playingTime);
  }

  /**
   * Checked top down: 150 or more completed gives 3, 80 to 149 gives 2, and below that the rank is
   * 0 or 1 depending on the level count and the playing time in seconds.
   */
  public static int getRank(int completedLevels, int playingTime) {
    int rank;

    if (completedLevels >= NUM_LEVELS) {
      rank = 3;
    } else if (completedLevels >= 80) {
      rank = 2;
    } else if (completedLevels < 40 && (playingTime / 3600 < 3)) {
      // lowest rank only while fewer than 40 levels are completed AND less than 3 hours are played
      rank = 0;
    } else {
      // For example, 30 levels with 10800 seconds played end up here, since 10800 / 3600 is 3,
      // which is not below 3.
      rank = 1;
    }

    return rank;
  }

  public static String getRankString(Context context, int completedLevels, int playingTime) {
    int rank = getRank(completedLevels, playingTime);
    // The ranks array resource is indexed by rank, so it needs at least four entries for ranks 0
    // to 3.
    String[] ranks = context.getResources().getStringArray(R.array.ranks);

    return ranks[rank];
  }

  public static void setLastRankSent(int lastRankSent) {
    instance.lastRankSent = lastRankSent;
  }

  public static int getLastRankSent() {
    return instance.lastRankSent;
  }

  public static void setLastScoreSent(int lastScoreSent, int lastTimeSent) {
    instance.lastScoreSent = lastScoreSent;
    instance.lastTimeSent = lastTimeSent;
  }

  public static int getLastScoreSent() {
    return instance.lastScoreSent;
  }

  public static int getLastTimeSent() {
    return instance.lastTimeSent;
  }

  public static void setLastPlayedLevel(int lastPlayedLevel) {
    instance.lastPlayedLevel = lastPlayedLevel;
  }

  public static int getLastPlayedLevel() {
    return instance.lastPlayedLevel;
  }

  // -------------------------------------------------------------------------------------------

  private Offset offset = Offset.OFF;
  private boolean soundEffects;
  private boolean doubleTapToReset;
  private int lastPlayedLevel;
  private boolean[] levelCompleted = new boolean[NUM_LEVELS];
  private int highestCompletedLevel;
  private int completedLevelsNum;
  private int movesCount;
  private int playingTime;
  private long lastTimeUpdate;
  private int lastRankSent;
  private int lastTimeSent;
  private int lastScoreSent;

  private Settings() {
  };

  private void loadInstanceSettings(Context context) {
    Log.d("GEARED", "Loadding settings");
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY,
        Context.MODE_PRIVATE);
    soundEffects = preferences.getBoolean("SOUND_EFFECTS", true);
    doubleTapToReset = preferences.getBoolean("DOUBLE_TAP_TO_RESET", false);
    // The stored ordinal indexes Offset.values() directly; OFF is the default when no value is
    // stored.
    offset = Settings.Offset.values()[preferences.getInt("OFFSET", Settings.Offset.OFF.ordinal())];
    StringBuilder stringBuilder = new StringBuilder();
    // The counters are rebuilt from the flags rather than stored, so they match the flags just
    // loaded.
    completedLevelsNum = 0;
    highestCompletedLevel = -1;
    for (int i = 0; i < NUM_LEVELS; i++) {
      stringBuilder.setLength(0);
      stringBuilder.append("LEVEL_COMPLETED_");
      // Zero-pads the index to three digits: 7 gives LEVEL_COMPLETED_007, 42 gives
      // LEVEL_COMPLETED_042 and 120 gives LEVEL_COMPLETED_120; the save loop builds the same keys.
      if (i < 10) {
        stringBuilder.append("00");
      } else if (i < 100) {
        stringBuilder.append("0");
      }
      stringBuilder.append(i);
      levelCompleted[i] = preferences.getBoolean(stringBuilder.toString(), false);
      if (levelCompleted[i]) {
        completedLevelsNum++;
        // Indices rise through the loop, so the last completed level found is the highest.
        highestCompletedLevel = i;
      }
    }
    movesCount = preferences.getInt("MOVES_COUNT", 0);
    playingTime = preferences.getInt("PLAYING_TIME", 0);
    lastPlayedLevel = preferences.getInt("LAST_PLAYED_LEVEL", 0);

    // rank, score and time sent
    lastRankSent = preferences.getInt("LAST_RANK_SENT", 0);
    lastTimeSent = preferences.getInt("LAST_TIME_SENT", 0);
    lastScoreSent = preferences.getInt("LAST_SCORE_SENT", 0);

    Log.d("GEARED", "lastPlayedLevel = " + lastPlayedLevel);
  }

  private void saveInstanceSettings(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY,
        Context.MODE_PRIVATE);
    // All values go into one editor so they are written together by the single commit at the end.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("SOUND_EFFECTS", soundEffects);
    editor.putBoolean("DOUBLE_TAP_TO_RESET", doubleTapToReset);
    editor.putInt("OFFSET", offset.ordinal());
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < NUM_LEVELS; i++) {
      stringBuilder.setLength(0);
      stringBuilder.append("LEVEL_COMPLETED_");
      if (i < 10) {
        stringBuilder.append("00");
      } else if (i < 100) {
        stringBuilder.append("0");
      }
      stringBuilder.append(i);
      editor.putBoolean(stringBuilder.toString(), levelCompleted[i]);
    }
    editor.putInt("MOVES_COUNT", movesCount);
    editor.putInt("PLAYING_TIME", playingTime);
    editor.putInt("LAST_PLAYED_LEVEL", lastPlayedLevel);

    // rank, time and score sent
    editor.putInt("LAST_RANK_SENT", lastRankSent);
    editor.putInt("LAST_TIME_SENT", lastTimeSent);
    editor.putInt("LAST_SCORE_SENT", lastScoreSent);

    // commit writes synchronously on the calling thread; its boolean result is not checked.
    editor.commit();
  }
}
