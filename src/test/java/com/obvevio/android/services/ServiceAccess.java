package com.obvevio.android.services;

import android.content.Intent;

/** Lets the tests run a started RESTAPIService intent, as the platform's worker thread would. */
public final class ServiceAccess {

  private ServiceAccess() {
  }

  /**
   * This class sits in the same package, so tests can reach the protected onHandleIntent.
   */
  public static void handle(RESTAPIService service, Intent intent) {
    service.onHandleIntent(intent);
  }
}
