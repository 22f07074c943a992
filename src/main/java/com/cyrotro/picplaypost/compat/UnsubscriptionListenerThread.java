package com.cyrotro.picplaypost.compat;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Watches a subscriber from its own thread. When the subscriber unsubscribes, every process in the
 * list is destroyed, so the ffmpeg work stops with the subscription. Interrupt this thread once the
 * work has finished to stop watching without destroying anything.
 */
public class UnsubscriptionListenerThread extends Thread {

    private static final long POLL_INTERVAL_MS = 100;

    private final Subscriber<?> subscriber;
    private final List<Process> processes;

    public UnsubscriptionListenerThread(Subscriber<?> subscriber, List<Process> processes) {
        this.subscriber = subscriber;
        this.processes = processes;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!subscriber.isUnsubscribed()) {
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // interrupted by the owner: the work is done.
            return;
        }

        // The list is still being added to by the worker thread, so destroy a copy.
        for (Process process : new ArrayList<>(processes)) {
            process.destroy();
        }
    }
}
