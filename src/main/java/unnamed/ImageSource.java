package unnamed;

/**
 * Listener of a PopupMessage.
 */
public interface ImageSource {
    /**
     * @param id     the id the popup was opened with
     * @param result the chosen PopupMessage.MSG_BTN_* value
     */
    void onMessageResult(int id, int result);
}
