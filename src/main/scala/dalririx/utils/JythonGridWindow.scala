/*
 * Frame holding one scrollable JythonGrid, which gets keyboard focus.
 */
package dalririx.utils

import scala.swing._
import dalririx.gui.TJFrame

class JythonGridWindow extends TJFrame {
  title = "DalriRix Playground"
  val grid = new JythonGrid(this)
  contents = new ScrollPane(grid)
  focusComponent = grid
}
