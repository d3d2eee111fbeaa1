/*
 * A token case class pairing a position with symbol text.
 */
package dalririx.jython

case class JTokenSymbol(pos: Int, value: String) extends JythonToken
