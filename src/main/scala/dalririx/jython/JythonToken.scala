/*
 * Provides the common memberless supertype that all these token case classes extend, so tokens can
 * be held together and pattern-matched.
 */
package dalririx.jython

/**
 * Not sealed, so subclasses such as those declared in other files are allowed.
 */
abstract class JythonToken
