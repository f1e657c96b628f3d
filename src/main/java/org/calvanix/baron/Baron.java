package org.calvanix.baron;

/**
 * Base class of the application singletons built on the Baron library.
 */
public class Baron {
}
