package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.agrohi.nomus.MainActivity;

public final class StrengthSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public StrengthSeekBarListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AudioState.gain = ((float) progress) / 100.0f;
        TextView textView = this.activity.strengthValue;
        if (textView == null) {
            CommonUtils.throwLateinit("strengthValue");
            throw null;
        }
        textView.setText(progress + "%");
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor edit = this.activity.getSharedPreferences("nomus", Context.MODE_PRIVATE).edit();
        edit.putFloat("strength", AudioState.gain);
        edit.apply();
    }
}
