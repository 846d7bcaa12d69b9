package com.zendeno.attach.jmx;

/**
 * Asks for user name and password when a JMX connector requires them.
 */
public interface CredentialProvider {

    /**
     * @return the credentials, null if the user gives none
     */
    Credentials getCredentials();
}
