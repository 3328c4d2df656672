package unnamed;

import android.media.projection.MediaProjection;
import android.util.Log;

import com.agrohi.nomus.FilterService;

public final class ProjectionCallback extends MediaProjection.Callback {
    public final FilterService service;

    public ProjectionCallback(final FilterService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        // Once the system ends the projection, capture cannot continue, so the service stops
        // itself.
        Log.i("nomus", "projection stopped by system");
        service.stopSelf();
    }
}
