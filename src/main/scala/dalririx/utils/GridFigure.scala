package dalririx.utils

import java.awt.Graphics2D

/**
 * A figure in one cell of a JythonGrid. The shape "square" draws a square; any other shape a
 * circle.
 */
class GridFigure(val grid: JythonGrid) {

  private var _posX = 0
  private var _posY = 0

  var shape = ""
  var visible = true

  def posX: Int = _posX
  def posY: Int = _posY

  def setPos(x: Int, y: Int): Unit = {
    _posX = x
    _posY = y
    grid.repaint()
  }

  private def moveBy(dx: Int, dy: Int): Unit =
    if (grid.canGo(_posX + dx, _posY + dy)) setPos(_posX + dx, _posY + dy)

  def moveLeft(): Unit = moveBy(-1, 0)
  def moveRight(): Unit = moveBy(1, 0)
  def moveUp(): Unit = moveBy(0, -1)
  def moveDown(): Unit = moveBy(0, 1)

  def paint(g: Graphics2D): Unit = {
    val cs = grid.cellSize
    val margin = cs / 6
    val (x, y, size) = (_posX * cs + 1 + margin, _posY * cs + 1 + margin, cs - 1 - 2 * margin)
    shape.toLowerCase match {
      case "square" => g.fillRect(x, y, size, size)
      case _ => g.fillOval(x, y, size, size)
    }
  }
}
