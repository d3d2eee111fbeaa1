package dalririx.console

import javax.swing.text.DefaultStyledDocument
import javax.swing.text.AttributeSet

object JyConsoleParagraphType extends Enumeration { val INFOTEXT, INPUT, INPUT_FIRST, OUTPUT, ACTIVE, ACTIVE_FIRST, ERROR = Value }

import JyConsoleParagraphType._

class JyConsoleDocument(val console: JythonConsole) extends DefaultStyledDocument {

  /**
   * Closed ranges as (start, end, type), newest first; findParType relies on that order to stop at
   * the newest range that applies.
   */
  private var _paragraphTypes: List[(Int, Int, JyConsoleParagraphType.Value)] = List()
  /**
   * Start of the editable input; the overridden insertString and remove never change text before
   * it.
   */
  private var _inputStartOffset = 0

  private def enterParagraph(parType: JyConsoleParagraphType.Value) = {
    val len = getLength
    _paragraphTypes = (_inputStartOffset, len, parType) :: _paragraphTypes
    _inputStartOffset = len
  }

  def getParagraphType(startOffset: Int): JyConsoleParagraphType.Value = {
    def findParType(items: List[(Int, Int, JyConsoleParagraphType.Value)]): JyConsoleParagraphType.Value = {
      if (items.isEmpty) ACTIVE
      else {
        val (startOffs, endOffs, itemType) = items.head
        // The first element of an input range is told apart as INPUT_FIRST.
        if (startOffset == startOffs && itemType == INPUT) INPUT_FIRST
        else if (startOffset >= startOffs && startOffset < endOffs) itemType
        else if (startOffset >= startOffs) ACTIVE
        else findParType(items.tail)
      }
    }

    if (startOffset == _inputStartOffset) ACTIVE_FIRST
    else findParType(_paragraphTypes)
  }
  

  def getActiveParagraph = getText(_inputStartOffset, getLength - _inputStartOffset)

  // Either continues the input with a new (indented) line or evaluates the active paragraph
  protected def handleNewline(offs: Int, a: AttributeSet): Unit = {
    val curText = getText(_inputStartOffset, getLength - _inputStartOffset)
    val prevText = curText.take(offs - _inputStartOffset)
    if (curText != "") {
      val postText = curText.drop(prevText.size)
      // Whitespace after the caret is dropped so the end-of-input tests below see the caret at the
      // end; with the caret before the input, that is the whole input and no history.
      if (postText != "" && postText.forall { _.isWhitespace })  {
        super.remove(getLength - postText.length, postText.length)
        handleNewline(offs, a)
      } else {
        val prevTknList = JyInputParser.chopString(prevText)
        if (JyInputParser.isOpenString(prevTknList) || prevText.endsWith("\\")) {
          super.insertString(offs, "\n" + getCurrentIndentation(prevText), a)
        } else if (offs == getLength && curText.contains("\n") && 
                    curText.split("\n").last.filter { c => !c.isWhitespace } == "") {
          super.remove(offs - curText.split("\n").last.length, curText.split("\n").last.length)
          evalInput
        } else if (prevTknList.isEmpty) {
          super.insertString(getLength, "\n", a)
          evalInput
        } else {
          prevTknList.last match {
            case ":" => super.insertString(offs, "\n    " + getCurrentIndentation(prevText), a)
            case "," => super.insertString(offs, "\n" + getCurrentIndentation(prevText), a)
            case _ => {
              // Tokens before the first line break; if that first line ends with ":", lines keep
              // being added at the current indentation. An empty or comment-only first line does not.
              if (prevTknList.takeWhile { _ != "\n" }.lastOption.contains(":"))
                super.insertString(offs, "\n" + getCurrentIndentation(prevText), a)
              else {
                super.insertString(getLength, "\n", a)
                evalInput
              }
            }
          }
        }
      }
    }
  }
  
  def evalInput(): Unit = if (console != null) {
    val activePar = getActiveParagraph
    if (activePar != "") {
      if (!activePar.endsWith("\n")) super.insertString(getLength, "\n", null)
      // Closing the input range before evaluation puts anything appended during it after the
      // range.
      enterParagraph(JyConsoleParagraphType.INPUT)
      console.evalParagraph(activePar, this)
      console.newInput
    }
  }

  override def insertString(offs: Int, str: String, a: AttributeSet): Unit = {
    // Leading whitespace at the input start is stripped; exactly "\t" becomes four spaces and
    // exactly "\n" goes to handleNewline, so pasted multi-line text is inserted as is.
    if (offs == _inputStartOffset && str.startsWith(" ")) insertString(offs, str.dropWhile { _.isWhitespace }, a)
    else {
      if (str == "\t") insertString(offs, "    ", a)
      else if (str == "\n") handleNewline(offs, a)
      else if (offs >= _inputStartOffset) {
        if (str != "") super.insertString(offs, str, a)
      }
    }
  }

  // Removing within the indentation of a line removes it in steps of four spaces
  override def remove(offs: Int, len: Int) =
    if (offs >= _inputStartOffset) {
      val curText = getText(_inputStartOffset, offs + len - _inputStartOffset)
      val relOffs = offs - _inputStartOffset
      // The last line break at or before offs; a selection may hold later ones.
      val idx = curText.lastIndexOf("\n", relOffs)
      if (idx >= 0) {
        val indent = curText.drop(idx).takeWhile { _.isWhitespace }.length
        // Removal starts inside the indentation of the line that holds offs; indent also counts
        // the line break itself.
        if (idx + indent > relOffs) {
          val leftIndent = relOffs - idx - 1
          if (leftIndent >= 4) {
            // With 7 spaces before offs, 3 more are taken, so columns 4 to 7 go and 4 spaces stay.
            super.remove(offs - leftIndent % 4, len + leftIndent % 4)
          } else {
            // Under four spaces, the line break and indentation go, joining the line to the
            // previous one.
            super.remove(_inputStartOffset + idx, len + relOffs - idx)
          }
        } else super.remove(offs, len)
      } else super.remove(offs, len)
    }

  def addInput(s: String) = addParagraph(s, JyConsoleParagraphType.INPUT)

  def addOutput(s: String) = addShownParagraph(s, JyConsoleParagraphType.OUTPUT)

  def addInfoText(s: String) = addParagraph(s, JyConsoleParagraphType.INFOTEXT)

  def addError(s: String) = addShownParagraph(s, JyConsoleParagraphType.ERROR)

  private def addParagraph(s: String, paragraphType: JyConsoleParagraphType.Value) = {
    // This goes through insertString, so its filters also apply here.
    if (s.endsWith("\n")) insertString(getLength, s, null)
    else insertString(getLength, s + "\n", null)
    enterParagraph(paragraphType)
  }

  /**
   * Output and errors move the caret to the end, so the console scrolls to show them.
   */
  private def addShownParagraph(s: String, paragraphType: JyConsoleParagraphType.Value) = {
    addParagraph(s, paragraphType)
    if (console != null) console.caret.position = getLength
  }

  def clear = {
    // super.remove bypasses the input-start guard so earlier paragraphs can be deleted.
    super.remove(0, getLength)
    _paragraphTypes = List()
    _inputStartOffset = 0
    if (console != null) console.newInput
  }
  
  private def getCurrentIndentation(prevText: String) =
    // Only spaces count; a typed tab was already turned into spaces.
    if (prevText.contains("\n")) prevText.split("\n").last.takeWhile{ _ == ' '}
    else prevText.takeWhile{ _ == ' '}
}
