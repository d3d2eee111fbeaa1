/*
 * A token case class pairing a position with a string value.
 */
package dalririx.jython

case class JTokenString(pos: Int, value: String) extends JythonToken
