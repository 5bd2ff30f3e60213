/*
 * Abstract base holding one static Companion, built during class initialization.
 */
package app.support2;

public abstract class ConstantsHolder {
    public static final Companion Companion;

    public ConstantsHolder() {
    }

    static {
        Companion = new Companion();
    }
}
