/*
 * A token case class pairing a position with identifier text; it is a JythonToken.
 */
package dalririx.jython

case class JTokenIdentifier(pos: Int, value: String) extends JythonToken
