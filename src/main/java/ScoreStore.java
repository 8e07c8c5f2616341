import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved player and progress, kept in two RMS record stores so that they survive a restart:
 * "player" holds the name (record 1) and the uid (record 2); "progress" holds one record with the
 * unlock flags, stars, scores and best scores of the 30 levels and the shown flags of the 10
 * achievements.
 */
public final class ScoreStore {

    /** The player's store; no records means no name has been saved yet. */
    public static RecordStore records;

    /** The score of each level as last saved. */
    public static int[] levelScores = new int[GameState.levelCount];

    private static RecordStore progress;
    private static boolean[] unlocked = new boolean[GameState.levelCount];
    private static int[] stars = new int[GameState.levelCount];
    private static int[] bestScores = new int[GameState.levelCount];
    private static boolean[] achievements = new boolean[10];

    /**
     * Opens both stores and loads what was saved in them.
     */
    public ScoreStore() {
        // The static fields are filled here; until one ScoreStore is made, records and progress
        // are null.
        try {
            records = RecordStore.openRecordStore("player", true);
            progress = RecordStore.openRecordStore("progress", true);
            // An empty store leaves every level locked, with no stars, scores or shown
            // achievements.
            if (progress.getNumRecords() > 0) {
                // Read in the order and types saveProgress writes: per level one boolean and three
                // ints, then 10 booleans, making 30 * 13 + 10 = 400 bytes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress.getRecord(1)));
                for (int i = 0; i < GameState.levelCount; i++) {
                    unlocked[i] = in.readBoolean();
                    stars[i] = in.readInt();
                    levelScores[i] = in.readInt();
                    bestScores[i] = in.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    achievements[i] = in.readBoolean();
                }
            }
        } catch (RecordStoreException e) {
            // On failure, the fields keep whatever was read up to that point.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the whole progress record again. */
    private static void saveProgress() {
        try {
            // Every setter rewrites the whole record, so each change costs one RMS write.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < GameState.levelCount; i++) {
                out.writeBoolean(unlocked[i]);
                out.writeInt(stars[i]);
                out.writeInt(levelScores[i]);
                out.writeInt(bestScores[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeBoolean(achievements[i]);
            }
            byte[] data = bytes.toByteArray();
            // The first save adds the record, which RMS numbers 1; later saves replace record 1.
            if (progress.getNumRecords() == 0) {
                progress.addRecord(data, 0, data.length);
            } else {
                progress.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Replaces record id of the player's store, adding the records before it as needed. */
    private static void savePlayerRecord(int id, String value) {
        try {
            byte[] data = value.getBytes();
            // Pads with copies of value, so saving the uid (record 2) before any name also writes
            // it as record 1.
            while (records.getNumRecords() < id) {
                records.addRecord(data, 0, data.length);
            }
            // Record id is then set, even when it was just added.
            records.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Returns record id of the player's store as text, or "" when it is not saved. */
    private static String playerRecord(int id) {
        try {
            // A record not yet saved reads as an empty string.
            if (records.getNumRecords() >= id) {
                return new String(records.getRecord(id));
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void savePlayerName(String name) {
        savePlayerRecord(1, name);
    }

    public static void saveUid(long uid) {
        // Stored as decimal text.
        savePlayerRecord(2, String.valueOf(uid));
    }

    /** The saved player name. */
    public static String playerId() {
        return playerRecord(1);
    }

    /** The saved uid, appended to the name to make the player's id on the score server. */
    public static String uidSuffix() {
        return playerRecord(2);
    }

    public static void setUnlocked(int level, boolean value) {
        // level is 0-based, 0 to 29; any other value throws ArrayIndexOutOfBoundsException.
        unlocked[level] = value;
        saveProgress();
    }

    public static boolean isUnlocked(int level) {
        return unlocked[level];
    }

    public static void setStars(int count, int level) {
        stars[level] = count;
        saveProgress();
    }

    public static int starsFor(int level) {
        return stars[level];
    }

    /** Saves the level's score, replacing the last one, and keeps the best ever saved. */
    public static void setScore(int level, int score) {
        levelScores[level] = score;
        // A lower score still replaces levelScores, but never the best score.
        if (score > bestScores[level]) {
            bestScores[level] = score;
        }
        saveProgress();
    }

    public static int bestScore(int level) {
        return bestScores[level];
    }

    public static boolean achievementShown(int index) {
        return achievements[index];
    }

    public static void setAchievementShown(int index, boolean shown) {
        achievements[index] = shown;
        saveProgress();
    }
}
