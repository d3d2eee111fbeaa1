/*
 * Draws axes with a tick every 10 px around a movable origin (centerX, centerY), then paints each
 * added PlotFunction on top. The functions read minX, maxX, startXpos and centerY from the panel
 * to place their samples. Dragging pans the origin and a double click recentres it. Each paint
 * first shifts the origin by half of any size change.
 */
package dalririx.utils

import scala.swing._
import scala.swing.event._

import java.awt.{ Graphics2D, Dimension, Color, Point }
import org.python.core.PyObject
import dalririx.gui.TJFrame

class PlotPanel(parent: TJFrame) extends Panel {

  var _bgcolor: Color = Color.black
  var _axescolor: Color = new Color(0x99, 0x99, 0x99) 

  def bgColor_=(c: Color) {
    _bgcolor = c
    repaint
  }

  def bgColor = _bgcolor

  def axesColor_=(c: Color) {
    _axescolor = c
    repaint
  }

  def axesColor = _axescolor

  def width = size.width
  def height = size.height

  minimumSize = new Dimension(200, 200)
  preferredSize = minimumSize

  /**
   * These start from the size at construction, and updateSize compares against them on every
   * paint.
   */
  private var lastWidth = width
  private var lastHeight = height

  private var _centerX = width / 2
  private var _centerY = height / 2

  def centerX = _centerX
  def centerY = _centerY

  def centerX_=(x: Int) {
    _centerX = x
    repaint
  }

  def centerY_=(y: Int) {
    _centerY = y
    repaint
  }
  
  /**
   * This gives the x of the first tick: the 10 px grid through centerX, moved right by 10 when it
   * would land below 5.
   */
  def startXpos = {
    var result = centerX % 10
    if (result < 5) result += 10
    result
  }

  /**
   * One unit is 10 px, so this is the unit at the first tick: centerX 123 gives (13 - 123) / 10 =
   * -11. maxX is the unit at the last tick, minX plus the ticks that follow the first.
   */
  def minX = (startXpos - centerX) / 10
  /**
   * With width 400 and centerX 123, startXpos 13 and minX -11 give maxX = -11 + 382 / 10 = 27.
   */
  def maxX = minX + (width - startXpos - 5) / 10

  def centerTo(x: Int, y: Int) {
    _centerX = x
    _centerY = y
    repaint
  }

  def centerToMiddle() {
    _centerX = width / 2
    _centerY = height / 2
    repaint
  }

  // Keeps the origin at the same relative position when the panel is resized
  private def updateSize() {

    if (width != lastWidth) {
      // Halving uses integer division, so widening by 11 px moves the origin by 5.
      _centerX += (width - lastWidth) / 2
      lastWidth = width
    }

    if (height != lastHeight) {
      _centerY += (height - lastHeight) / 2
      lastHeight = height
    }
  }

  private var functions: List[PlotFunction] = Nil

  def add(f: PlotFunction) {
    // PlotFunction does not override equality, so only the same instance counts as already added.
    // New functions go to the front, so they are painted first, beneath older ones.
    if (f != null && !functions.contains(f)) {
      functions = f :: functions
      repaint
    }
  }

  override def paint(g: Graphics2D) {
    updateSize
    doPaint(g, width, height, centerX, centerY)
  }

  def doPaint(g: Graphics2D, wd: Int, ht: Int, cX: Int, cY: Int) {

    val cr = g.getClipBounds();
    g.setColor(bgColor)
    // Only the clip rectangle is filled, so a partial repaint leaves the rest of the panel as it
    // was.
    g.fillRect(cr.x, cr.y, cr.width, cr.height)

    g.setColor(axesColor)
    g.drawLine(0, centerY, wd, centerY)
    g.drawLine(centerX, 0, centerX, ht)

    var x = centerX % 10
    if (x < 5) x += 10
    // Ticks are 3 px long and stop 5 px before the far edge.
    while (x < wd - 5) {
      g.drawLine(x, centerY - 1, x, centerY + 1)
      x += 10
    }

    var y = centerY % 10
    if (y < 5) y += 10
    while (y < ht - 5) {
      g.drawLine(centerX - 1, y, centerX + 1, y)
      y += 10
    }

    functions foreach { _.paint(g) }

  }

  private var lastDragPoint: Point = null 

  listenTo(mouse.clicks, mouse.moves)

  private def dragTo(pt: Point) {
     // The first drag event after a release only records the point, and later events move the
     // origin by the mouse delta.
     if (lastDragPoint != null) {
       val deltaX = pt.x - lastDragPoint.x
       val deltaY = pt.y - lastDragPoint.y
       centerTo(centerX + deltaX, centerY + deltaY)
     } 
    lastDragPoint = pt
  }

  reactions += {
    case e: MouseClicked => if (e.clicks == 2) centerToMiddle
    case e: MouseDragged => dragTo(e.point)
    case e: MouseReleased => lastDragPoint = null
  }
}

class PlotForm extends TJFrame {
  lazy val plotPanel = new PlotPanel(this)
  contents = plotPanel
  title = "Plot"
  
  /**
   * A non-callable f still yields a PlotFunction, which is added but stays empty.
   */
  def add(f: PyObject): PlotFunction = {
    val result = new PlotFunction(plotPanel, f)
    plotPanel add result
    result
  }
  
  def add(f: PyObject, c: Color): PlotFunction = {
    val result = new PlotFunction(plotPanel, f)
    result.color = c
    plotPanel add result
    result
  }
  
  def setColor(bgColor: Color, axesColor: Color) {
    plotPanel.bgColor = bgColor
    plotPanel.axesColor = axesColor
  }
}
