/**
 * Canvas side of the link: takes the GameHost that its events are passed to.
 */
public interface ScreenHost {

    void setScreen(GameHost screen);

}
