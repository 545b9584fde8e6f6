/*
 * Checks WSDefs.getStageURL: a service host gains "-stage" on its first label, another host passes
 * unchanged, and a second pass adds no second suffix.
 */
package com.britedor.baseapplet.connection.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J4's stage checkbox: the stage hosts the clients rewrite URLs to. */
public class WSDefsTest {

    @Test
    public void stageRewritesServiceHostsOnce() {
        assertEquals("https://comserver-stage.eu.remotedesk.example/comserver/verifyserver.php",
                WSDefs.getStageURL("https://comserver.eu.remotedesk.example/comserver/verifyserver.php"));
        assertEquals("https://comserver.corporate.remotedesk.example/comserver/",
                WSDefs.getStageURL("https://comserver.corporate.remotedesk.example/comserver/"));
        // Applied twice, the URL still carries a single suffix.
        assertEquals("https://techws-stage.x/a", WSDefs.getStageURL(WSDefs.getStageURL("https://techws.x/a")));
        assertEquals("https://login-stage.x/", WSDefs.getStageURL("https://login.x/"));
    }
}
