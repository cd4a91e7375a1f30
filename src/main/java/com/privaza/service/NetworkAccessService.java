/*
 * Runs command objects carried by start intents on a cached thread pool, so several commands can
 * execute at once, and reports each command's failures back through that command. onStartCommand
 * counts a command in and submits it. The worker runs it, counts it out and, when the count
 * reaches zero, posts a message that stops the service on the main thread. Each new start removes
 * that message first, so the service stops only when nothing is running and no start has arrived
 * since.
 */
package com.privaza.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.privaza.PrivaZaApplication;
import com.privaza.service.commands.BaseCommand;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkAccessService extends Service {
  private static final String TAG = "NetworkAccessService";
  public static final String ACTION_EXECUTE_COMMAND = PrivaZaApplication.PACKAGE + ".ACTION_EXECUTE_COMMAND";
  public static final String EXTRA_COMMAND = PrivaZaApplication.PACKAGE + ".EXTRA_COMMAND";
  public static final String EXTRA_RESULT_RECEIVER = PrivaZaApplication.PACKAGE + ".EXTRA_RESULT_RECEIVER";

  /**
   * Commands submitted but not yet finished; incremented before submit, so it is never zero while
   * a task is queued.
   */
  private AtomicInteger commandsRunning = new AtomicInteger(0);
  private ShutdownHandler shutdownHandler;
  private ExecutorService executorService;

  @Override
  public void onCreate() {
    super.onCreate();
    shutdownHandler = new ShutdownHandler(this);
    // A cached pool creates threads as needed with no fixed upper bound and reuses idle ones.
    executorService = Executors.newCachedThreadPool();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Started only; binding returns no binder.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Removing message 0 cancels a shutdown posted by a command that just finished; this method
    // and the handler both run on the main thread, so the removal always happens before that
    // message is handled.
    shutdownHandler.removeMessages(0);
    commandsRunning.incrementAndGet();
    executorService.submit(new ServiceRunnable(intent));
    return Service.START_NOT_STICKY;
  }

  protected void onHandleIntent(Intent intent) {
    if (ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
      // An intent without a command is dropped silently; the receiver may be null and is handed to
      // the command as it is.
      BaseCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
      if (command != null) {
        ResultReceiver callback = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        command.setResultReceiver(callback);
        // Every Exception from execute ends in notifyFailure, so the sender's receiver hears back
        // on failure as well as on success.
        try {
          command.execute(getApplicationContext());
        } catch (MalformedURLException e) {
          command.notifyFailure();
          Log.e(TAG, "Failed executing command. Malformed URL", e);
        } catch (IOException e) {
          command.notifyFailure();
          Log.e(TAG, "Failed executing command. Failed loading data from url", e);
        } catch (Exception e) {
          command.notifyFailure();
          Log.e(TAG, "Failed executing command. Failed loading data from url", e);
        }
      }
    }
  }

  private static class ShutdownHandler extends Handler {
    private WeakReference<NetworkAccessService> serviceRef;

    public ShutdownHandler(NetworkAccessService serviceRef) {
      this.serviceRef = new WeakReference<>(serviceRef);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      NetworkAccessService service = serviceRef.get();
      if (service != null) {
        service.stopSelf();
      }
    }
  }

  private class ServiceRunnable implements Runnable {
    private Intent intent;

    public ServiceRunnable(Intent intent) {
      this.intent = intent;
    }

    @Override
    public void run() {
      // Raises this pool thread's priority while the command runs.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
      onHandleIntent(intent);
      // Counted out after every command, failed or not, since onHandleIntent catches every
      // Exception.
      if (commandsRunning.decrementAndGet() == 0) {
        shutdownHandler.sendEmptyMessage(0);
      }
    }

  }

}
