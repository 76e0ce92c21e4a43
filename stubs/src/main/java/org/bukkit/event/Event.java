// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event;

/** Something that happened on the server, handed to the @EventHandler methods of listeners. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
