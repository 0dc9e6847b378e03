/*
 * Stand-in for WebMacro's org.webmacro.WebMacro (WebMacro is served by no registry here): the
 * engine as the program's code holds it, with the two members it calls.
 */
package org.webmacro;

public interface WebMacro {

    /** a new, empty context for one evaluation */
    Context getContext();

    /** the broker that templates are built with */
    Broker getBroker();
}
