// Stand-in world: the cloud routes of one area (see Cloud). Filled by that area's work.
package standin;

final class PushWorld {

    private PushWorld() {
    }

    static void install() {
    }
}
