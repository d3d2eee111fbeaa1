/*
 * Wraps a SyntaxTextArea in an RTextScrollPane whose line-number gutter starts with preset
 * colours. bgcolor and color read and set the gutter background and the number colour.
 */
package dalririx.gui

import org.fife.ui.rtextarea.RTextScrollPane
import java.awt.Color
import scala.swing.{Component, Publisher}

class RScrollPane(textarea: SyntaxTextArea) extends Component with Publisher {

  override lazy val peer: RTextScrollPane = new RTextScrollPane(textarea.peer) {
    getGutter.setBackground(new Color(0xd8f8f8))
    getGutter.setLineNumberColor(new Color(0x006666))
  }

  def bgcolor: Color = {
    peer.getGutter.getBackground
  }

  def bgcolor_=(c: Color) {
    peer.getGutter.setBackground(c)
  }

  def color: Color = {
    peer.getGutter.getLineNumberColor
  }

  def color_=(c: Color) {
    peer.getGutter.setLineNumberColor(c)
  }
}
