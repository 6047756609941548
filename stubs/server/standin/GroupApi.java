package standin;

/** Part of the app server stand-in: the /api/v1 family REST calls. */
class GroupApi {
    private final AppServer s;

    GroupApi(AppServer server) {
        s = server;
    }

    void register() {
    }
}
