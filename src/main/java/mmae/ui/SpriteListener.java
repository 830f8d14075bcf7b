package mmae.ui;

/**
 * Callback interface for component notifications.
 */
public interface SpriteListener {

    /**
     * Called when a component reports an event.
     *
     * @param spriteCallback the component that sent the notification
     * @param loopCount the value passed by the component
     */
    void onEvent(Object spriteCallback, int loopCount);
}
