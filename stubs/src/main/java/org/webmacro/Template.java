/*
 * Stand-in for WebMacro's org.webmacro.Template (WebMacro is served by no registry here): a
 * template that is parsed once and evaluated against a context.
 */
package org.webmacro;

/**
 * Unlike WebMacro's Template, whose parse and evaluate methods declare checked exceptions, these
 * declare none.
 */
public interface Template {

    /** parses the template text; throws IllegalArgumentException on a malformed directive */
    void parse();

    /** the template's text with its variables and directives evaluated against the context */
    String evaluateAsString(Context context);
}
