/*
 * A token case class pairing a position with an integer indent amount.
 */
package dalririx.jython

case class JTokenIndent(pos: Int, indent: Int) extends JythonToken
