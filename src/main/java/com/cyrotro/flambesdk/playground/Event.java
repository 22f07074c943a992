/*
 * A signal fed to a running upload. Each factory returns a new instance with exactly one of the
 * cancel, resume or pause flags set and the other two false.
 */
package com.cyrotro.flambesdk.playground;

public class Event {

    private boolean cancel;
    private boolean resume;
    private boolean pause;

    /**
     * Private so every instance comes from a factory and carries exactly one set flag; nothing
     * sets the flags afterwards.
     */
    private Event() {
    }

    public static Event cancel() {
        Event event = new Event();
        event.cancel = true;
        return event;
    }

    public static Event resume() {
        Event event = new Event();
        event.resume = true;
        return event;
    }

    public static Event pause() {
        Event event = new Event();
        event.pause = true;
        return event;
    }

    public boolean isResumed() {
        return resume;
    }

    public boolean isPaused() {
        return pause;
    }

    @Override
    public String toString() {
        return "Event{" +
                "cancel=" + cancel +
                ", resume=" + resume +
                ", pause=" + pause +
                '}';
    }
}
