/*
 * Checks JILImage in two ways: through a Python program run by the interpreter, and through direct
 * Scala calls on small images. It covers loading, mode conversions, cropping, resizing, rotation,
 * flips, pixel maps, pasting, masks, histograms and saving. It also covers the errors for a
 * missing file, an unknown mode and saving an alpha image as JPEG.
 */
package dalririx.jil

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._

class JILImageTest {

  @Test def pythonProgramUsesImages(): Unit = {
    val dir = Files.createTempDirectory("jil").toFile
    // JILUtils converts this ABGR type, here to ARGB since it has alpha; the left half is grey 40
    // and the right half grey 200.
    val png = new BufferedImage(50, 50, BufferedImage.TYPE_4BYTE_ABGR)
    val g = png.createGraphics()
    g.setColor(new Color(200, 200, 200))
    g.fillRect(0, 0, 50, 50)
    g.setColor(new Color(40, 40, 40))
    g.fillRect(0, 0, 25, 50)
    g.dispose()
    ImageIO.write(png, "png", new File(dir, "a.png"))
    ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_3BYTE_BGR), "jpg", new File(dir, "b.jpg"))

    val output = runProgram(s"""from dalririx.jil import JILImage
                               |d = "${dir.getPath}/"
                               |img = JILImage(d + "a.png")
                               |print img.getMode(), JILImage(d + "b.jpg").getMode(), JILImage(d + "b.jpg").getFormat()
                               |grey = img.convert("L")
                               |print grey.getextrema(), grey.convert("1").getMode(), img.convert("R").getMode()
                               |c = img.crop([10, 10, 20, 20])
                               |print c.width(), c.height(), img.resize([20, 30]).height(), img.thumbnail(25, 10).width()
                               |print img.Rotate(90).width(), img.RotateExpand(90).width(), img.FlipH().getColorPixel(0, 0).getRed()
                               |print img.FlipV().getColorPixel(0, 0).getRed(), grey.invert().getextrema()
                               |print grey.point(range(255, -1, -1)).getextrema(), grey.point(lambda v: v / 2).getextrema()
                               |img.paste(c, 30, 30)
                               |img.mask(grey)
                               |print img.getColorPixel(30, 30).getRed(), img.peer().getRGB(0, 0) >> 24 & 0xff, grey.histogram()[40]
                               |print img.show().visible()
                               |img.save(d + "c.png")
                               |print JILImage(d + "c.png").width()
                               |JILImage(d + "missing.png")
                               |""".stripMargin)
    // The grey extrema are the fill values 40 and 200; inverting gives 255-200 and 255-40, i.e.
    // (55, 215), and halving gives (20, 100). The histogram counts 1250 pixels of value 40, the
    // dark half of 25 by 50.
    assertEquals(
      s"""ARGB RGB JPG
         |(40, 200) 1 R
         |10 10 30 10
         |50 51 200
         |40 (55, 215)
         |(55, 215) (20, 100)
         |40 40 1250
         |True
         |50
         |Error [18]: ValueError
         |ValueError: Image file '${dir.getPath}/missing.png' not found.
         |""".stripMargin, output)
  }

  @Test def modeConversionsAndBandMasks(): Unit = {
    val rgb = new JILImage(2, 1, "RGB")
    // 0x112233 gives red 0x11, green 0x22 and blue 0x33; each band image keeps only its own
    // channel.
    rgb.putColorPixel(0, 0, 0x112233)
    rgb.putColorPixel(1, 0, 0xffffff)
    for ((band, value) <- List("R" -> 0x110000, "G" -> 0x002200, "B" -> 0x000033)) {
      val bandImage = rgb.convert(band)
      assertEquals(band, bandImage.getMode)
      assertEquals(value, bandImage.peer.getRGB(0, 0) & 0xffffff)
    }
    // Green 0x22 is 34 and the white pixel's green is 255, so the L image of the G band ranges
    // over (34, 255).
    assertEquals("(34, 255)", rgb.convert("G").convert("L").getextrema.toString)
    assertEquals(("K", 8), { val k = rgb.convert("k"); (k.getMode, k.depth) })
    assertEquals(1, rgb.convert("1").depth)
    assertEquals(0, rgb.point(Array.range(0, 256)).peer.getRGB(0, 0) & 0xffffff)
    assertThrows(classOf[org.python.core.PyException], () => rgb.convert("XYZ"))

    val grey = new JILImage(2, 1, "L").point(Array.fill(256)(0x99))
    // putBand with B replaces only blue with the grey image's 0x99; with L it replaces all three
    // channels.
    rgb.putBand("B", grey)
    assertEquals(0x112299, rgb.peer.getRGB(0, 0) & 0xffffff)
    rgb.putBand("L", grey)
    assertEquals(0x999999, rgb.peer.getRGB(1, 0) & 0xffffff)

    val argb = new JILImage(2, 1, "ARGB")
    argb.clear(Color.red)
    val mask = new JILImage(2, 1, "L")
    mask.putColorPixel(1, 0, Color.white)
    // The first pixel, black in the mask, becomes fully transparent, while the white one stays
    // opaque red.
    argb.mask(mask)
    assertEquals(List(0, 0xffff0000), List(argb.peer.getRGB(0, 0), argb.peer.getRGB(1, 0)))
    assertEquals(1, grey.histogram(mask).__getitem__(0x99).asInt)
    val jpg = new File(Files.createTempDirectory("jil").toFile, "a.jpg").getPath
    assertThrows(classOf[org.python.core.PyException], () => argb.save(jpg))
    // 300 lies outside 0 to 255 and ends as alpha 44, i.e. 300 minus 256, as the assertion
    // expects.
    argb.putalpha(300)
    assertEquals(44, argb.peer.getRGB(1, 0) >>> 24)
    assertEquals("ARGB", new JILImage(2, 1, "P").invert().getMode)
  }
}
