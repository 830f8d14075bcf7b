package mmae.ui;

/**
 * Callback interface for component notifications.
 */
public interface SpriteListener {

    /**
     * Called when a component reports an event.
     *
     * @param source the component that sent the notification
     * @param eventType the value passed by the component
     */
    void onEvent(Object source, int eventType);
}
