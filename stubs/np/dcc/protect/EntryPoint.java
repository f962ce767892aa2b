// Stand-in for a code protector's loader (not served): the real one loads the native code that
// holds AndroidLauncher.onCreate. This stand-in loads nothing; AndroidLauncher stays as it is.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    public static void stub(int id) {
    }
}
