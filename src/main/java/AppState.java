public class AppState {

    // The running application, set by the Solitaire constructor
    static AppState instance = null;

    private Solitaire midlet;

    /**
     * Package-private: only classes in the default package can construct it.
     */
    AppState(Solitaire midlet) {
        this.midlet = midlet;
    }
}
