// Stand-in for the platform: the current user and org, seeded by the host.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0, 0);
    private final long userId, orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Host side: who is working, in which org. */
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
