/*
 * Carries one command to FTPService as a Serializable Intent extra, and FTPService picks start,
 * stop or status from the action code.
 */
package model;

import java.io.Serializable;

/**
 * A request to FTPService, sent as the Intent extra "request".
 * Actions: 1 = start, 2 = stop, 3 = status. Only a start carries the host address.
 */
public class ServiceRequest implements Serializable {
    /**
     * Stays 0 until set, and 0 matches none of the three actions.
     */
    private int action;
    /**
     * Null for stop and status requests; the tests set the loopback address for a start.
     */
    private String host;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
