package com.agrohi.nomus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts filtering as the user does: MainActivity's button, the capture consent, then the started service. */
final class Filtering {
    static ServiceController<FilterService> start(MainActivity activity) {
        activity.findViewById(R.id.filter_button).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, CaptureHost.consent());
        ServiceController<FilterService> controller = Robolectric.buildService(FilterService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        controller.create().startCommand(0, 1);
        return controller;
    }
}
