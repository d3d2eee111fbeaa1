/*
 * Holds a keyword token's text and its position, as a case-class JythonToken value.
 */
package dalririx.jython

case class JTokenKeyword(pos: Int, value: String) extends JythonToken
