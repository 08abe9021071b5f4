/*
 * Kinds of RMI client, each paired with a fixed label.
 */
package com.evtator.support.rmi;

/**
 * RMIClient typesafe enum.
 *
 */
public enum RMIClientType
{
    SHELLADMIN("shelladmin"),
    JAVACLIENT("javaclient"),
    JAVAADMIN("javaadmin"),
    JAVARENDER("javarender"),
    WEBCLIENT("webclient"),
    WEBTUNNEL("webtunnel"),
    SERVICE_CLIENT("service-client"),
    ONLINE_CHANNEL("online-channel"),
    SATELLITE("satellite"),
    REMOTE_SERVER("remote-server"),
    HEADLESS("Headless"),
    TESTCLIENT("TestClient"),
    SERVER_TEST_RUNNER("ServerTestRunner"),
    VIRTUALFS("virtualfs"),
    GENERIC("client");

    /**
     * Returned by getName and distinct from Enum.name(), e.g. HEADLESS has label "Headless" and
     * GENERIC has "client".
     */
    private final String name;

    RMIClientType(String name)
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
