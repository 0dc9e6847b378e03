/*
 * Stand-in for WebMacro's org.webmacro.Broker (WebMacro is served by no registry here). The real
 * broker holds WebMacro's settings and template providers; the stand-in's templates are built from
 * strings and need neither, so it only passes from WM.getBroker() to new StringTemplate(...).
 */
package org.webmacro;

public class Broker {

    Broker() {
    }
}
