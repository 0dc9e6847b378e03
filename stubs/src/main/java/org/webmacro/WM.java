/*
 * Stand-in for WebMacro's org.webmacro.WM (WebMacro is served by no registry here): the engine
 * the program creates with new WM(). It reads no configuration.
 */
package org.webmacro;

public class WM implements WebMacro {

    private final Broker broker = new Broker();

    public Context getContext() {
        return new Context();
    }

    public Broker getBroker() {
        return broker;
    }
}
