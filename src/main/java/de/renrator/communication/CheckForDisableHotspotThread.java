/*
 * Accepts a context and a link but does nothing; the constructor and start both have empty bodies.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.interfaces.CommunicationInterface;

public class CheckForDisableHotspotThread {

    public CheckForDisableHotspotThread(Context context, CommunicationInterface commLink) {
    }

    public void start() {
    }
}
