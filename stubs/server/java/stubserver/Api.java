package stubserver;

/** The endpoints of one area of the app's web services; listed in StubServer.APIS. */
public interface Api {
    void register(StubServer server);
}
