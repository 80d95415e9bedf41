package model;

import java.util.ArrayList;
import java.util.List;

/** What the server says about the open thread beside its messages: the welcome message of an empty thread. */
public class ThreadStore {

    public interface Listener {
        void onThreadUpdated(String threadUuid);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private String welcomeMessage;

    /** The text the server greets an empty thread with, or null. */
    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    /** Keeps the server's welcome message; listeners hear of a change. */
    public void setWelcomeMessage(String threadUuid, String text) {
        if (text == null ? welcomeMessage == null : text.equals(welcomeMessage)) {
            return;
        }
        welcomeMessage = text;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onThreadUpdated(threadUuid);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
