/*
 * Renders one paragraph of the console document in a Swing text view, choosing its background
 * colour, left indent and an optional ">>>" prompt from the paragraph type that JyConsoleDocument
 * reports for the paragraph's start offset. paint fills the background from the left inset onward,
 * draws the prompt in the margin that getLeftInset reserves, then lets ParagraphView draw the text
 * on top.
 */
package dalririx.console

import java.awt._
import javax.swing.text._

object JyConsoleParagraphView {
  private val ivory = new Color(0xFFFFE0)
  private val lightred = new Color(0xFF9999)
  private val lightyellow = new Color(0xFFFFAA)
  private val maroon = new Color(0x770033)
  private val pink = new Color(0xFFAABB)
}

class JyConsoleParagraphView(val elem: Element, val bgColor: Color) extends ParagraphView(elem) {

  import JyConsoleParagraphView._

  /**
   * Looks the type up again on each call, so a change in the document shows at the next paint or
   * layout; the cast requires the element to belong to a JyConsoleDocument.
   */
  private def getParagraphType = elem.getDocument.asInstanceOf[JyConsoleDocument].getParagraphType(elem.getStartOffset)

  def getBackground(): Color = getParagraphType match {
    case JyConsoleParagraphType.INPUT | JyConsoleParagraphType.INPUT_FIRST => ivory
    case JyConsoleParagraphType.ERROR => lightred
    case JyConsoleParagraphType.ACTIVE | JyConsoleParagraphType.ACTIVE_FIRST => lightyellow
    case _ => Color.white
  }

  override def paint(g: Graphics, allocation: Shape): Unit = {
    val rect = allocation.getBounds
    g.setColor(getBackground)
    g.fillRect(rect.getX.toInt + getLeftInset, rect.getY.toInt, rect.getWidth.toInt, rect.getHeight.toInt)
    getParagraphType match {
      // The prompt baseline sits three quarters of the view height down: with a height of 16 it is
      // drawn at y + 12.
      case JyConsoleParagraphType.ACTIVE_FIRST => g.setColor(maroon); g.drawString(">>>", rect.getX.toInt, rect.getY.toInt + getHeight * 3 / 4)
      case _ =>
    }
    getParagraphType match {
      case JyConsoleParagraphType.INPUT_FIRST => g.setColor(pink); g.drawString(">>>", rect.getX.toInt, rect.getY.toInt + getHeight * 3 / 4)
      case _ =>
    }
    super.paint(g, allocation)
  }

  override def getLeftInset(): Short = {
    val result = super.getLeftInset
    getParagraphType match {
      // With a height of 16, output grows the inset by 56, while active and input paragraphs grow
      // it by 28, the margin where paint draws the prompt.
      case JyConsoleParagraphType.OUTPUT => (result + getHeight * 2 + 24).toShort
      case JyConsoleParagraphType.ACTIVE | JyConsoleParagraphType.ACTIVE_FIRST => (result + getHeight * 7 / 4).toShort
      case JyConsoleParagraphType.INPUT | JyConsoleParagraphType.INPUT_FIRST => (result + getHeight * 7 / 4).toShort
      case _ => result
    }
  }

}
