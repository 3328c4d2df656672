package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.agrohi.nomus.FilterService;
import com.agrohi.nomus.MainActivity;
import com.agrohi.nomus.R;
import com.agrohi.nomus.SelfGrantService;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                mainActivity.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("adb", mainActivity.getString(R.string.mute_command)));
                Toast.makeText(mainActivity, R.string.copied, Toast.LENGTH_SHORT).show();
                return;
            case 1:
                mainActivity.refreshUi();
                if (mainActivity.checkSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mainActivity, R.string.not_granted_yet, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 2:
                mainActivity.openLink(R.string.url_setup);
                return;
            case 3:
                mainActivity.openLink(R.string.url_coverage);
                return;
            case 4:
                mainActivity.openLink(R.string.url_site);
                return;
            case 5:
                mainActivity.openLink(R.string.url_privacy);
                return;
            case 6:
                if (CommonUtils.setupStage == 1 || CommonUtils.setupStage == 6 || CommonUtils.setupStage == 7) {
                    mainActivity.openSetup();
                    return;
                } else {
                    mainActivity.startService(new Intent(mainActivity, SelfGrantService.class).setAction("com.agrohi.nomus.SETUP_CANCEL"));
                    return;
                }
            case 7:
                mainActivity.setupExpanded = !mainActivity.setupExpanded;
                return;
            default:
                if (AudioState.active) {
                    mainActivity.startService(new Intent(mainActivity, FilterService.class).setAction("com.agrohi.nomus.STOP"));
                    return;
                } else {
                    mainActivity.requestCapture();
                    return;
                }
        }
    }
}
