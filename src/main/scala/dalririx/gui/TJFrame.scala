/*
 * The base frame resizes to fit whenever its contents are set. show() centres it on screen and
 * then focuses focusComponent if one is set.
 */
package dalririx.gui

import java.awt.Frame._

import scala.swing.{Component, Frame}

class TJFrame extends Frame {

  var focusComponent: Component = null

  /**
   * True if either the horizontal or the vertical maximized bit is set.
   */
  def isMaximized(): Boolean = {
    (peer.getExtendedState & (MAXIMIZED_HORIZ | MAXIMIZED_VERT)) != 0
  }

  /**
   * Every window opens at the size of its contents.
   */
  override def contents_=(c: Component): Unit = {
    super.contents_=(c)
    pack()
  }

  def show(): Unit = {
    centerOnScreen()
    visible = true
    if (focusComponent != null) {
      focusComponent.requestFocusInWindow()
    }

  }

  def invalidate(): Unit = {
    repaint()
  }
}
