// Stand-in for a code protector's loader (not served), which AndroidLauncher calls as its class
// loads. This stand-in loads nothing.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    public static void stub(int id) {
    }
}
