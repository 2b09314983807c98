package com.aldaza.tert.components.commons.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of one or more backend calls. It completes when its expected number of fires has
 * come, or at once on forceFire, and then hands its result to every subscriber on the main thread.
 * A false fire keeps the result false, so an event fed by several steps tells whether all of them
 * succeeded. It can also carry data that came with the result, such as a response body.
 *
 * @param <T> the result, a Boolean success flag for every caller
 * @param <D> the data carried beside the result
 */
public class CloudEvent<T, D> {

    private final List<Subscriber<T>> subscribers = new ArrayList<>();
    private final int expectedFires;
    private int fires;
    private boolean completed;
    private T result;
    private D data;

    /**
     * Completes on its first fire.
     */
    public CloudEvent() {
        this(1);
    }

    /**
     * With no fires expected there is nothing to wait for: the event has already completed with
     * true.
     */
    @SuppressWarnings("unchecked")
    public CloudEvent(int expectedFires) {
        this.expectedFires = expectedFires;
        if (expectedFires <= 0) {
            // The cast is unchecked, so this holds only while T is Boolean.
            result = (T) Boolean.TRUE;
            completed = true;
        }
    }

    /**
     * The subscriber gets the result once the event completes, at once if it already has.
     */
    public void subscribe(Subscriber<T> subscriber) {
        T value;
        synchronized (this) {
            // The subscriber is added under the lock. It is then either in the list that count
            // copies on completion, or it sees completed here; it is never missed.
            if (!completed) {
                subscribers.add(subscriber);
                return;
            }
            value = result;
        }
        deliver(subscriber, value);
    }

    /**
     * Counts one fire. Fires after the event has completed are ignored.
     */
    public void fire(T value) {
        deliverAll(count(value, null, false));
    }

    /**
     * Counts one fire and keeps the data that came with it for getData.
     */
    public void fire(T value, D data) {
        deliverAll(count(value, data, false));
    }

    /**
     * Completes the event now, however many fires it still expected.
     */
    public void forceFire(T value) {
        deliverAll(count(value, null, true));
    }

    public synchronized D getData() {
        return data;
    }

    /**
     * Records a fire and returns the subscribers to notify: all of them when this fire completes
     * the event, none otherwise.
     */
    private synchronized List<Subscriber<T>> count(T value, D data, boolean force) {
        if (completed) {
            return Collections.emptyList();
        }

        fires++;
        // A fire without data keeps data from an earlier fire.
        if (data != null) {
            this.data = data;
        }
        // A false result sticks, so later successes cannot hide an earlier failure.
        if (!Boolean.FALSE.equals(result)) {
            result = value;
        }

        // With expectedFires of 3, the first and second fires return nothing and the third
        // completes the event.
        if (!force && fires < expectedFires) {
            return Collections.emptyList();
        }

        completed = true;
        // The list is copied under the lock and delivered outside it, so subscriber code never
        // runs while this monitor is held.
        List<Subscriber<T>> waiting = new ArrayList<>(subscribers);
        subscribers.clear();
        return waiting;
    }

    private void deliverAll(List<Subscriber<T>> waiting) {
        T value;
        synchronized (this) {
            // Once completed, result no longer changes, because count returns early, so this reads
            // the final value.
            value = result;
        }
        for (Subscriber<T> subscriber : waiting) {
            deliver(subscriber, value);
        }
    }

    /**
     * Subscribers touch views, so a result that arrives on a network thread is posted to the main
     * looper.
     */
    private static <T> void deliver(Subscriber<T> subscriber, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread delivery is synchronous: receive runs before subscribe or fire
            // returns.
            subscriber.receive(value);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> subscriber.receive(value));
        }
    }

    public interface Subscriber<T> {
        void receive(T value);
    }
}
