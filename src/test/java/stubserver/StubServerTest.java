/*
 * Checks how StubServer catches the app's own HTTP client. A host the code names resolves to the
 * stub, which answers an unknown route with a refusal that RemoteUtil raises as
 * UnAuthorizedException. A host not mapped to the stub fails at name lookup.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lornetra.talriLia.appointment.exception.UnAuthorizedException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    /** A host the code names reaches the stub over HTTPS through the app's own client; no route there is a 404. */
    @Test
    public void unknownRouteOnNamedHostIsRefusedThroughAppClient() throws Exception {
        StubServer.ensureStarted();
        try {
            // The query string is left out of the message checked below, which names only the
            // method, host and path.
            RemoteUtil.readUrl("https://www.carehub.example/no/such/path?x=1");
            fail("404 expected");
        } catch (UnAuthorizedException e) {
            assertEquals("no route for GET www.carehub.example/no/such/path", e.getMessage());
        }
    }

    /** A real third-party host the code names isn't in the hosts file: it doesn't resolve, nothing leaves the machine. */
    @Test
    public void thirdPartyHostDoesNotResolve() throws Exception {
        StubServer.ensureStarted();
        try {
            // UnknownHostException shows the name never resolved, so no connection was opened.
            RemoteUtil.readUrl("http://ads2.greystripe.com/");
            fail("no lookup expected");
        } catch (UnknownHostException expected) {
        }
    }
}
