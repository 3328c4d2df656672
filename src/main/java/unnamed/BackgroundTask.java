package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import com.agrohi.nomus.FilterService;
import com.agrohi.nomus.MuteGuardService;
import com.agrohi.nomus.NativeEngine;
import com.agrohi.nomus.R;
import com.agrohi.nomus.SelfGrantService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Background runnable; {@code kind} selects the task: 0 runs the capture/filter/playback
 * pipeline, 1 binds the mute guard, 2 pairs with ADB, anything else resets the muting state.
 */
public final class BackgroundTask implements Runnable {
  public final int kind;
  public final Object target;

  public BackgroundTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        AudioCapture capture = (AudioCapture) target;
        // Audio priority keeps each block's read, process and write inside its time budget.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int rate = NativeEngine.sampleRate();
        long engine = NativeEngine.create(2);
        AudioTrack cable = null;
        try {
          byte[] model;
          // The model is read fully into memory before the engine loads it; a load failure ends
          // the pipeline through the catch below.
          InputStream in = capture.service.getAssets().open("model.nmv");
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, in.available()));
            CommonUtils.copy(in, out);
            model = out.toByteArray();
          } catch (Throwable e) {
            CommonUtils.closeFinally(in, e);
            throw e;
          }
          in.close();
          if (!NativeEngine.loadModel(engine, model)) {
            throw new IllegalStateException("model failed to load");
          }
          // Muted selects engine mode 0, otherwise mode 2. The loop re-applies this only when it
          // changes.
          int mode = AudioState.muted ? 0 : 2;
          NativeEngine.setMode(engine, mode);
          float gain = AudioState.gain;
          NativeEngine.setStrength(engine, gain);
          // 32-bit float PCM in stereo, so one frame is 8 bytes.
          AudioFormat recordFormat = new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
              .setSampleRate(rate)
              .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
              .build();

          // Capture media, game and unknown-usage playback, never our own output.
          AudioPlaybackCaptureConfiguration config =
              new AudioPlaybackCaptureConfiguration.Builder(capture.projection)
                  .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                  .addMatchingUsage(AudioAttributes.USAGE_GAME)
                  .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                  .excludeUid(Process.myUid())
                  .build();

          AudioRecord rec = new AudioRecord.Builder()
              .setAudioFormat(recordFormat)
              .setBufferSizeInBytes(Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_FLOAT), 15360))
              .setAudioPlaybackCaptureConfig(config)
              .build();
          // Stored before the state check so the finally block still releases a recorder that
          // failed to initialise.
          capture.recorder = rec;

          if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("capture failed to initialise");
          }
          AudioFormat playFormat = new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
              .setSampleRate(rate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
              .build();
          // No app may capture this output, so the filtered sound is never fed back into the
          // capture.
          AudioAttributes attrs = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
              .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
              .build();
          // 11520 bytes is 1440 frames. Stream mode with low-latency performance.
          cable = new AudioTrack.Builder()
              .setAudioAttributes(attrs)
              .setAudioFormat(playFormat)
              .setTransferMode(AudioTrack.MODE_STREAM)
              .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
              .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT), 11520))
              .build();

          if (cable.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("playback failed to initialise");
          }
          // The track may grant less than asked; at least one 480-frame block is assumed as the
          // starting size for growth.
          int bufferFrames = cable.setBufferSizeInFrames(1920);
          if (bufferFrames < 480) {
            bufferFrames = 480;
          }
          int underruns = cable.getUnderrunCount();
          // 3840 bytes = 480 frames × 2 channels × 4 bytes, one block. The float views share these
          // bytes.
          ByteBuffer recBytes = ByteBuffer.allocateDirect(3840).order(ByteOrder.nativeOrder());
          ByteBuffer playBytes = ByteBuffer.allocateDirect(3840).order(ByteOrder.nativeOrder());
          FloatBuffer recFloats = recBytes.asFloatBuffer();
          FloatBuffer playFloats = playBytes.asFloatBuffer();
          // Capacity counts interleaved samples: duration × rate × 2 channels.
          WavDump dump = capture.recordingDuration > 0
              ? new WavDump(capture.recordingDuration * rate * 2)
              : null;
          rec.startRecording();
          Log.i("nomus", "running: record buf " + rec.getBufferSizeInFrames() + " fr, track buf " + cable.getBufferSizeInFrames() + " fr, engine latency " + NativeEngine.latencySamples(engine) + " samples");
          AudioTimestamp recTs = new AudioTimestamp();
          AudioTimestamp playTs = new AudioTimestamp();
          long nextLog = 0L;
          float baseMs = Float.MAX_VALUE;
          float avgUs = 0.0f;
          long playFrames = 0L;
          long recFrames = 0L;

          while (capture.running) {
            // Blocking read of up to one block; n is in bytes.
            int n = rec.read(recBytes, 3840, AudioRecord.READ_BLOCKING);
            if (n < 0) {
              // An error after a stop request is expected and not reported.
              if (capture.running) {
                capture.sink.transform("capture ended (error " + n + ")");
              }
              break;
            }
            if (n == 0) {
              continue;
            }
            int frames = n / 8;
            int wanted = AudioState.muted ? 0 : 2;
            if (wanted != mode) {
              NativeEngine.setMode(engine, wanted);
              mode = wanted;
            }
            if (AudioState.gain != gain) {
              gain = AudioState.gain;
              NativeEngine.setStrength(engine, gain);
            }
            long t0 = System.nanoTime();
            // On failure the output block is zeroed: frames × 2 samples.
            if (!NativeEngine.process(engine, recBytes, playBytes, frames)) {
              // Processing failed: output silence for this block.
              int samples = frames * 2;
              for (int i = 0; i < samples; i++) {
                playFloats.put(i, 0.0f);
              }
            }
            long t1 = System.nanoTime();
            float procUs = (t1 - t0) / 1000.0f;
            // Moving average weighting the new block by 0.02; the first block seeds it.
            if (avgUs != 0.0f) {
              procUs = procUs * 0.02f + avgUs * 0.98f;
            }
            avgUs = procUs;
            int samples = frames * 2;
            float peak = AudioCapture.computeRmsDb(recFloats, samples);
            AudioState.peakDb = peak;
            AudioState.rmsDb = AudioCapture.computeRmsDb(playFloats, samples);
            // Below -70 dB input the voice probability is reported as 0.
            AudioState.level = peak < -70.0f ? 0.0f : NativeEngine.voiceProbability(engine);
            AudioState.processUs = avgUs;
            if (dump != null) {
              // Stops filling once full; left gets the input block, right the processed block.
              int toCopy = Math.min(samples, dump.size - dump.frameCount);
              for (int i = 0; i < toCopy; i++) {
                dump.left[dump.frameCount + i] = recFloats.get(i);
                dump.right[dump.frameCount + i] = playFloats.get(i);
              }
              dump.frameCount += toCopy;
            }
            // Frame counters feed the latency estimate and must track exactly what was read and
            // written.
            recFrames += frames;
            ((Buffer) playBytes).position(0);
            cable.write(playBytes, frames * 8, AudioTrack.WRITE_BLOCKING);
            ((Buffer) playBytes).clear();
            playFrames += frames;
            if (cable.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
              cable.play();
            }

            // Grow the track buffer by one block after an underrun, once past the first second.
            int underrunsNow = cable.getUnderrunCount();
            // Playback past rate frames means more than one second has been written, so start-up
            // underruns are ignored. Growth stops at the track's capacity.
            if (underrunsNow > underruns && playFrames > rate) {
              if (bufferFrames < cable.getBufferCapacityInFrames()) {
                bufferFrames = cable.setBufferSizeInFrames(bufferFrames + 480);
                Log.i("nomus", "underrun: track buffer now " + bufferFrames + " frames");
              }
            }
            underruns = underrunsNow;

            long now = System.nanoTime();
            // Latency and backlog checks run at most once per second.
            if (now >= nextLog) {
              nextLog = now + 1000000000L;
              Pair latency = AudioCapture.measureLatency(rec, cable, recTs, playTs, recFrames, playFrames, rate, now);
              float captureMs = ((Number) latency.first).floatValue();
              float playMs = ((Number) latency.second).floatValue();
              // Total latency is engine delay plus capture and playback delay; 0 when no capture
              // measurement is available.
              AudioState.latencyMs = captureMs > 0.0f
                  ? NativeEngine.latencySamples(engine) * 1000.0f / rate + (playMs + captureMs)
                  : 0.0f;
              // The baseline only takes readings made while signal is present.
              if (captureMs > 0.0f && AudioState.peakDb > -70.0f) {
                baseMs = Math.min(baseMs, captureMs);
              }
              // Skip whole capture blocks when the backlog exceeds the best seen latency by 15 ms.
              int drop = (int) ((captureMs - baseMs - 15.0f) / 10.0f);
              if (drop > 0) {
                int k;
                for (k = 0; k < drop; k++) {
                  // Non-blocking reads; stop at the first short read so only full queued blocks
                  // are discarded.
                  if (rec.read(recBytes, 3840, AudioRecord.READ_NON_BLOCKING) != 3840) {
                    break;
                  }
                }
                // Only the k blocks actually skipped are counted, keeping recFrames aligned with
                // the recorder's position.
                recFrames += k * 480L;
                if (k > 0) {
                  Log.i("nomus", "dropped " + k + " blocks of capture backlog");
                }
              }
            }
          }
          if (dump != null) {
            dump.saveDump(new File(capture.service.getExternalFilesDir(null), "dump"), rate);
          }
        }
        catch (Throwable e) {
          Log.e("nomus", "pipeline failed", e);
          // As in the loop, a failure after a stop request is not reported.
          if (capture.running) {
            String message = e.getMessage();
            if (message == null) {
              message = e.getClass().getSimpleName();
            }
            capture.sink.transform(message);
          }
        }
        finally {
          // stop() may throw if recording never started; it is swallowed so release always runs.
          try {
            AudioRecord recorder = capture.recorder;
            if (recorder != null) {
              recorder.stop();
            }
          } catch (Throwable ignored) {}
          AudioRecord recorder = capture.recorder;
          if (recorder != null) {
            recorder.release();
          }
          capture.recorder = null;
          if (cable != null) {
            try {
              cable.stop();
            } catch (Throwable ignored) {}
          }
          if (cable != null) {
            cable.release();
          }
          // The engine is destroyed on every path, including load failures.
          NativeEngine.destroy(engine);
        }
        break;
      }

      case 1: {
        FilterService s = (FilterService) target;
        if (s.audioEngine != null) {
          // Binds only while an audio engine exists, creating the guard service on bind.
          s.bound = s.bindService(((new android.content.Intent()
                  ).setClass(s, MuteGuardService.class)), s.connection, Context.BIND_AUTO_CREATE);
        }
        break;
      }

      case 2: {
        pairAdb();
        break;
      }

      default: {
        MediaMuter m = (MediaMuter) target;
        m.releaseAll();
        // Both app lists are reset to the same empty list.
        AudioState.blockedApps = AudioState.mutedApps = EmptyList.INSTANCE;
        AudioState.silent = false;
        break;
      }
    }
  }

  private void pairAdb() {
    try {
      SelfGrantService s = (SelfGrantService) this.target;

      // Kept in the no-backup directory so the pairing key is excluded from backups.
      File keyFile = new File(s.getNoBackupFilesDir(), "adb/adbkey.pk8");
      RSAPrivateCrtKey privateKey;
      if (keyFile.exists()) {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        FileInputStream in = new FileInputStream(keyFile);
        byte[] bytes;
        try {
          long length = keyFile.length();
          // A byte array cannot hold more than Integer.MAX_VALUE bytes.
          if (length > Integer.MAX_VALUE) {
            throw new OutOfMemoryError("File " + keyFile + " is too big (" + length
                    + " bytes) to fit in memory.");
          }
          int size = (int) length;
          bytes = new byte[size];
          int offset = 0;
          int remaining = size;
          // Loops because a single read may return fewer bytes than requested.
          while (remaining > 0) {
            int read = in.read(bytes, offset, remaining);
            if (read < 0) {
              break;
            }
            remaining -= read;
            offset += read;
          }
          // The file shrank after its length was read; keep only the bytes obtained.
          if (remaining > 0) {
            bytes = Arrays.copyOf(bytes, offset);
          } else {
            // The file grew after its length was read: append whatever is left.
            int extra = in.read();
            if (extra != -1) {
              ExposedByteStream rest = new ExposedByteStream(8193);
              rest.write(extra);
              CommonUtils.copy(in, rest);
              int total = rest.size() + size;
              // A negative sum means the int length overflowed.
              if (total < 0) {
                throw new OutOfMemoryError("File " + keyFile + " is too big to fit in memory.");
              }
              byte[] tail = rest.getBuf();
              bytes = Arrays.copyOf(bytes, total);
              System.arraycopy(tail, 0, bytes, size, rest.size());
            }
          }
        } catch (Throwable e) {
          CommonUtils.closeFinally(in, e);
          throw e;
        }
        in.close();
        privateKey = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
      } else {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // New 2048-bit RSA key; getEncoded gives the PKCS#8 form that the read branch parses.
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        File parent = keyFile.getParentFile();
        if (parent != null) {
          parent.mkdirs();
        }
        byte[] encoded = pair.getPrivate().getEncoded();
        FileOutputStream writer = new FileOutputStream(keyFile);
        try {
          writer.write(encoded);
        } catch (Throwable e) {
          CommonUtils.closeFinally(writer, e);
          throw e;
        }
        writer.close();
        privateKey = (RSAPrivateCrtKey) pair.getPrivate();
      }
      SelfSignedKey key = new SelfSignedKey(keyFile, privateKey);

      ServiceDiscovery mdns = new ServiceDiscovery
            (s, "_adb-tls-pairing._tcp", new ProxyTransformer(2, s));
      try {
        mdns.start();
        long deadlineMs = System.currentTimeMillis() + 25_000;
        // Waits up to 25 s, polling every 300 ms, for discovery to set the endpoint; ends early
        // when CommonUtils.setupStage is 1.
        while (s.pairingEndpoint == null && System.currentTimeMillis() < deadlineMs && CommonUtils.setupStage != 1)
          Thread.sleep(300);

        // Without a discovered endpoint the user has to type the port along with the code.
        boolean manual = s.pairingEndpoint == null;
        while (true) {
          CommonUtils.setupStage = 3;
          s.showStatus(
                  s.getString(manual ? R.string.setup_notif_type_code_port : R.string.setup_notif_type_code)
          );

          Pair typed = null;
          // Waits up to 170 s for a typed code. One-second polls let a late discovery switch the
          // prompt to code-only.
          long waitMs = System.currentTimeMillis() + 170_000;
          while (System.currentTimeMillis() < waitMs) {
            typed = (Pair) s.codeQueue.poll(1, TimeUnit.SECONDS);
            if (typed != null) {
              break;
            }

            if (manual && s.pairingEndpoint != null) {
              s.showStatus(s.getString(R.string.setup_notif_type_code));
              manual = false;
            }
          }
          if (typed == null) {
            s.finish(
                    s.getString(R.string.setup_err_timeout), 7
            );
            return;
          }
          String code = (String) typed.first;
          Integer port = (Integer) typed.second;
          Pair endpoint = (port != null ? new Pair("127.0.0.1", port) : s.pairingEndpoint);
          if (endpoint == null) {
            // No port and no discovered endpoint: ask again, this time for the port too.
            manual = true;
            continue;
          }

          CommonUtils.setupStage = 4;
          Notification pairing = s.notificationBuilder(s.getString(R.string.setup_notif_pairing))
                  .setOngoing(true).build();
          // Notification id 41 is reused, so each stage replaces the previous one.
          s.getSystemService(NotificationManager.class).notify(41, pairing);
          AdbPairClient adb = new AdbPairClient(
                  (String) endpoint.first,
                  ((Number) endpoint.second).intValue(),
                  key
          );
          PairingResult paired = adb.pair(code);
          if (paired.equals(PairingSuccess.INSTANCE)) {
            // Discovery is no longer needed once paired; the finally block's second stop does
            // nothing.
            mdns.stop();
            CommonUtils.setupStage = 5;
            Notification granting = s.notificationBuilder(s.getString(R.string.setup_notif_granting))
                    .setOngoing(true).build();
            s.getSystemService(NotificationManager.class).notify(41, granting);
            String output = s.grant(key);
            if (output == null) {
              s.finish(
                      s.getString(R.string.setup_err_no_connect), 7
              );
              return;
            }

            // The key file is deleted only when DUMP is actually granted; other outcomes keep it.
            if (s.checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED) {
              ((File) key.fileOrX).delete();
              s.finish(
                      s.getString(R.string.setup_done), 6
              );
              return;
            }
            String trimmed = StringUtilsKt.trim(output).toString();
            s.finish(
                    s.getString(R.string.setup_err_grant, trimmed.substring(0, Math.min(160, trimmed.length()))), 7
            );
            return;
          }
          if (paired.equals(PairingRejected.INSTANCE)) {
            s.showStatus(
                    s.getString(R.string.setup_err_wrong_code)
            );
            // Clearing the endpoint lets discovery, still running, supply a fresh one during the
            // 1.5 s pause. If none arrives, the next prompt asks for the port.
            s.pairingEndpoint = null;
            Thread.sleep(1500);
            manual = s.pairingEndpoint == null;
            continue;
          }
          if (!(paired instanceof PairingFailure)) throw new NoMatchingBranchException();
          s.pairingEndpoint = null;
          s.showStatus(s.getString(R.string.setup_err_pairing, ((PairingFailure) paired).message));
          Thread.sleep(1500);
          manual = s.pairingEndpoint == null;
        }
      }
      catch (InterruptedException e) { s.finish("", 1); return; }
      catch (Exception e) {
        String message = e.getMessage();
        s.finish(s.getString(R.string.setup_err_pairing, message == null ? e.getClass().getSimpleName() : message), 7);
        return;
      }
      finally { mdns.stop(); }
    } catch (Throwable t) {
      // Rethrows checked exceptions from run(), which cannot declare them.
      throw sneakyThrow(t);
    }
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
