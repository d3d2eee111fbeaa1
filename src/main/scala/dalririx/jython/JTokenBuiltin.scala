/*
 * A token case class pairing a position with the builtin's text; it is a JythonToken.
 */
package dalririx.jython

case class JTokenBuiltin(pos: Int, value: String) extends JythonToken
