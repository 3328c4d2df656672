package com.agrohi.nomus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionClickListener;
import unnamed.AudioState;
import unnamed.CheckedChangeListener;
import unnamed.CollectionsKt;
import unnamed.CommonUtils;
import unnamed.InsetsPaddingListener;
import unnamed.PollTask;
import unnamed.StrengthSeekBarListener;

/** The one screen: filter start and stop, strength, mute, status and the muting setup. */
public final class MainActivity extends Activity {
    /** Request code of the permission request and of the capture consent. */
    public static final int defaultCode = 1;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PollTask refresher = new PollTask(1, this);
    public boolean setupExpanded;
    public TextView strengthValue;
    public Button filterButton;
    public TextView status;
    public TextView mutedApps;
    public TextView blockedApps;
    public TextView dumpStatus;
    public View setupPanel;
    public Button setupButton;
    public TextView setupStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.root).setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        filterButton = findViewById(R.id.filter_button);
        strengthValue = findViewById(R.id.strength_value);
        status = findViewById(R.id.status);
        mutedApps = findViewById(R.id.muted_apps);
        blockedApps = findViewById(R.id.blocked_apps);
        dumpStatus = findViewById(R.id.dump_status);
        setupPanel = findViewById(R.id.setup_panel);
        setupButton = findViewById(R.id.setup_button);
        setupStatus = findViewById(R.id.setup_status);

        SeekBar strength = findViewById(R.id.strength);
        StrengthSeekBarListener strengthListener = new StrengthSeekBarListener(this);
        strength.setProgress(CommonUtils.roundToInt(getSharedPreferences("nomus", MODE_PRIVATE).getFloat("strength", AudioState.gain) * 100.0f));
        strengthListener.onProgressChanged(strength, strength.getProgress(), false);
        strength.setOnSeekBarChangeListener(strengthListener);
        CompoundButton mute = findViewById(R.id.mute);
        mute.setChecked(AudioState.muted);
        mute.setOnCheckedChangeListener(new CheckedChangeListener());

        int[] buttons = {R.id.copy_command, R.id.check_grant, R.id.link_setup, R.id.link_coverage,
                R.id.link_site, R.id.link_privacy, R.id.setup_button, R.id.setup_toggle, R.id.filter_button};
        // A button's position is its ActionClickListener kind.
        for (int kind = 0; kind < buttons.length; kind++) {
            findViewById(buttons[kind]).setOnClickListener(new ActionClickListener(this, kind));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainHandler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(refresher);
    }

    /** Shows the filter's levels, warnings and app lists, and the setup's state. */
    public void refreshUi() {
        filterButton.setText(AudioState.active ? R.string.stop : R.string.start);
        String text = AudioState.active
                ? getString(R.string.status_active, AudioState.level * 100.0f, AudioState.peakDb, AudioState.rmsDb, AudioState.latencyMs, AudioState.processUs)
                : getString(R.string.status_idle);
        if (AudioState.otherPlaying) {
            text += "\n" + getString(R.string.warn_other_playing);
        }
        if (AudioState.silent) {
            text += "\n" + getString(R.string.warn_silent);
        }
        status.setText(text);
        showApps(mutedApps, R.string.muted_apps, AudioState.mutedApps);
        showApps(blockedApps, R.string.blocked_apps, AudioState.blockedApps);
        dumpStatus.setText(checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED
                ? R.string.dump_granted : R.string.dump_not_granted);
        setupPanel.setVisibility(setupExpanded ? View.VISIBLE : View.GONE);
        int mode = CommonUtils.setupStage;
        setupButton.setText(mode == 1 || mode == 6 || mode == 7 ? R.string.setup_start : R.string.setup_cancel);
        setupStatus.setText(CommonUtils.setupText);
    }

    private void showApps(TextView view, int format, List apps) {
        view.setVisibility(apps.isEmpty() ? View.GONE : View.VISIBLE);
        view.setText(getString(format, CollectionsKt.joinToString(apps, ", ", null, 6)));
    }

    public void openLink(int address) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(address))));
    }

    /** Starts the pairing loop and opens developer settings, where wireless debugging shows the code. */
    public void openSetup() {
        startService(new Intent(this, SelfGrantService.class));
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    /** Asks for the permissions that capture and the setup prompt need, then for capture consent. */
    public void requestCapture() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            askConsent();
        } else {
            requestPermissions(missing.toArray(new String[0]), defaultCode);
        }
    }

    private void askConsent() {
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), defaultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Capture needs RECORD_AUDIO; without notifications only the setup prompt is lost.
        if (requestCode == defaultCode && checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            askConsent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == defaultCode && resultCode == RESULT_OK && data != null) {
            Intent start = new Intent(this, FilterService.class).putExtra("result_data", data);
            if (getIntent().hasExtra("dump")) {
                start.putExtra("dump", getIntent().getIntExtra("dump", 0));
            }
            startForegroundService(start);
        }
    }
}
