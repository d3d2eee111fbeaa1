package dalririx.jil

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

import org.python.core.{Py, PyException}

object JILUtils {

  def getVersion: String = "1.0"

  /**
   * The error that a Python caller of JILImage sees.
   */
  def createException(msg: String): PyException = Py.ValueError(msg)

  /**
   * Reads an image file. Types that JILImage does not handle, such as most PNG and JPEG files
   * give, are converted to ARGB or RGB.
   */
  def openBufferedImage(filename: String): BufferedImage = {
    val file = new File(filename)
    if (!file.isFile) throw createException("Image file '" + filename + "' not found.")
    val image = ImageIO.read(file)
    if (image == null) throw createException("Image file '" + filename + "' has an unknown format.")
    image.getType match {
      case BufferedImage.TYPE_INT_RGB | BufferedImage.TYPE_INT_ARGB | BufferedImage.TYPE_BYTE_GRAY |
           BufferedImage.TYPE_BYTE_INDEXED => image
      case BufferedImage.TYPE_BYTE_BINARY if image.getColorModel.getPixelSize == 1 => image
      case _ =>
        val newType = if (image.getColorModel.hasAlpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val result = new BufferedImage(image.getWidth, image.getHeight, newType)
        val g = result.createGraphics
        try g.drawImage(image, 0, 0, null) finally g.dispose()
        result
    }
  }
}
