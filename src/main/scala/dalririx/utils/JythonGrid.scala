/*
 * Shows a rectangular grid of integer cells, plus movable figures, in a Swing panel that Jython
 * scripts, the mouse and the keyboard can all change. Cell values live in one row-major array, and
 * every resize reallocates it, which clears it. Each paint reads that array through drawCell. The
 * same text format is loaded and saved: a "tjgrid cols rows [size]" header, rows of
 * space-separated numbers, and "figure x y [shape]" lines. A Python callback can take over mouse
 * or key input; otherwise clicks toggle walls, presses on a figure start a drag, and arrow keys
 * move the first-added figure.
 */
package dalririx.utils

import scala.swing._
import java.awt.{Dimension, Graphics2D, Color, Point}
import scala.swing.event._

import java.io.File
import java.io.FileWriter
import javax.swing.filechooser.FileNameExtensionFilter
import scala.io.{Codec, Source}
import dalririx.core.Preferences
import dalririx.gui.TJFrame

import org.python.core.{Py, PyObject, PyString, PyInteger}

class JythonGrid(val parent: TJFrame) extends Panel {

  private var _cellSize: Int = 25
  private var _colCount: Int = 30
  private var _rowCount: Int = 25

  // apply the initial size
  updateSize

  /**
   * Field initializers run in order, so the cell array below is allocated again after the
   * constructor's updateSize call. updateCount is the nesting depth of beginUpdating; at 0, cell
   * and figure changes repaint at once.
   */
  private var updateCount: Int = _
  /**
   * Row-major, with index y * colCount + x. In a 30x25 grid, cell (3,2) is at 2*30+3 = 63.
   */
  private var _cellValues: Array[Int] = new Array[Int](_colCount * _rowCount)

  private var _baseColor: Color = Color.WHITE
  private var _gridColor: Color = new Color(0xCCCCCC)
  private var figures: List[GridFigure] = Nil

  /**
   * Null means built-in behaviour. Once set, these callbacks receive every click or key in place
   * of it.
   */
  private var _onMouseClick: PyObject = null
  private var _onKeyTyped: PyObject = null
  private var _autoKeys: Boolean = true

  /**
   * waitForEnter sets both _pause and _waitEnter, and only Enter clears them. Space toggles _pause
   * only while _waitEnter is false.
   */
  private var _waitEnter: Boolean = _
  /**
   * Last cell acted on by a press or drag, so a drag acts once per newly entered cell.
   */
  private var _lastToggleX: Int = -1
  private var _lastToggleY: Int = -1
  private var _mouseFigure: GridFigure = null
  private var _pause: Boolean = _

  /**
   * Built on first use, which only happens when saving without a file name. It starts in
   * Preferences.path with a .txt filter.
   */
  lazy val fileChooser: FileChooser = new FileChooser {
    private val txtFilter = new FileNameExtensionFilter("Text-files", "txt")
    peer.addChoosableFileFilter(txtFilter)
    peer.setFileFilter(txtFilter)
    peer.setCurrentDirectory(new File(Preferences.path))
  }

  def cellSize: Int = _cellSize
  def colCount: Int = _colCount
  def rowCount: Int = _rowCount

  /**
   * An out-of-range value is ignored silently. An accepted one reallocates the cell array, so all
   * cell values are reset to 0.
   */
  def cellSize_=(cs: Int): Unit = {
    if (cs >= 4 && cs <= 36) {
      _cellSize = cs
      updateSize
    }
  }

  def colCount_=(cc: Int): Unit = {
    if (cc > 0 && cc < 100) {
      _colCount = cc
      updateSize
    }
  }

  def rowCount_=(rc: Int): Unit = {
    if (rc > 0 && rc < 100) {
      _rowCount = rc
      updateSize
    }
  }

  def setSize(cc: Int, rc: Int): Unit = setSize(cc, rc, -1)

  /**
   * Each argument is checked on its own, and invalid counts keep their old values. A cs of -1 fits
   * about 800 pixels: for 30x25, min(800/30, 800/25) = min(26, 32) = 26. Any other out-of-range
   * cs, such as the 0 from a header without a size, keeps the current size.
   */
  def setSize(cc: Int, rc: Int, cs: Int): Unit = {
    if (cc > 0 && cc < 100) {
      _colCount = cc
    }
    if (rc > 0 && rc < 100) {
      _rowCount = rc
    }
    if (cs >= 4 && cs <= 36) {
      _cellSize = cs
    } else if (cs == -1) {
      val cs2 = math.min(800 / colCount, 800 / rowCount)
      _cellSize = math.max(math.min(cs2, 36), 4)
    }
    updateSize
  }

  private def updateSize: Unit = {
    // The +1 keeps the last grid line, drawn at colCount*cellSize, inside the panel: 30*25+1 = 751
    // pixels.
    val newSize = new Dimension(_cellSize * _colCount + 1, _cellSize * _rowCount + 1)
    minimumSize = newSize
    maximumSize = newSize
    preferredSize = newSize
    _cellValues = new Array[Int](_colCount * _rowCount)
    // A null parent is allowed. Otherwise the frame is re-packed to the new size, once the sizes
    // cached above the grid are invalidated. The peer's invalidate does that at once on any
    // thread; revalidate, called off the event thread, would only schedule it.
    peer.invalidate()
    if (parent != null) parent.pack()
    if (visible) repaint()
  }

  protected def beginUpdating: Unit = updateCount += 1

  /**
   * An unmatched endUpdating is ignored. Only the outermost one repaints.
   */
  protected def endUpdating: Unit = {
    if (updateCount > 0) {
      updateCount -= 1
      if (updateCount == 0)
        repaint()
    }
  }

  /**
   * While an update batch is open, the repaint is left to endUpdating.
   */
  protected def invalidate: Unit =
    if (updateCount == 0) {
      repaint()
    }

  /**
   * Outside the grid it reads 0, so the border counts as empty for isEmpty.
   */
  def cellValues(x: Int, y: Int): Int =
    if (0 <= x && x < _colCount && 0 <= y && y < _rowCount) _cellValues(y * _colCount + x) else 0

  def getCellValue(x: Int, y: Int): Int = cellValues(x, y)

  def setCellValue(x: Int, y: Int, value: Int): Unit = {
    if (0 <= x && x < _colCount && 0 <= y && y < _rowCount) {
      _cellValues(y * _colCount + x) = value
      invalidate
    }
  }

  /**
   * Only values 0 and 1 swap; any other value stays as it is.
   */
  def toggleCellValue(x: Int, y: Int): Unit = {
    if (0 <= x && x < _colCount && 0 <= y && y < _rowCount) {
      val value = _cellValues(y * _colCount + x)
      if (value == 0 || value == 1) {
        _cellValues(y * _colCount + x) = 1 - value
        invalidate
      }
    }
  }

  /**
   * Leading spaces are stripped, text from '#' on is dropped, and blank lines are skipped without
   * advancing y. Figure lines do not advance y either. A non-numeric figure coordinate throws out
   * of the loop, and the finally still closes the update batch.
   */
  private def setCellValueList(valueList: List[String]): Unit = {
    try {
      beginUpdating
      // detect "Figure" entries
      var y: Int = 0
      for {
        dataLine <- valueList
        line = dataLine.dropWhile(_ == ' ').takeWhile(_ != '#')
        if line != ""
      } {
        // The match ignores case, and the 7 characters of "figure " are dropped. For example,
        // "Figure 3 4 arrow" adds a figure at (3,4) with shape "arrow".
        if (line.toLowerCase.startsWith("figure ")) {
          val figLine = line.drop(7).split(' ')
          if (figLine.length >= 2) {
            val fig_x = figLine(0).toInt
            val fig_y = figLine(1).toInt
            val fig_shape = if (figLine.length >= 3) figLine(2) else ""
            addNewFigure(fig_x, fig_y, fig_shape)
          }
        } else {
          var x: Int = 0
          // Double spaces yield empty tokens that fail toInt but still advance x. In "1  2", the 2
          // lands at x = 2.
          line.split(' ').foreach{ value =>
            try {
              setCellValue(x, y, value.toInt)
            } catch {
              case _: Throwable => {}
            }
            x += 1
          }
          y +=1
        }
      }
    } finally {
      endUpdating
    }
  }

  def setCellValueStr(valueStr: String): Unit =
    setCellValueList(valueStr.split('\n').toList)

  /**
   * There is no trailing newline, so saveToFile starts each figure line with "\n".
   */
  def getCellValueStr: String = {
    def getCellValueLine(y: Int): String =
      _cellValues.slice(y*_colCount, (y+1)*_colCount).mkString(" ")
    (0 to _rowCount-1).map(getCellValueLine(_)).mkString("\n")
  }

  private def loadFromList(lines: List[String]): Unit = {

    // Skips leading blank or comment-only lines but stops at the last line. It returns the
    // remaining lines with true only for a valid header. "tjgrid 10 8" calls setSize(10, 8, 0),
    // which keeps the current cell size.
    def readHeader(l: List[String]): (List[String], Boolean) = {
      val firstLine = l.headOption.getOrElse("").dropWhile(_ == ' ').takeWhile(_ != '#').toLowerCase
      if (firstLine == "" && l.drop(1).nonEmpty) {
        readHeader(l.tail)
      } else if (firstLine.startsWith("tjgrid ")) {
        val numbers = firstLine.drop(7).split(' ')
        if (numbers.length < 2 || numbers.length > 3) (null, false)
        else {
          val cc: Int = numbers(0).toInt
          val rc: Int = numbers(1).toInt
          val sz: Int = if (numbers.length > 2) numbers(2).toInt else 0
          setSize(cc, rc, sz)
          (l.tail, true)
        }
      } else (null, false)
    }

    val (dataLines, hasHeader) = readHeader(lines)
    // Without a valid header nothing changes, neither cells nor figures.
    if (hasHeader) {
      clearFigures
      setCellValueList(dataLines)
    }
  }

  /**
   * An existing file is read with the default codec. Otherwise a classpath resource under
   * META-INF/extra is read as UTF-8, and a name without a dot is lowercased and given ".txt", so
   * "Maze" becomes "maze.txt". If neither exists, nothing happens.
   */
  def loadFromFile(fileName: String): Unit = {
    val inputFile = new File(fileName)
    if (inputFile.exists()) {
      val src = Source.fromFile(inputFile)
      try loadFromList(src.getLines.toList) finally src.close()
    } else {
      val fn = if (fileName.contains(".")) fileName else fileName.toLowerCase + ".txt"
      val fileStream = getClass.getClassLoader.getResourceAsStream("META-INF/extra/" + fn)
      if (fileStream != null) {
        val src = Source.fromInputStream(fileStream)(Codec.UTF8)
        try loadFromList(src.getLines.toList) finally src.close()
      }
    }
  }

  def loadFromFile(index: Int): Unit = loadFromFile("labyrinth" + index.toString)

  private def getFileHeader: String =
    s"tjgrid ${_colCount.toString} ${_rowCount.toString} ${_cellSize.toString}\n"

  /**
   * An empty name opens the chooser, and cancelling returns without writing. The output is the
   * header, then the cell rows, then the figures.
   */
  def saveToFile(fileName: String): Unit = {
    val file = if (fileName != "") new File(fileName) else {
      getSaveFile match {
        case null => return
        case f => f
      }
    }
    val fw = new FileWriter(file)
    try {
      fw.write(getFileHeader)
      fw.write(getCellValueStr)
      // The figures follow the cells, first added first, as the "figure x y [shape]" lines that
      // setCellValueList reads.
      figures.reverse.foreach(fig => fw.write(s"\nfigure ${fig.posX} ${fig.posY} ${fig.shape}"))
    } finally {
      fw.close()
    }
  }

  private def getSaveFile: File = {
    fileChooser.showSaveDialog(null) match {
      case FileChooser.Result.Approve => fileChooser.selectedFile
      case _ => null
    }
  }

  def isEmpty(x: Int, y: Int): Boolean = getCellValue(x, y) == 0
  def isBlock(x: Int, y: Int): Boolean = getCellValue(x, y) == 1
  /**
   * Unlike isEmpty and isBlock, this checks bounds first, so off-grid cells are never walkable.
   */
  def canGo(x: Int, y: Int): Boolean = x >= 0 && y >= 0 && x < _colCount && y < _rowCount && !isBlock(x, y)

  /**
   * drawCell maps a value v in 2..13 to a filled cellColors(v-1) and 128+i to a dot in
   * cellColors(i). Index 0 is reached only by value 128.
   */
  private val cellColors: Array[Color] = Array(
    Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, // 0 - 4
    Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, // 5 - 9
    Color.MAGENTA, Color.YELLOW, Color.WHITE) // 10 - 12

  def baseColor: Color = _baseColor
  def gridColor: Color = _gridColor

  def baseColor_=(bc: Color): Unit = {
    _baseColor = bc
    repaint()
  }

  def gridColor_=(gc: Color): Unit = {
    _gridColor = gc
    repaint()
  }

  def darkColorMode: Unit = {
    _baseColor = Color.BLACK
    _gridColor = new Color(0x333333)
    repaint()
  }

  def lightColorMode: Unit ={
    _baseColor = Color.WHITE
    _gridColor = new Color(0xCCCCCC)
    repaint
  }

  /**
   * A duplicate is ignored. New figures go to the front, so the list runs newest first.
   */
  def addFigure(figure: GridFigure): Unit = if (figure != null && !figures.contains(figure)) {
    figures = figure :: figures
    invalidate
  }

  def removeFigure(figure: GridFigure): Unit = if (figure != null && figures.contains(figure)) {
    figures = figures.filter(_ != figure)
    invalidate
  }

  /**
   * No repaint happens here; loadFromList fills the grid right after calling it.
   */
  def clearFigures: Unit = {figures = List()}

  def getFiguresCount: Int = if (figures == null) 0 else figures.length

  def hasFigureOnXY(x: Int, y: Int): Boolean = figures.exists(fig => fig.posX == x && fig.posY == y)

  def getFigureFromXY(x: Int, y: Int): GridFigure = figures.find(fig => fig.posX == x && fig.posY == y).orNull

  protected def addNewFigure(x: Int, y: Int, shape: String = ""): Unit = {
    val fig = new GridFigure(this)
    fig.setPos(x, y)
    fig.shape = shape
    addFigure(fig)
  }

  /**
   * The last list element is the earliest figure added.
   */
  def getFirstFigure: GridFigure = if (figures != null && figures.length > 0) figures.last else null

  private def drawCell(g: Graphics2D, x:Int, y:Int): Unit = {

    def getBrightness(c: Color): Float = (c.getRed+c.getGreen+c.getBlue).toFloat / (255*3).toFloat

    // A value of 0, or one outside the ranges below, leaves the background showing. For example, 2
    // fills with cellColors(1), which is red.
    val value = cellValues(x, y)
    // The +1 offset and the cellSize-1 extent keep the fill inside the grid lines.
    val pX = x*_cellSize + 1
    val pY = y*_cellSize + 1
    if (value > 1 && value <= cellColors.length) {
      g.setColor(cellColors(value - 1))
      g.fillRect(pX, pY, _cellSize - 1, _cellSize - 1)
    } else if (value == 1) { // Wall
      // A background at least half bright gets darker bricks, so walls stay visible in both colour
      // modes.
      val (block_base, block_light, block_dark) = if (getBrightness(_baseColor) >= 0.5) {
        (new Color(0x666666), new Color(0x999999), new Color(0x333333))
      } else {
        (new Color(0x999999), new Color(0xDDDDDD), new Color(0x777777))
      }
      g.setColor(block_base)
      g.fillRect(pX, pY, _cellSize-1, _cellSize-1)
      // The bevel edges are drawn only when cells are larger than 10 pixels.
      if (_cellSize > 10) {
        g.setColor(block_light)
        g.drawPolyline(
          Array(pX, pX, pX+_cellSize-1),
          Array(pY+_cellSize-1, pY, pY),
          3)
        g.setColor(block_dark)
        g.drawPolyline(
          Array(pX+_cellSize-1, pX+_cellSize-1, pX+1),
          Array(pY, pY+_cellSize-1, pY+_cellSize-1),
          3)
      }
    } else if (value >= 128 && value < 128+cellColors.length) {
      // At size 25, cs = 25/2-3 = 9, so the 7-pixel dot spans pixels 9..16 of the cell.
      g.setColor(cellColors(value-128))
      if (_cellSize >= 10) {
        val cs = _cellSize/2-3
        g.fillOval(pX+cs, pY+cs, 7, 7)
      } else {
        g.fillRect(pX, pY, _cellSize-1, cellSize-1)
      }
    }
  }

  private def drawFigures(g: Graphics2D): Unit = figures.filter(_.visible).foreach(fig => fig.paint(g))

  /**
   * Paint order matters: background, then grid lines, then cells, then figures on top.
   */
  override def paint(g: Graphics2D): Unit = {
    val x_max = _colCount*_cellSize
    val y_max = _rowCount*_cellSize
    g.setColor(_baseColor)
    g.fillRect(0, 0, x_max, y_max)
    g.setColor(_gridColor)
    // 0 to colCount is inclusive, giving colCount+1 vertical lines.
    for (x <- 0 to _colCount) g.drawLine(x*_cellSize, 0, x*_cellSize, y_max)
    for (y <- 0 to _rowCount) g.drawLine(0, y*_cellSize, x_max, y*_cellSize)
    for (y <- 0 to _rowCount-1; x <- 0 to _colCount-1) drawCell(g, x, y)
    g.setColor(Color.BLACK)
    drawFigures(g)
  }

  /**
   * Truncates pixel positions to cell indices: (60,30) at size 25 gives (2,1). Points past the
   * grid give indices that the cell setters ignore.
   */
  private def mouseToXY(p: Point): (Int, Int) = {
    val x = (p.getX / cellSize).toInt
    val y = (p.getY / cellSize).toInt
    (x, y)
  }

  /**
   * Clicks on figure cells and negative indices from dragging outside the panel do nothing.
   */
  private def doMouseClicked(x: Int, y: Int): Unit = {
    if (x < 0 || y < 0 || hasFigureOnXY(x, y)) return
    if (_onMouseClick == null) toggleCellValue(x, y)
    else _onMouseClick.__call__(new PyInteger(x), new PyInteger(y))
    _lastToggleX = x
    _lastToggleY = y
  }

  /**
   * A key callback takes every key. Otherwise, with auto keys on, the arrows move the first-added
   * figure when one exists, and space, Enter and "s" work either way.
   */
  private def doKeyTyped(key: String): Unit = {

    def togglePause(): Unit = if (!_waitEnter) _pause = !_pause

    def enterKey(): Unit = if (_waitEnter) {
      _waitEnter = false
      _pause = false
    }

    if (_onKeyTyped != null)
      _onKeyTyped.__call__(new PyString(key))
    else if (_autoKeys && getFiguresCount > 0) {
      val fig = getFirstFigure
      key match {
        case "left"   => fig.moveLeft()
        case "right"  => fig.moveRight()
        case "up"     => fig.moveUp()
        case "down"   => fig.moveDown()
        case " "      => togglePause()
        case "enter"  => enterKey()
        case "s"      => saveToFile("")
        case _ => return
      }
    } else if (_autoKeys) {
      key match {
        case " "      => togglePause()
        case "enter"  => enterKey()
        case "s"      => saveToFile("")
        case _ => return
      }
    }
  }
  /**
   * Null or None clears the handler. A non-callable value leaves the previous handler in place.
   */
  def setOnMouseClick(mc: PyObject): Unit = {
    if (mc != null && mc != Py.None) {
      if (mc.isCallable) _onMouseClick = mc
    }
    else _onMouseClick = null
  }

  def setOnKeyTyped(kt: PyObject): Unit = {
    if (kt != null && kt != Py.None) {
      if (kt.isCallable) _onKeyTyped = kt
    }
    else _onKeyTyped = null
  }

  private def dragFigure(x: Int, y: Int): Unit = {
    _mouseFigure.setPos(x, y)
    _lastToggleX = x
    _lastToggleY = y
  }

  listenTo(mouse.clicks, mouse.moves, keys)
  reactions += {
    // A press on a figure starts a drag only when no click callback is set.
    case e: MousePressed => {
      val (x, y) = mouseToXY(e.point)
      if (hasFigureOnXY(x, y) && _onMouseClick == null) {
        _mouseFigure = getFigureFromXY(x, y)
        _lastToggleX = x
        _lastToggleY = y
      } else {
        _mouseFigure = null
        doMouseClicked(x, y)
      }
    }
    case e: MouseDragged => {
      val (x, y) = mouseToXY(e.point)
      // Acting only on entry into a new cell stops a drag from toggling the same cell over and
      // over.
      if (x != _lastToggleX || y != _lastToggleY) {
        if (_mouseFigure == null) doMouseClicked(x, y)
        else dragFigure(x, y)
      }
    }
    case e: KeyTyped => {
      val ch = e.char
      // Only characters from space through 'z' are passed on, so '{', '}', '|' and '~' are
      // dropped.
      if (ch >= ' ' && ch <= 'z') doKeyTyped(ch.toString)
    }
    case e: KeyPressed => {
      e.key match {
        case Key.Left =>   doKeyTyped("left")
        case Key.Right =>  doKeyTyped("right")
        case Key.Up =>     doKeyTyped("up")
        case Key.Down =>   doKeyTyped("down")
        case Key.Enter =>  doKeyTyped("enter")
        // "escape" reaches only a key callback; the auto keys ignore it.
        case Key.Escape => doKeyTyped("escape")
        case _ =>
      }
    }
  }

  def enableAutoKeys: Unit = _autoKeys = true
  def disableAutoKeys: Unit = _autoKeys = false

  /**
   * isPaused stays true until Enter is typed, and space cannot unpause meanwhile.
   */
  def waitForEnter: Unit = {
    _pause = true
    _waitEnter = true
  }

  def isPaused: Boolean = _pause
}
