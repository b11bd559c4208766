/*
 * Test helpers that drive Robolectric's paused loopers and started services by hand, and collect
 * local broadcasts. idle, runStartedServices and await all end by running the main looper, so
 * callbacks posted from workers are delivered before the test asserts.
 */
package com.belbevex.nellakharismaalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app's loopers, threads and started services under Robolectric as Android would. */
final class Android {
  private Android() {
  }

  /** Runs what the loopers hold: the services' worker threads, then the main thread. */
  static void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Worker loopers go first so that results they post to the main looper are run by the final
      // idle.
      if (looper != Looper.getMainLooper()) {
        shadowOf(looper).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the services the app has started until none is left: each start goes to the one
   * instance of its class that is running, as on Android, and the instances stop once idle.
   */
  static void runStartedServices() throws ClassNotFoundException {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    while (app.peekNextStartedService() != null) {
      // A new map each round, so a class started again after the previous round's idle gets a
      // fresh instance.
      Map<String, ServiceController<? extends Service>> running = new HashMap<>();
      int startId = 0;
      for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
          running.put(name, Robolectric.buildService(
              Class.forName(name).asSubclass(Service.class), intent).create());
        }
        // Start ids count up from 1 across all classes within a round.
        running.get(name).withIntent(intent).startCommand(0, ++startId);
      }
      // Idling may start more services, which the outer loop then runs in another round.
      idle();
    }
  }

  /** Idles the main thread until done holds, for work on threads of the app's own. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Gives up after 500 tries of about 10 ms, roughly five seconds, without failing; callers
    // assert afterwards.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /** The actions of the broadcasts heard. */
  static List<String> actions(List<Intent> heard) {
    List<String> actions = new ArrayList<>();
    heard.forEach(intent -> actions.add(intent.getAction()));
    return actions;
  }

  /** Collects the local broadcasts with these actions. */
  static List<Intent> listen(String... actions) {
    List<Intent> heard = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // A broadcast that carries the default category matches only a filter that lists it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered, and the returned list keeps filling as broadcasts
    // arrive.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            heard.add(intent);
          }
        }, filter);
    return heard;
  }
}
