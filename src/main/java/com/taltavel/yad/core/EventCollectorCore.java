/*
 * Queues events from the public methods in memory and posts them from background daemon threads,
 * keeping failed ones in a file. init must run first: it stores the app context, configures
 * EventBuilder and creates the single instance, whose constructor starts every sender, and
 * getInstance is null until then. The request senders share the in-memory queue. The queue file is
 * shared by every thread that fails a send and by the file senders that empty it, and the File
 * object itself serves as its lock. finish only stops the threads, so events still waiting in
 * memory are not sent.
 */
package com.taltavel.yad.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.taltavel.yad.YAD;
import com.taltavel.yad.model.ClickInfo;
import com.taltavel.yad.model.EventData;
import com.taltavel.yad.model.ExitCustom;
import com.taltavel.yad.model.Identity;
import com.taltavel.yad.model.Pay;
import com.taltavel.yad.model.ThirdpartyAd;
import com.taltavel.yad.request.EventFormedRequest;
import com.taltavel.yad.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Builds each event with EventBuilder and sends it. Config.REQUESTSENDER_COUNT sender threads post
 * one request per event; what fails goes to a queue file, which Config.QUEUEFILESENDER_COUNT
 * thread(s) resend in bundles after Config.sleepAfterSendError(). An item that has failed
 * Config.DROPREQUEST_ERRORSENTCOUNT sends is dropped.
 */
public class EventCollectorCore {
    private static final String TAG = "EventCollectorCore";

    /**
     * Failed events, one JSON line each, in the app's files folder.
     */
    static final String QUEUE_FILE_NAME = "yad_event_queue";

    /**
     * Only init sets it, and it is null before init.
     */
    private static EventCollectorCore instance;

    private final Gson gson = new Gson();
    private final File queueFile;
    /**
     * The queue is unbounded, so send never blocks its caller. Items wait here until a request
     * sender takes them.
     */
    private final BlockingQueue<EventData> pending = new LinkedBlockingQueue<>();
    private final List<Thread> senders = new ArrayList<>();
    /**
     * It is volatile so that event calls on any thread see finish at once.
     */
    private volatile boolean finished = false;

    /**
     * A queued EventData with the number of its failed sends.
     */
    private static class QueuedData {
        /**
         * Gson writes these field names into each queue-file line and reads them back by name, so
         * renaming them breaks lines already on disk.
         */
        int error_count;
        EventData data;

        /**
         * error_count starts at 0 for a fresh item.
         */
        QueuedData(EventData data) {
            this.data = data;
        }
    }

    public static synchronized void init(Context context, Integer gameId, Integer channelId, String appKey,
                                         String appSecret, YAD.PlatformID platformId, YAD.Debug isDebug,
                                         String userId, String userName) {
        // The context is read back from AppUtils so that everything below uses the one AppUtils
        // stored, not the argument.
        AppUtils.setAppContext(context);
        Context appContext = AppUtils.getAppContext();
        EventBuilder.init(context, gameId, channelId, AppUtils.getVersionName(appContext), appKey,
                platformId, isDebug, readExtraType(appContext));
        // The constructor starts the sender threads at once, which is why EventBuilder has to be
        // configured first.
        instance = new EventCollectorCore(appContext);
    }

    public static EventCollectorCore getInstance() {
        return instance;
    }

    /**
     * The app-store type in the application's YAD_EXTRA_TYPE meta-data, "" when absent.
     */
    private static String readExtraType(Context appContext) {
        try {
            // Without GET_META_DATA, metaData is not filled in and the extra type would always
            // come back "".
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString("YAD_EXTRA_TYPE", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private EventCollectorCore(Context appContext) {
        // The file lives in the files folder, so failed events survive a process restart and are
        // picked up after the first pause of a file sender.
        queueFile = new File(appContext.getFilesDir(), QUEUE_FILE_NAME);
        for (int i = 0; i < Config.REQUESTSENDER_COUNT; ++i) {
            startSender("YAD-RequestSender-" + i, this::sendRequests);
        }
        for (int i = 0; i < Config.QUEUEFILESENDER_COUNT; ++i) {
            startSender("YAD-QueueFileSender-" + i, this::sendQueueFile);
        }
    }

    private void startSender(String name, Runnable loop) {
        Thread sender = new Thread(loop, name);
        // The threads are daemons, so they never keep the process from ending.
        sender.setDaemon(true);
        senders.add(sender);
        sender.start();
    }

    /**
     * Stops the sender threads. Events sent after it are dropped.
     */
    public void finish() {
        // finished is set first, so send starts refusing events before the threads are told to
        // stop.
        finished = true;
        for (Thread sender : senders) {
            // The interrupt ends a sender's loop through InterruptedException the next time it
            // waits in take or in the pause.
            sender.interrupt();
        }
    }

    /**
     * Every event method follows the same path. EventBuilder builds the item on the caller's
     * thread and send queues it, so the method returns before anything is posted.
     */
    public void openEvent(Object pr) {
        send(EventBuilder.getInstance().buildOpen(pr));
    }

    public void registerEvent(Identity identity, Object pr) {
        send(EventBuilder.getInstance().buildRegister(identity, pr));
    }

    public void activeEvent(Identity identity, Object pr) {
        send(EventBuilder.getInstance().buildActive(identity, pr));
    }

    public void loginEvent(Identity identity, Object pr) {
        send(EventBuilder.getInstance().buildLogin(identity, pr));
    }

    public void levelEvent(Identity identity, Object pr) {
        send(EventBuilder.getInstance().buildLevel(identity, pr));
    }

    public void payEvent(Identity identity, Pay pay, Object pr) {
        send(EventBuilder.getInstance().buildRecharge(identity, pay, pr));
    }

    public void sendCustom(String event, Identity identity, Object pr) {
        send(EventBuilder.getInstance().buildCustom(event, identity, pr));
    }

    public void exitEvent(Identity identity, ExitCustom custom) {
        send(EventBuilder.getInstance().buildExit(identity, custom));
    }

    public void adclickEvent(Identity identity, ThirdpartyAd adinfo, Object pr) {
        send(EventBuilder.getInstance().buildAdClick(identity, adinfo, pr));
    }

    public void adviewEvent(Identity identity, ThirdpartyAd adinfo, Object pr) {
        send(EventBuilder.getInstance().buildAdView(identity, adinfo, pr));
    }

    public void appclickEvent(Identity identity, ClickInfo clickInfo, Object pr) {
        send(EventBuilder.getInstance().buildAppClick(identity, clickInfo, pr));
    }

    public void ulinkclickEvent(Object ulinkInfo, Object pr) {
        send(EventBuilder.getInstance().buildUlinkClick(ulinkInfo, pr));
    }

    private void send(EventData data) {
        // After finish no thread would take the item, so it is logged and discarded instead of
        // queued.
        if (finished) {
            Log.w(TAG, "finished, event dropped: " + data.event_id);
            return;
        }
        pending.add(data);
    }

    /**
     * Each item goes in its own request, and a failure records it with a count of 1. With
     * DROPREQUEST_ERRORSENTCOUNT at 3, for example, the item is written with count 1, resent and
     * written with count 2, then resent and dropped when it reaches 3: three sends in all.
     */
    private void sendRequests() {
        try {
            while (true) {
                EventData data = pending.take();
                // A non-200 reply and an IO error both return false, and both count as a failed
                // send.
                if (!HttpHelper.send(RequestBuilder.buildEventCollect(data))) {
                    failed(Collections.singletonList(new QueuedData(data)));
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, Thread.currentThread().getName() + " stopped");
        }
    }

    private void sendQueueFile() {
        try {
            while (true) {
                // The sleep also comes before the first read, so the file is never read right at
                // start.
                Config.sleepAfterSendError();
                // The file is emptied as it is read. Items that fail again are appended to a new
                // file and wait for the next round, not this one.
                List<QueuedData> queued = takeQueue();
                List<EventData> data = new ArrayList<>();
                for (QueuedData item : queued) {
                    data.add(item.data);
                }
                // Each bundle holds the next items of the queue, in order.
                int from = 0;
                // For example, five queued items bundled as 3 and 2 give the ranges 0–3 and 3–5.
                // If only the second bundle fails, items 3 and 4 are requeued with their counts
                // raised.
                for (EventFormedRequest bundle : RequestBuilder.buildEventCollect(data)) {
                    // The size of the bundle's data is how many queued items it consumed. This
                    // holds because bundles keep the queue's order and skip nothing.
                    int to = from + bundle.getBody().data.size();
                    if (!HttpHelper.send(bundle)) {
                        // subList passes the same QueuedData objects, so each error_count keeps
                        // its earlier failures.
                        failed(queued.subList(from, to));
                    }
                    from = to;
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, Thread.currentThread().getName() + " stopped");
        }
    }

    /**
     * Counts one more failed send for each item: queues it again, or drops it once it has failed
     * Config.DROPREQUEST_ERRORSENTCOUNT sends.
     */
    private void failed(List<QueuedData> items) {
        // The lock is the same one takeQueue uses, so an append never interleaves with a
        // read-and-delete.
        synchronized (queueFile) {
            // The file is opened in append mode and is created when it is missing.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(queueFile, true), StandardCharsets.UTF_8)) {
                for (QueuedData item : items) {
                    item.error_count++;
                    // Because the test is >=, an item is sent at most DROPREQUEST_ERRORSENTCOUNT
                    // times.
                    if (item.error_count >= Config.DROPREQUEST_ERRORSENTCOUNT) {
                        Log.w(TAG, "event dropped after " + item.error_count + " failed sends: " + item.data.event_id);
                    } else {
                        // Each item is one Gson line, and takeQueue splits the file on these
                        // newlines.
                        writer.write(gson.toJson(item) + "\n");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "queue file not written, events lost: " + e);
            }
        }
    }

    /**
     * Reads and empties the queue file.
     */
    private List<QueuedData> takeQueue() {
        List<QueuedData> items = new ArrayList<>();
        synchronized (queueFile) {
            // No file means nothing has failed since the last round, and the round gets an empty
            // list.
            if (!queueFile.exists()) {
                return items;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(queueFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    items.add(gson.fromJson(line, QueuedData.class));
                }
            } catch (IOException e) {
                Log.e(TAG, "queue file not read: " + e);
            }
            // The file is deleted even after a read error, so any lines not read are discarded
            // with the rest.
            queueFile.delete();
        }
        return items;
    }
}
