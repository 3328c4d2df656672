package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.agrohi.nomus.FilterService;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the media.audio_policy dump and mutes other apps' media, game and unknown-usage sessions
 * with a DynamicsProcessing effect. Uids whose flags, capture policy or manifest rule out capture
 * are listed as blocked instead.
 */
public final class MediaMuter {
    public static volatile MediaMuter instance;
    /**
     * Groups: session id, uid, usage name, hex flags.
     */
    public static final PatternSpec sessionPattern = new PatternSpec("Session I[Dd]:\\s*(\\d+);?\\s*[Uu][Ii][Dd]:?\\s*(\\d+);[\\s\\S]*?Attributes:[\\s\\S]*?Usage:\\s*(\\w+)[\\s\\S]*?Flags:\\s*0x([0-9a-fA-F]+)");
    public static final Set allowedUsages = CommonUtils.setOf(new String[]{"AUDIO_USAGE_MEDIA", "AUDIO_USAGE_GAME", "AUDIO_USAGE_UNKNOWN"});
    public static final PatternSpec flagsPattern = new PatternSpec("(\\d{4,})\\D{1,20}?0x([0-9a-fA-F]+)");
    public final AudioManager audioManager;
    public boolean ownTrackSeen;

    /**
     * Keyed by uid and filled once per uid for the life of this object; entries are never removed.
     */
    public final HashMap captureAllowedCache;
    public final ConcurrentHashMap effectsBySession;
    public final HandlerThread thread;
    public final Handler handler;
    public final HashMap labelsByUid;

    /**
     * Always replaced with a new set and never changed in place. Each change is written to the
     * "muted_sessions" file.
     */
    public Set mutedSessions;
    public final int ownUid;
    public int scansWithoutOwnTrack;
    public final FilterService service;
    public volatile boolean started;

    public final PlaybackConfigListener callbacks;
    public final PollTask scanTask;

    public MediaMuter(FilterService service) {
        this.service = service;
        HandlerThread t = new HandlerThread("nomus-muter");
        t.start();
        this.thread = t;
        this.handler = new Handler(t.getLooper());
        this.audioManager = service.getSystemService(AudioManager.class);
        this.effectsBySession = new ConcurrentHashMap();
        this.mutedSessions = EmptySetHolder.INSTANCE;
        this.ownUid = android.os.Process.myUid();
        this.callbacks = new PlaybackConfigListener(this);
        this.scanTask = new PollTask(2, this);
        this.captureAllowedCache = new HashMap();
        this.labelsByUid = new HashMap();
    }

    public final void releaseAll() {
        ConcurrentHashMap sessionEffects = this.effectsBySession;
        Set keySet = sessionEffects.keySet();
        // Iterates over a copy of the keys, so removals do not change what is being iterated.
        for (Number sessionId : (List<Number>) CollectionsKt.toList(keySet)) {
            AudioEffect audioEffect = (AudioEffect) sessionEffects.remove(Integer.valueOf(sessionId.intValue()));
            if (audioEffect != null) {
                try {
                    audioEffect.release();
                } catch (Throwable th) {
                }
            }
        }
        // The file and the in-memory set are cleared together so they stay in step.
        File file = new File(this.service.getFilesDir(), "muted_sessions");
        file.delete();
        mutedSessions = EmptySetHolder.INSTANCE;
    }

    /**
     * If the dump cannot be obtained, this returns early and every effect, set and status list
     * keeps its previous value.
     */
    public final void refresh() throws IOException {
        Map capturePolicies = EmptyMapHolder.INSTANCE;
        Object result;
        try {
            // ServiceManager is hidden, so it is reached by reflection. Any failure is only logged
            // and ends the refresh.
            result = Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "media.audio_policy");
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable exceptionOrNull = FailureUtils.exceptionOf(result);
        if (exceptionOrNull != null) {
            Log.w("nomus", "ServiceManager unavailable: " + exceptionOrNull.getMessage());
        }
        IBinder binder = (IBinder) (result instanceof Failure ? null : result);
        String dumpText = null;
        if (binder != null) {
            ParcelFileDescriptor[] createPipe = ParcelFileDescriptor.createPipe();
            try {
                binder.dumpAsync(createPipe[1].getFileDescriptor(), new String[0]);
                // Our copy of the write end must be closed, or the read loop would never see end
                // of stream.
                createPipe[1].close();
                FileInputStream fileInputStream = new FileInputStream(createPipe[0].getFileDescriptor());
                Charset charset = Charsets.DEFAULT;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, charset), 8192);
                try {
                    StringWriter stringWriter = new StringWriter();
                    char[] buffer = new char[8192];
                    int read = bufferedReader.read(buffer);
                    while (read >= 0) {
                        stringWriter.write(buffer, 0, read);
                        read = bufferedReader.read(buffer);
                    }
                    dumpText = stringWriter.toString();
                } catch (Throwable th) {
                    CommonUtils.closeFinally(bufferedReader, th);
                    throw th;
                }
                bufferedReader.close();
            } catch (Throwable throwable) {
                dumpText = null;
                Log.w("nomus", "dump media.audio_policy failed: " + throwable.getMessage());
            } finally {
                try {
                    createPipe[0].close();
                } catch (Throwable th) {
                }
                try {
                    createPipe[1].close();
                } catch (Throwable th) {
                }
            }
        }
        if (dumpText == null) {
            return;
        }
        List tracks = ListUtils.toList(new KindIterable(new KindIterable(PatternSpec.findAll(sessionPattern, dumpText), new TrackParser(5), 2), new TrackParser(2), 0));
        boolean anyMatch = false;
        if (!tracks.isEmpty()) {
            for (TrackInfo trackInfo : (List<TrackInfo>) tracks) {
                if (trackInfo.uid == this.ownUid) {
                    anyMatch = true;
                    break;
                }
            }
        }
        // True whenever the own uid owns at least one parsed track.
        ownTrackSeen = anyMatch;

        // Per-uid capture policy flags listed after the "AllowedCapturePolicies:" header
        int policiesStart = StringUtilsKt.indexOf(dumpText, "AllowedCapturePolicies:", 0);
        if (policiesStart >= 0) {
            // If a uid is listed twice, the later entry wins because put overwrites. With no
            // entries, capturePolicies stays the empty map.
            FilterIterator entries = new FilterIterator(new KindIterable(new KindIterable(new KindIterable(new DropIterable(new RegexSequence(2, dumpText.substring(policiesStart)), 1), new TrackParser(3), 1), new TrackParser(4), 2), new TrackParser(2), 0));
            LinkedHashMap collected = new LinkedHashMap();
            Map map = collected;
            while (entries.hasNext()) {
                Pair pair = (Pair) entries.next();
                map.put(pair.first, pair.second);
            }
            int size = map.size();
            if (size != 0) {
                if (size == 1) {
                    Map.Entry entry = (Map.Entry) collected.entrySet().iterator().next();
                    map = Collections.singletonMap(entry.getKey(), entry.getValue());
                }
                capturePolicies = map;
            }
        }
        HashSet activeSessionIds = new HashSet();
        TreeSet mutedLabels = new TreeSet();
        TreeSet blockedLabels = new TreeSet();
        for (TrackInfo trackInfo : (List<TrackInfo>) tracks) {
            // Only other apps' tracks with a positive session id and an allowed usage are
            // considered.
            if (trackInfo.uid != this.ownUid && trackInfo.session > 0 && allowedUsages.contains(trackInfo.usage)) {
                int uid = trackInfo.uid;
                HashMap labels = this.labelsByUid;
                Integer uidKey = uid;
                Object label = labels.get(uidKey);
                // The label is the first package's application label, or that package name if the
                // label lookup fails, or "uid N" when the uid has no packages. It is cached per
                // uid.
                if (label == null) {
                    PackageManager packageManager = this.service.getPackageManager();
                    String[] packagesForUid = packageManager.getPackagesForUid(uid);
                    String packageName = packagesForUid != null && packagesForUid.length != 0 ? packagesForUid[0] : null;
                    if (packageName != null) {
                        Object appLabel;
                        try {
                            appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
                        } catch (Throwable th) {
                            appLabel = new Failure(th);
                        }
                        label = appLabel instanceof Failure ? packageName : appLabel;
                    } else {
                        label = "uid " + uid;
                    }
                    labels.put(uidKey, label);
                }
                String labelText = (String) label;
                // 0x400 in the track flags or the uid's capture policy rules out muting
                boolean capturable = false;
                if ((trackInfo.flags & 0x400) == 0) {
                    Integer policy = (Integer) capturePolicies.get(uidKey);
                    if (((policy != null ? policy.intValue() : 0) & 0x400) == 0) {
                        HashMap cache = this.captureAllowedCache;
                        Object cached = cache.get(uidKey);
                        // A uid counts as capturable only if every one of its packages allows
                        // capture. A null package list, or a package whose info cannot be read,
                        // counts as allowed.
                        if (cached == null) {
                            String[] uidPackages = this.service.getPackageManager().getPackagesForUid(uid);
                            boolean allAllowed = true;
                            if (uidPackages != null) {
                                for (String uidPackage : uidPackages) {
                                    Object info;
                                    try {
                                        info = this.service.getPackageManager().getApplicationInfo(uidPackage, 0);
                                    } catch (Throwable th) {
                                        info = new Failure(th);
                                    }
                                    if (info instanceof Failure) {
                                        info = null;
                                    }
                                    ApplicationInfo applicationInfo = (ApplicationInfo) info;
                                    boolean allowed;
                                    if (applicationInfo == null) {
                                        allowed = true;
                                    } else {
                                        // This is the value used when the manifest does not set
                                        // the attribute: allowed only for targetSdkVersion 29 and
                                        // above.
                                        boolean defaultAllowed = applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q;
                                        Object parsed;
                                        try {
                                            Resources resourcesForApplication = this.service.getPackageManager().getResourcesForApplication(applicationInfo);
                                            XmlResourceParser xmlResourceParser = resourcesForApplication.getAssets().openXmlResourceParser("AndroidManifest.xml");
                                            boolean value = defaultAllowed;
                                            try {
                                                // The scan stops at the first application tag,
                                                // whether or not the attribute is found.
                                                while (xmlResourceParser.next() != XmlPullParser.END_DOCUMENT) {
                                                    if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG && CommonUtils.safeEquals(xmlResourceParser.getName(), "application")) {
                                                        int attributeCount = xmlResourceParser.getAttributeCount();
                                                        for (int index = 0; index < attributeCount; index++) {
                                                            if (xmlResourceParser.getAttributeNameResource(index) == android.R.attr.allowAudioPlaybackCapture) {
                                                                value = xmlResourceParser.getAttributeBooleanValue(index, defaultAllowed);
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            } catch (Throwable th) {
                                                CommonUtils.closeFinallyParser(xmlResourceParser, th);
                                                throw th;
                                            }
                                            CommonUtils.closeFinallyParser(xmlResourceParser, null);
                                            parsed = value;
                                        } catch (Throwable th) {
                                            parsed = new Failure(th);
                                        }
                                        if (parsed instanceof Failure) {
                                            // Any failure to read the manifest falls back to the
                                            // default.
                                            parsed = defaultAllowed;
                                        }
                                        allowed = (Boolean) parsed;
                                    }
                                    if (!allowed) {
                                        allAllowed = false;
                                        break;
                                    }
                                }
                            }
                            cached = allAllowed;
                            cache.put(uidKey, cached);
                        }
                        capturable = ((Boolean) cached).booleanValue();
                    }
                }
                if (!capturable) {
                    blockedLabels.add(labelText);
                } else {
                    activeSessionIds.add(Integer.valueOf(trackInfo.session));
                    AudioEffect effect = (AudioEffect) this.effectsBySession.get(Integer.valueOf(trackInfo.session));
                    // An effect that has lost control is treated as absent and gets replaced
                    // below.
                    if (effect != null && !effect.hasControl()) {
                        effect = null;
                    }
                    if (effect == null) {
                        // The session is recorded and persisted before the effect is created, so
                        // the file already lists it if creation fails.
                        if (!this.mutedSessions.contains(Integer.valueOf(trackInfo.session))) {
                            Set current = this.mutedSessions;
                            LinkedHashSet updated = new LinkedHashSet(CommonUtils.initialCapacity(current.size() + 1));
                            updated.addAll(current);
                            updated.add(Integer.valueOf(trackInfo.session));
                            this.mutedSessions = updated;
                            CommonUtils.writeMutedSessions(this.service, updated);
                        }
                        int session = trackInfo.session;
                        try {
                            Object created;
                            try {
                                // Tries the highest priority first so the effect can take control,
                                // then falls back to priority 0.
                                created = new DynamicsProcessing(Integer.MAX_VALUE, session, null);
                            } catch (Throwable th) {
                                created = new Failure(th);
                            }
                            if (FailureUtils.exceptionOf(created) != null) {
                                created = new DynamicsProcessing(0, session, null);
                            }
                            DynamicsProcessing processing = (DynamicsProcessing) created;
                            effect = processing;
                            // -200 dB of input gain silences the session.
                            processing.setInputGainAllChannelsTo(-200.0f);
                            try {
                                effect.setEnabled(true);
                            } catch (Throwable th) {
                            }
                            effect.setControlStatusListener(new DynamicsGainListener(processing));
                        } catch (Throwable th) {
                            // On failure the session stays unmuted for this pass. It drops out of
                            // mutedSessions at the end, because that set is rebuilt from the
                            // effect map.
                            Log.w("nomus", "cannot mute session " + session + ": " + th.getMessage());
                            // an effect made here but refused its gain is freed, not dropped
                            if (effect != null) {
                                effect.release();
                            }
                            effect = null;
                        }
                        if (effect != null) {
                            // Replacing a controlless effect returns it here, and it is released.
                            AudioEffect previous = (AudioEffect) this.effectsBySession.put(Integer.valueOf(trackInfo.session), effect);
                            if (previous != null) {
                                try {
                                    previous.release();
                                } catch (Throwable throwable) {
                                }
                            }
                        }
                    }
                    if (effect != null && !effect.getEnabled()) {
                        try {
                            effect.setEnabled(true);
                        } catch (Throwable th) {
                        }
                    }
                    // A label counts as muted only while its effect is actually enabled.
                    if (effect != null && effect.getEnabled()) {
                        mutedLabels.add(labelText);
                    }
                }
            }
        }
        // Release effects whose sessions are no longer playing
        Set keySet = this.effectsBySession.keySet();
        Set staleSessions;
        if (activeSessionIds.isEmpty()) {
            // With no active sessions, every held effect is stale.
            staleSessions = CollectionsKt.toSet(keySet);
        } else {
            Set collection = new LinkedHashSet();
            for (Object sessionId : keySet) {
                if (!activeSessionIds.contains(sessionId)) {
                    collection.add(sessionId);
                }
            }
            staleSessions = collection;
        }

        for (Number sessionId : (Set<Number>) staleSessions) {
            Object removed = this.effectsBySession.remove(Integer.valueOf(sessionId.intValue()));
            if (removed != null) {
                try {
                    ((AudioEffect) removed).release();
                } catch (Throwable throwable) {
                }
            }
        }
        Set remainingKeys = this.effectsBySession.keySet();
        Set remainingSessions = CollectionsKt.toSet(remainingKeys);
        // mutedSessions always ends up equal to the effect map's keys. The file is rewritten only
        // when they differ.
        if (!remainingSessions.equals(this.mutedSessions)) {
            CommonUtils.writeMutedSessions(this.service, remainingSessions);
            this.mutedSessions = remainingSessions;
        }
        // TreeSets make both lists sorted, with one entry per label.
        AudioState.mutedApps = CollectionsKt.toList(mutedLabels);
        AudioState.blockedApps = CollectionsKt.toList(blockedLabels);
    }
}
