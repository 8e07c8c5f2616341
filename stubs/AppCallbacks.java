/**
 * STAND-IN for the ad service's callback interface: the ad service calls these on the MIDlet
 * that showed an ad. The real service is not available here; see AdScreen.
 */
public interface AppCallbacks {

    void constructorMainApp();

    void startMainApp();

    /** Called when the mid-game ad is closed, to go on with the game. */
    void resumeMainApp();
}
