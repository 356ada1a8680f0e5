package stubserver;

/** Answers one route of the stub server. */
public interface Handler {
    Reply handle(Request req) throws Exception;
}
