package com.zendeno.attach.jmx;

/**
 * User name and password for a JMX connector that requires authentication.
 */
public class Credentials {

    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * @return the value of JMXConnector.CREDENTIALS for these credentials
     */
    String[] toEnvironmentValue() {
        return new String[] {user, password};
    }
}
