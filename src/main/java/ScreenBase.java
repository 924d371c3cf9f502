/**
 * Base screen with empty onSelect, onHide and onShow hooks for subclasses.
 */
public class ScreenBase {
    public void onSelect() {
    }

    public void onHide() {
    }

    public void onShow() {
    }
}
