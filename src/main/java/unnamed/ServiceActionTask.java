package unnamed;

import com.agrohi.nomus.FilterService;

public final class ServiceActionTask implements Runnable {
  public final FilterService service;
  public final String action;

  public ServiceActionTask(FilterService service, String action) {
    this.service = service;
    this.action = action;
  }

  @Override
  public final void run() {
    // Stops the service, passing the stored action as the reason.
    service.stopWithReason(action);
  }
}
