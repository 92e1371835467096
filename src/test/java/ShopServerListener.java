import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the shop server stand-in before the tests (and the start command) run. */
public class ShopServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        // testRunStarted runs once before any test, so the server is up before StartApp launches.
        ShopServer.start();
    }
}
