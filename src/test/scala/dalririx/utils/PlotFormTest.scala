/*
 * Renders plot panels into off-screen images and inspects pixel colours to check how functions are
 * sampled and drawn. Curves come from Python lambdas, either inside a program run through the
 * console or evaluated by a separate PythonInterpreter and added on the event thread. Colours are
 * compared after masking off the alpha byte.
 */
package dalririx.utils

import java.awt.image.BufferedImage

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.python.core.PyException
import org.python.util.PythonInterpreter

import dalririx.TestSupport._

class PlotFormTest {

  @Test def pythonProgramPlotsFunctionsWithAPole(): Unit = {
    // 1 / x is drawn in red; red pixels on both sides of centerX show that both branches around
    // the pole at zero are drawn, and the final print shows the program was not stopped by it.
    val output = runProgram("""from dalririx.utils import PlotForm
                              |from java.awt import Color
                              |from java.awt.image import BufferedImage
                              |p = PlotForm()
                              |p.add(lambda x: x * x)
                              |p.add(lambda x: 1 / x, Color.red)
                              |p.show()
                              |panel = p.plotPanel()
                              |img = BufferedImage(panel.width(), panel.height(), BufferedImage.TYPE_INT_RGB)
                              |g = img.createGraphics()
                              |g.setClip(0, 0, img.getWidth(), img.getHeight())
                              |panel.paint(g)
                              |red = [x for x in range(img.getWidth()) for y in range(img.getHeight()) if img.getRGB(x, y) & 0xffffff == 0xff0000]
                              |print panel.width() >= 200, min(red) < panel.centerX() < max(red)
                              |""".stripMargin)
    assertEquals("True True\n", output)
  }

  private def plottedPoints(form: PlotForm): Seq[(Int, Int)] = onEDT {
    val panel = form.plotPanel
    val img = new BufferedImage(panel.width, panel.height, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setClip(0, 0, panel.width, panel.height)
    panel.paint(g)
    // Collects every pixel in colour 0xff33ff, the colour the tests below expect for a curve added
    // without one.
    for (x <- 0 until panel.width; y <- 0 until panel.height if (img.getRGB(x, y) & 0xffffff) == 0xff33ff) yield (x, y)
  }

  @Test def samplingSkipsValueErrorsAndPassesOtherErrorsOn(): Unit = {
    val python = new PythonInterpreter
    val form = onEDT(new PlotForm)
    // sqrt raises ValueError for negative x; those samples are skipped, so all plotted columns lie
    // at or right of centerX.
    onEDT(form.add(python.eval("lambda x: __import__('math').sqrt(x)")))
    val columns = plottedPoints(form).map(_._1)
    // The panel places its origin on the first paint.
    val center = form.plotPanel.centerX
    assertTrue(center > 0 && columns.nonEmpty && columns.min >= center, s"$center $columns")
    // A NameError is not skipped: it comes out of add as a PyException.
    assertThrows(classOf[PyException], () => form.add(python.eval("lambda x: undefined_name")))
  }

  @Test def poleSegmentsEndBesideThePoleAndTheCurveReachesTheRightEdge(): Unit = {
    val form = onEDT(new PlotForm)
    onEDT(form.add(new PythonInterpreter().eval("lambda x: 0.5 / x")))
    // A tenth of a unit beside the pole, 0.5 / x is 5 units, 50 px from the axis.
    val pole = plottedPoints(form)
    val centerY = form.plotPanel.centerY
    // Every curve pixel stays within that 50 px band around centerY.
    assertTrue(pole.forall { case (_, y) => math.abs(y - centerY) <= 50 }, pole.toString)
    // With the origin left of the panel, the samples still run to the last tick.
    onEDT(form.plotPanel.centerX = -100)
    // The rightmost curve pixel lies within 20 px of the panel's right edge.
    assertTrue(plottedPoints(form).map(_._1).max >= form.plotPanel.width - 20)
  }
}
