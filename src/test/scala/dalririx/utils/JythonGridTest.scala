/*
 * Checks the grid from two sides: a Python program driving the grid window through Jython, and
 * Scala code loading a hand-written grid file directly. The Python test sends key and mouse events
 * to the grid's Swing peer, assuming 36-pixel cells, and reads back figure positions and cell
 * values. The file test covers the text format: comment lines, a tjgrid header giving columns,
 * rows and cell size, indented rows with trailing comments, and figure lines with or without a
 * shape.
 */
package dalririx.utils

import java.io.{File, FileWriter}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._

class JythonGridTest {

  @Test def pythonProgramPlaysOnTheGrid(): Unit = {
    val file = File.createTempFile("grid", ".txt")
    // loadFromFile(1) runs from the program's thread while the latch keeps the event thread busy,
    // and invokeAndWait(lambda: None) then waits for queued GUI work, so the size checks see the
    // finished layout; 12 * 36 + 1 is twelve 36-pixel columns plus one pixel. Clicks land at x *
    // 36 + 5, y * 36 + 5, inside cell (x, y).
    val output = runProgram(s"""from dalririx.utils import JythonGridWindow
                               |from java.awt.event import KeyEvent, MouseEvent
                               |from java.util.concurrent import CountDownLatch
                               |from javax.swing import SwingUtilities
                               |w = JythonGridWindow()
                               |grid = w.grid()
                               |w.show()
                               |SwingUtilities.invokeAndWait(lambda: w.peer().getPreferredSize())
                               |busy = CountDownLatch(1)
                               |SwingUtilities.invokeLater(lambda: busy.await())
                               |grid.loadFromFile(1)
                               |busy.countDown()
                               |SwingUtilities.invokeAndWait(lambda: None)
                               |print grid.peer().getParent().getExtentSize() == grid.peer().getPreferredSize(), grid.peer().getPreferredSize().width == 12 * 36 + 1
                               |fig = grid.getFirstFigure()
                               |print grid.colCount(), grid.rowCount(), grid.getFiguresCount(), fig.posX(), fig.posY()
                               |def key(code):
                               |    grid.peer().dispatchEvent(KeyEvent(grid.peer(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED))
                               |def click(x, y):
                               |    grid.peer().dispatchEvent(MouseEvent(grid.peer(), MouseEvent.MOUSE_PRESSED, 0, 0, x * 36 + 5, y * 36 + 5, 1, False))
                               |key(KeyEvent.VK_DOWN)
                               |key(KeyEvent.VK_RIGHT)
                               |print fig.posX(), fig.posY()
                               |click(2, 1)
                               |print grid.getCellValue(2, 1)
                               |clicked = []
                               |grid.setOnMouseClick(lambda x, y: clicked.append((x, y)))
                               |click(3, 1)
                               |print clicked, grid.getCellValue(3, 1)
                               |grid.setCellValue(5, 5, 2)
                               |grid.saveToFile("${file.getPath}")
                               |saved = grid.getCellValueStr()
                               |grid.setCellValue(5, 5, 0)
                               |fig.setPos(9, 9)
                               |grid.loadFromFile("${file.getPath}")
                               |print grid.getCellValueStr() == saved, grid.getFiguresCount(), grid.getFirstFigure().posY()
                               |""".stripMargin)
    // Grid 1 has 12 columns, 9 rows and one figure at (1, 1); down moves it to (1, 2) and right
    // leaves it there. A click with no handler sets cell (2, 1) to 1, while after setOnMouseClick
    // the callback gets (3, 1) and the cell stays 0. Reloading the saved file restores the cells
    // and puts the figure back at posY 2, undoing setCellValue(5, 5, 0) and setPos(9, 9).
    assertEquals("True True\n12 9 1 1 1\n1 2\n1\n[(3, 1)] 0\nTrue 1 2\n", output)
  }

  @Test def gridFilesHaveAHeaderCommentsAndFigureLines(): Unit = {
    val file = File.createTempFile("grid", ".txt")
    val writer = new FileWriter(file)
    // Row 0 has only three values and figure 0 0 has no shape name; blank lines and # comments are
    // mixed in.
    writer.write("# a comment\n\ntjgrid 4 3 20  # header\n1 0 2 # row 0\n   0 128 0 1\nfigure 2 1 square\nfigure 0 0\n1 1 1 1\n")
    writer.close()
    val grid = new JythonGrid(null)
    grid.loadFromFile(file.getPath)
    assertEquals((4, 3, 20), (grid.colCount, grid.rowCount, grid.cellSize))
    // The short first row is padded with 0 to the header's four columns.
    assertEquals("1 0 2 0\n0 128 0 1\n1 1 1 1", grid.getCellValueStr)
    assertEquals(2, grid.getFiguresCount)
    assertEquals(("square", 2, 1), { val f = grid.getFirstFigure; (f.shape, f.posX, f.posY) })
    // A figure line without a shape yields an empty shape string.
    assertEquals("", grid.getFigureFromXY(0, 0).shape)
    // (0, 2) holds 1 in the last row and column 4 lies past the four columns, so both are blocked,
    // while (1, 0) holds 0 and can be entered.
    assertFalse(grid.canGo(0, 2))
    assertFalse(grid.canGo(4, 0))
    assertTrue(grid.canGo(1, 0))

    val noHeader = File.createTempFile("grid", ".txt")
    val writer2 = new FileWriter(noHeader)
    writer2.write("1 1 1 1\n")
    writer2.close()
    grid.loadFromFile(noHeader.getPath)
    // A file without a tjgrid header leaves the grid as it was: the earlier cells are still there.
    assertEquals("1 0 2 0\n0 128 0 1\n1 1 1 1", grid.getCellValueStr)
  }
}
