package unnamed;

/** Asks for the tutorial hint under a key to show (CurveMenu calls it when its menu opens). */
public interface HintCallback {
    void showHint(String key, int arg);
}
