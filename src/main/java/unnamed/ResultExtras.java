package unnamed;

import android.content.Intent;

public abstract class ResultExtras {
    public static Object getResultData(Intent intent) {
        // Yields null when the extra is absent or is not an Intent.
        return intent.getParcelableExtra("result_data", Intent.class);
    }
}
