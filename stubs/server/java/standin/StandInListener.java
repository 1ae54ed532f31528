// Stand-in server (stubs/server): starts the server before the tests (and the start command) run
// and stops it after them. Surefire registers it as a JUnit run listener (pom.xml).
package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    private StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        server = new StandInServer();
        server.start();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
