package unnamed;

import java.util.List;

/**
 * Shared volatile state read and written by the polling tasks.
 */
public abstract class AudioState {
    /**
     * Volatile makes each write visible to other threads, but updates spanning several fields are
     * not atomic together.
     */
    public static volatile List mutedApps = EmptyList.INSTANCE;
    /**
     * -120 matches the floor of computeRmsDb.
     */
    public static volatile float peakDb = -120.0f;
    public static volatile float gain = 1.0f;
    public static volatile boolean muted = false;
    public static volatile boolean otherPlaying = false;
    public static volatile boolean silent = false;
    public static volatile boolean active = false;
    public static volatile String label = null;
    public static volatile boolean enabled = false;
    public static volatile float rmsDb = -120.0f;
    public static volatile float threshold = 0.0f;
    public static volatile float baseline = 0.0f;
    public static volatile float level = 0.0f;
    public static volatile float processUs = 0.0f;
    public static volatile float latencyMs = 0.0f;
    public static volatile List blockedApps = EmptyList.INSTANCE;
}
