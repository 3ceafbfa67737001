/*
 * Delivers events by reflection. post queues one Runnable on the main looper, and when it runs it
 * scans each subscriber's public methods for a matching @EventHandler. Handlers therefore always
 * run on the main thread, whichever thread posted.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bus.EventHandler;

/**
 * The app's event bus: post(event) calls, on the main thread, every @EventHandler method of the
 * registered subscribers whose one parameter accepts the event.
 */
public enum EventDispatcher {
    INSTANCE;

    /**
     * CopyOnWriteArrayList lets register or unregister run during a delivery loop without
     * ConcurrentModificationException; the loop walks the list as it stood when iteration began.
     */
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(Object subscriber) {
        // Registering the same object twice is ignored, so it still gets each event only once.
        if (!subscribers.contains(subscriber)) subscribers.add(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Returns at once and delivers later, so under Robolectric the main looper must be idled
     * (Host.await) before handlers see the event.
     */
    public void post(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object subscriber : subscribers) {
                    // getMethods lists only public methods, inherited ones included, so a
                    // non-public handler is never called.
                    for (Method method : subscriber.getClass().getMethods()) {
                        // isInstance also matches subclasses, so a handler taking Object gets
                        // every event; a null event matches no parameter.
                        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
                                && method.getParameterTypes()[0].isInstance(event)) {
                            try {
                                method.invoke(subscriber, event);
                            } catch (Exception e) {
                                // A handler's exception is wrapped and rethrown on the main
                                // thread, which ends delivery of that event to any remaining
                                // subscribers.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        });
    }
}
