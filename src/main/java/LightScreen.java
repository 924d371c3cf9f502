/*
 * Sets device light 0 to level 100 on show, ignoring exceptions.
 */
import com.nokia.mid.ui.DeviceControl;

public class LightScreen extends ScreenBase {
    public void onShow() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception ex) {
        }
    }
}
