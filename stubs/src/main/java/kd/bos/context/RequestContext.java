/* Stand-in of the host platform (kd.bos): the current request's user and org, set by the host side. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    /** Host side: sets the current user id. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** Host side: sets the login org id. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
