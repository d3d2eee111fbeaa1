package dalririx.jil

import java.awt.image.BufferedImage
import javax.swing.ImageIcon

import scala.swing.Label
import dalririx.gui.TJFrame

/**
 * Shows an image at its size; repaint shows the changes made to it.
 */
class JILImageFrame(image: BufferedImage) extends TJFrame {
  title = "Image " + image.getWidth + "x" + image.getHeight
  contents = new Label { icon = new ImageIcon(image) }
}
