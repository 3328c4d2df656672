package unnamed;

import android.media.AudioPlaybackConfiguration;
import android.os.SystemClock;
import android.util.Log;

import com.agrohi.nomus.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public final class PollTask implements Runnable {
    public final int kind;
    public final Object target;

    public PollTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        boolean other = false;

        // Each kind reposts itself: kind 0 every 1 s, kind 1 every 100 ms, and others every 1.5 s
        // but only while the MediaMuter is started.
        switch (kind) {
            case 0: {
                MuteController c = (MuteController) target;

                final long now = SystemClock.elapsedRealtime();

                // After 4 s of near-silence while active, check whether other players are running.
                if (AudioState.active && AudioState.peakDb < -70.0f) {
                    long since = c.quietSince;
                    // 0 marks no quiet spell in progress; the first quiet tick starts timing it.
                    if (since == 0L) {
                        c.quietSince = now;
                        since = now;
                    }

                    // The spell is not restarted after 4 s, so every later quiet tick queries the
                    // players again.
                    if (now - since >= 4000L) {
                        Object result;
                        try {
                            result = c.audioManager.getActivePlaybackConfigurations();
                        } catch (Throwable e) {
                            // A failed query leaves otherPlaying unchanged for this tick.
                            result = new Failure(e);
                        }

                        final Iterable configs = (List) (result instanceof Failure ? null : result);
                        if (configs != null) {
                            final List mapped = new ArrayList(IterableUtils.size(configs));
                            final Iterator configIterator = configs.iterator();

                            while (configIterator.hasNext()) {
                                final AudioPlaybackConfiguration config = (AudioPlaybackConfiguration) configIterator.next();
                                final int usage = config.getAudioAttributes().getUsage();
                                final String text = config.toString();
                                final Matcher matcher = MuteController.statePattern.pattern.matcher(text);
                                MatchResult m = null;

                                if (matcher.find(0)) {
                                    m = new MatchResult(matcher, text);
                                }

                                String state = null;
                                if (m != null) {
                                    state = (String) m.getGroups().get(1);
                                }

                                Boolean started;
                                if (state == null) {
                                    started = null;
                                } else {
                                    started = state.equalsIgnoreCase("started");
                                }

                                mapped.add(new PlayerState(usage, started));
                            }

                            final List filtered = new ArrayList();
                            final Iterator mappedIterator = mapped.iterator();

                            while (mappedIterator.hasNext()) {
                                final Object element = mappedIterator.next();
                                final PlayerState s = (PlayerState) element;
                                // Only players whose usage is in watchedUsages are considered.
                                if (MuteController.watchedUsages.contains(s.usage)) {
                                    filtered.add(element);
                                }
                            }

                            // Only decide when every watched player's state could be read.
                            boolean anyUnknown = false;
                            for (final Object element : filtered) {
                                if (((PlayerState) element).started == null) {
                                    anyUnknown = true;
                                    break;
                                }
                            }

                            // A player with unreadable state leaves other false, so otherPlaying
                            // is cleared.
                            if (!anyUnknown) {
                                int count = 0;
                                for (final Object element : filtered) {
                                    if (CommonUtils.safeEquals(((PlayerState) element).started, Boolean.TRUE) && ++count < 0) {
                                        throw new ArithmeticException("Count overflow has happened.");
                                    }
                                }

                                // Needs at least two started watched players; a single started one
                                // does not set the flag.
                                if (count > 1) {
                                    other = true;
                                }
                            }

                            AudioState.otherPlaying = other;
                        }
                    }
                } else {
                    // When loud or inactive, the quiet timer resets and the flag clears at once.
                    c.quietSince = 0L;
                    AudioState.otherPlaying = false;
                }

                c.handler.postDelayed(this, 1000L);
                return;
            }
            case 1: {
                final MainActivity host = (MainActivity) this.target;
                host.refreshUi();
                host.mainHandler.postDelayed(this, 100L);
                return;
            }
            default: {
                if (((MediaMuter) target).started) {
                    MediaMuter m = (MediaMuter) target;
                    // Cleared before each scan; a scan that ends with it set resets
                    // scansWithoutOwnTrack to 0.
                    m.ownTrackSeen = false;
                    try {
                        m.refresh();
                    } catch (final Throwable e) {
                        // A failing scan is logged and counts as a scan without the own track, unless
                        // ownTrackSeen was set before the throw.
                        Log.w("nomus", "session scan failed", e);
                    }

                    m.scansWithoutOwnTrack = m.ownTrackSeen ? 0 : m.scansWithoutOwnTrack + 1;

                    // After three consecutive scans without ownTrackSeen, silent becomes true;
                    // otherwise it is false, since other is never set in this branch.
                    AudioState.silent = m.scansWithoutOwnTrack >= 3 ? true : other;
                    m.handler.postDelayed(this, 1500L);
                }
                return;
            }
        }
    }
}
