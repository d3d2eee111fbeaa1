/*
 * A component event that carries its source, with an extractor for pattern matching.
 */
package dalririx.gui

import scala.swing._

class ModifiedChanged(override val source: Component) extends event.ComponentEvent

object ModifiedChanged {
  def unapply(a: ModifiedChanged): Option[Component] = Some(a.source)
}
