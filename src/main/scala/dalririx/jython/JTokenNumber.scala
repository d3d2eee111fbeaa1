/*
 * A token case class pairing a position with a numeric value stored as Double.
 */
package dalririx.jython

case class JTokenNumber(pos: Int, value: Double) extends JythonToken
