// The host example's own @ actions: waiting, and handing activity results back as the host does.
package cn.talnenor.example;

/** Actions of the host area (see Runner.ACTIONS). */
public class HostActions {

    /** {@code @wait ms}: runs the main looper for ms. */
    static void waitMs(int line, String args) {
        Host.idle(Long.parseLong(args.trim()));
    }

    /**
     * {@code @launch}: runs the activity the page last started for result, so an area action can act
     * on it (Host.launched()) before {@code @result}.
     */
    static void launch(int line, String args) throws Exception {
        Host.launchStartedActivity();
    }

    /**
     * {@code @result}: hands the launched activity's result (code and data) back to the module; when
     * none was launched, first runs the activity the page last started for result.
     */
    static void result(int line, String args) throws Exception {
        if (Host.launched() == null) {
            Host.launchStartedActivity();
        }
        Host.deliverResult();
    }
}
