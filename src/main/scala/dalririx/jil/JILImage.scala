/*
 * Wraps a java.awt BufferedImage in a PIL-style image API for Jython callers, where a mode string
 * such as "RGB", "L" or "1" stands for one of five BufferedImage types. Most operations make a
 * fresh image of the same runtime class via createInstance and draw into it through doDraw.
 * Pixel-level work goes through applyToPixels. It reads the pixels as bytes for 1- and 8-bit
 * images or as packed ARGB ints for 24- and 32-bit ones, maps each value and writes the whole
 * array back. The helper object supplies format detection, mode/type mapping, band masks and
 * side-by-side joining.
 */
package dalririx.jil

import org.python.core.{Py, PyInteger, PyList, PyObject,  PyTuple}
import java.awt.Color
import java.awt.image.{BufferedImage, DataBufferByte, Raster}
import java.io.File
import javax.imageio.ImageIO
import scala.math.{abs, cos, max, min}

private object JILImageHelper {
    /**
     * Takes the text after the last dot, lowercased, and accepts only png, gif, bmp and jpg, with
     * jpeg folded to jpg, e.g. "photo.JPEG" gives "jpg" while "a.tiff" or a name without a dot
     * gives "".
     */
    def extractFormat(filename: String): String = {
        val dotpos = filename.lastIndexOf(".")
        if (dotpos != -1) { 
            val fileExt = filename.drop(dotpos+1).toLowerCase
            if (fileExt == "png" || fileExt == "gif" || fileExt == "bmp" || fileExt == "jpg")
                return fileExt
            else if (fileExt == "jpeg")
                return "jpg"            
        } 
        ""
    }
    
    /**
     * Keep this in step with modeToType and depth.
     */
    def typeToMode(t: Int): String = {
        t match {
            case BufferedImage.TYPE_INT_RGB => "RGB"
            case BufferedImage.TYPE_INT_ARGB => "ARGB"
            case BufferedImage.TYPE_BYTE_GRAY => "L"
            case BufferedImage.TYPE_BYTE_BINARY => "1"
            case BufferedImage.TYPE_BYTE_INDEXED => "P"
            // Any other type throws, and since _mode is set from this at construction, wrapping
            // such a BufferedImage fails.
            case _ => throw JILUtils.createException("Java image mode is not supported.")
        }
    }
    
    /**
     * Case-insensitive; band letters such as "R" are not modes here and throw.
     */
    def modeToType(m: String): Int = {
        m.toUpperCase match {
            case "RGB" => BufferedImage.TYPE_INT_RGB
            case "ARGB" => BufferedImage.TYPE_INT_ARGB
            case "L" => BufferedImage.TYPE_BYTE_GRAY
            case "1" => BufferedImage.TYPE_BYTE_BINARY
            case "P" => BufferedImage.TYPE_BYTE_INDEXED
            case _ => throw JILUtils.createException(s"Image mode '$m' not available.")
        }
    }
    
    /**
     * A single band "R", "G" or "B" keeps the current RGB or ARGB type so the band can be held in
     * a colour image; from any other mode it falls to modeToType and throws. "K" gives a grayscale
     * type.
     */
    def modeToTypeExt(m: String, curMode: String): Int = {
        m.toUpperCase match {
            case "R" | "G" | "B" => curMode match {
                case "RGB" => modeToType(curMode)
                case "ARGB" => modeToType(curMode)
                case _ => modeToType(m)
            }
            case "K" => modeToType("L")
            case _ => modeToType(m)
        }        
    }
        
    // Returns (mask keeping all other bits, factor to shift a byte into the band)
    def getMask(band: String): (Int, Int) = {
        band.toUpperCase match {
            // For "G", a byte 0x7f times 0x100 is 0x7f00, exactly the bits that 0xffff00ff clears.
            case "R" => (0xff00ffff, 0x10000)
            case "G" => (0xffff00ff, 0x100)
            case "B" => (0xffffff00, 0x1)
            case "A" => (0x00ffffff, 0x1000000)
            // "L" copies the byte into all three colour bytes (0x10101) and keeps only alpha.
            case "L" => (0xff000000, 0x10101)
            // An unknown band keeps every bit and adds nothing, so putBand leaves pixels
            // unchanged.
            case _ => (0xffffffff, 0)
        }
    }    
    
    /**
     * Places the images left to right, each centred vertically, on a transparent ARGB canvas. For
     * 100x50 and 80x30 the result is 180x50 and the second image is drawn at (100, 10). A null
     * input gives null.
     */
    def joinImages(img1: BufferedImage, img2: BufferedImage): BufferedImage = {
        if (img1 == null || img2 == null) return null

        val w = img1.getWidth + img2.getWidth
        val h = max(img1.getHeight, img2.getHeight)
            
        val result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) 
        
        val g = result.getGraphics
        try {
            g.drawImage(img1, 0, (h - img1.getHeight) / 2, null);
            g.drawImage(img2, img1.getWidth, (h - img2.getHeight) / 2, null);
            result
        } finally { g.dispose }          
    }    
}

/**
 * peer holds the pixels; imgFormat is the format detected from the file name on load and is the
 * fallback format for save.
 */
class JILImage(val peer: BufferedImage, private val imgFormat: String) {
    import JILImageHelper._
    import JILUtils.createException 
    
    def this(filename: String) { 
        this(JILUtils.openBufferedImage(filename), JILImageHelper.extractFormat(filename))
    }
    
    def this(bufImage: BufferedImage) = this(bufImage, "")
    
    def this(width: Int, height: Int) = this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "")
    
    def this(width: Int, height: Int, mode: String) = this(new BufferedImage(width, height, JILImageHelper.modeToType(mode)), "")    
    
    def this(leftImage: BufferedImage, rightImage: BufferedImage) = this(JILImageHelper.joinImages(leftImage, rightImage), "")     

    /**
     * Reflection finds a public constructor of the runtime class taking a BufferedImage, so
     * operations on a subclass return that subclass; a subclass needs such a constructor.
     */
    private def createInstance(bufImage: BufferedImage) = {
        val ctor = this.getClass.getConstructor(bufImage.getClass)
        ctor.newInstance(bufImage).asInstanceOf[JILImage]
    }              
    
    private def createInstance(wd: Int, ht: Int): JILImage =
        // The new image gets peer's type, but its _mode is rebuilt from that type, so a band mode
        // such as "R" is not carried over.
        createInstance(new BufferedImage(wd, ht, peer.getType))
       
    /**
     * Starts as the mode of peer's type; convert may overwrite it with a band letter while the
     * type stays RGB or ARGB.
     */
    private var _mode = typeToMode(peer.getType)    
       
    /**
     * Set by show and repainted by invalidate.
     */
    var window: JILImageFrame = null
        
    def width: Int = peer.getWidth
    
    def height: Int = peer.getHeight
    
    def getFormat: String = imgFormat.toUpperCase
        
    def getMode: String = _mode
    
    /**
     * Bits per pixel of the underlying type; applyToPixels, invertPicture and the byte accessors
     * branch on it.
     */
    def depth: Int = peer.getType match {
        case BufferedImage.TYPE_INT_RGB => 24
        case BufferedImage.TYPE_INT_ARGB => 32
        case BufferedImage.TYPE_BYTE_GRAY | BufferedImage.TYPE_BYTE_INDEXED => 8
        case BufferedImage.TYPE_BYTE_BINARY => 1
        case _ => throw createException("Unsupported color depth.")
    }  
    
    private def getByteData: Array[Byte] = {   
        if (depth <= 8)
            // BufferedImage.getData returns a copy of the raster, so changes to this array only
            // take effect after setByteData.
            peer.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData        
        else
            null
    }     
    
    private def getIntData: Array[Int] = {
        // getRGB fills the array row by row, index y*width+x, with every pixel converted to ARGB.
        // Alpha 0xff makes opaque values negative.
        val result = Array.ofDim[Int](width * height)
        peer.getRGB(0, 0, width, height, result, 0, width)
        result
    }    
    
    private def setByteData(data: Array[Byte]): Unit = depth match {
        // A 1-bit image is rebuilt as a packed raster with one bit per pixel from the packed
        // bytes.
        case 1 => 
            val dataBuffer = new DataBufferByte(data, data.length)
            val raster = Raster.createPackedRaster(dataBuffer, width, height, 1, null)
            peer.setData(raster)
        case _ => 
            // Other byte depths copy the data into a fresh raster of the same layout and replace
            // the whole image data.
            val raster = peer.getData.createCompatibleWritableRaster()
            raster.setDataElements(0, 0, width, height, data)
            peer.setData(raster)
    }
    
    private def setIntData(data: Array[Int]): Unit = {
        // setRGB converts the ARGB values back into peer's own type, so alpha is dropped for RGB
        // images.
        peer.setRGB(0, 0, width, height, data, 0, width)        
    }
    
    /**
     * f gets the pixel index and the value, and returns the new value. For 8-bit images the value
     * is the unsigned byte, 0 to 255.
     */
    private def applyToPixels(f: (Int, Int) => Int): Unit = depth match {
        case 1 => 
            // Each byte packs eight pixels, most significant bit first
            val imgData = getByteData
            // Rows start on a new byte, so the index i*8+j equals x+y*width only when width is a
            // multiple of 8; f must return 0 or 1, or the extra bits spill into the neighbouring
            // pixels.
            for (i <- 0 to imgData.length - 1) {
                var x = imgData(i).toInt
                var y = 0
                for (j <- 0 to 7) {
                    // Bit 7 of the shifted value is read before each shift, so byte 0xA0 yields 1,
                    // 0, 1, 0, 0, 0, 0, 0 in that order.
                    val b = (x >> 7) & 1
                    x = x << 1                    
                    y = (y << 1) | f(i*8+j, b) 
                }
                imgData(i) = y.toByte
            }
            setByteData(imgData)
        case 8 => 
            val imgData = getByteData
            for (i <- 0 to imgData.length - 1) 
                // toByte keeps the low eight bits of f's result, so 256 is stored as 0.
                imgData(i) = f(i, imgData(i) & 0xff).toByte
            setByteData(imgData)   
        case 24 | 32 =>
            val imgData = getIntData
            for (i <- 0 to imgData.length - 1) 
                imgData(i) = f(i, imgData(i))                                
            setIntData(imgData)  
    }       
        
    /**
     * Creates an empty image of the target type, records the requested mode, and fills it. A band
     * image going to "L" has its band copied as gray; every other pair lets Java2D convert the
     * colours while drawing.
     */
    def convert(newMode: String): JILImage = {        
        val newType = modeToTypeExt(newMode, _mode)
        val result = createInstance(new BufferedImage(width, height, newType))
        if (result != null) {
            result._mode = newMode.toUpperCase            
            result._mode match {
                case "L" if _mode=="R" || _mode=="G" || _mode=="B" =>
                    result.rgbBandToGray(this)
                case _ =>
                    result.doDraw(g => g.drawImage(peer, 0, 0, null))                                
            }
            newMode.toUpperCase match {
                case "R" | "G" | "B" =>
                    // For "R", 0xff000000 | ~0xff00ffff gives 0xffff0000, so pixel 0xff123456
                    // becomes 0xff120000 with only alpha and red left.
                    val filterMask = 0xff000000 | ~getMask(newMode)._1
                    result.applyToPixels((i, x) => { 
                        x & filterMask
                    })
                case _ =>
                
            }
        }
        result
    }    
    
    /**
     * Runs on the new 8-bit gray image. Only one colour byte of the band source is non-zero, so
     * OR-ing the three bytes recovers it. 0xff120000 gives 0x12, because c>>16 is 0xffffff12 and
     * the lower bytes are 0.
     */
    private def rgbBandToGray(source: JILImage): Unit = {
        def rgbToL(c: Int): Int = (c | (c >> 8) | (c >> 16)) & 0x000000ff
            
        val srcData = source.getIntData
        
        applyToPixels((i, x) => rgbToL(srcData(i)))
    }
    
    /**
     * Other band images are first converted to "L" and the call repeats. Writing only happens when
     * this image is RGB or ARGB and the sizes match; otherwise nothing changes.
     */
    def putBand(band: String, bandImage: JILImage): Unit = bandImage._mode match {
        case "L" =>            
            if (peer.getType == BufferedImage.TYPE_INT_ARGB || peer.getType == BufferedImage.TYPE_INT_RGB) 
                if (width == bandImage.width && height == bandImage.height) {
                    val (mask, factor) = getMask(band)
                
                    val bandData = bandImage.getByteData
                    // The unsigned byte times the factor lands in the band, e.g. for "R" 200 *
                    // 0x10000 = 0x00C80000; a sign-extended byte would borrow from the lower bands
                    // of "L".
                    applyToPixels((i, x) => x & mask | (((bandData(i) & 0xff) * factor) & ~mask))
                }                                        
        case _ =>
            putBand(band, bandImage.convert("L"))        
    }                        
    
    def copy(): JILImage = {
        val result = createInstance(width, height)
        // Java2D drawing into a blank image of the same type yields an independent copy of the
        // pixels.
        result.doDraw(g => g.drawImage(peer, 0, 0, null))
        result
    }    
    
    /**
     * bbox holds corners x1, y1, x2, y2; any other length returns null instead of throwing.
     */
    def crop(bbox: Array[Int]): JILImage = {
        if (bbox.length == 4) 
            crop(bbox(0), bbox(1), bbox(2), bbox(3))
        else
            null
    }
    
    def crop(x1: Int, y1: Int, x2: Int, y2: Int): JILImage = {
        // (10, 20, 50, 60) gives a 40x40 image; a box reaching outside the image makes getSubimage
        // throw.
        val result = createInstance(x2 - x1, y2 - y1)
        result.doDraw(g => g.drawImage(peer.getSubimage(x1, y1, x2 - x1, y2 - y1), 0, 0, null))
        result
    }
    
    def resize(size: Array[Int]): JILImage = {
        if (size.length == 2) 
            resize(size(0), size(1))
        else
            throw createException("Size-argument must contain two positive numbers.")
    }
    
    def resize(wd: Int, ht: Int): JILImage = {
        if (wd > 0 && ht > 0) {
            val result = createInstance(wd, ht)
            result.doDraw{g => 
                // 200x100 resized to 100x100 scales by 0.5 horizontally and 1.0 vertically before
                // drawing.
                g.scale(wd.toDouble/width, ht.toDouble/height)
                g.drawImage(peer, 0, 0, null)
            }
            result            
        } else throw createException("Size-argument must contain two positive numbers.")
    }
        
    def thumbnail(size: Array[Int]): JILImage = {
        if (size.length == 2) 
            thumbnail(size(0), size(1))
        else
            throw createException("Size-argument must contain two positive numbers.")
    }
    
    def thumbnail(wd: Int, ht: Int): JILImage = {
        if (wd > 0 && ht > 0) {
            // The smaller ratio keeps the aspect ratio and may enlarge. 400x200 into 100x100 uses
            // 0.25 and gives 100x50, while 1000x1 into 10x10 truncates the height to 0 and resize
            // throws.
            val factor = min(wd.toDouble/width, ht.toDouble/height)
            resize((width * factor).toInt, (height * factor).toInt)        
        } else throw createException("Size-argument must contain two positive numbers.")
    }    
    
    def Rotate(angle: Double): JILImage = {
        val result = createInstance(width, height)
        result.doDraw{g => 
            // The angle is negated, so positive degrees turn counter-clockwise on screen about the
            // centre; corners outside the same-size canvas are cut off.
            g.rotate((-angle).toRadians, width/2, height/2)
            g.drawImage(peer, 0, 0, null)
        }
        result
    }
    
    def RotateExpand(angle: Double): JILImage = {    
        val a = angle.toRadians
        val c = cos(a)
        val s = math.sin(a)
    
        // Width and height are the bounding box of the rotated rectangle plus one. At 90 degrees,
        // 100x50 gives about 51x101.
        val wd = (max(abs(c*width + s*height), abs(c*width - s*height))+1).toInt
        val ht = (max(abs(c*height - s*width), abs(c*height + s*width))+1).toInt
        
        val result = createInstance(wd, ht)
        result.doDraw{g => 
            g.rotate(-a, wd/2, ht/2)
            // The source is centred on the larger canvas and turned about the canvas centre.
            g.drawImage(peer, (wd-width)/2, (ht-height)/2, null)
        }
        result
    }
    
    def FlipH: JILImage = {
        val result = createInstance(width, height)
        result.doDraw{g => 
            // Swapping the source x corners mirrors left to right; FlipV below swaps the y corners
            // instead.
            g.drawImage(peer, 0, 0, width, height, width, 0, 0, height, null)
        }
        result
    }
    
    def FlipV: JILImage = {
        val result = createInstance(width, height)
        result.doDraw{g => 
            g.drawImage(peer, 0, 0, width, height, 0, height, width, 0, null)
        }
        result
    }
    
    def invert(): JILImage = {
        // Palette images are converted to ARGB first, because inverting the raw palette indices
        // would not invert the colours.
        val result = if (_mode == "P") convert("ARGB") else copy()
        result.invertPicture()
        result
    }
    
    private def invertPicture(): Unit = depth match {
        case 1 | 8 =>
            val imgData = getByteData
            for (i <- 0 to imgData.length - 1) 
                // Flipping every bit maps gray v to 255-v and swaps 0 and 1 in binary images.
                imgData(i) = (~imgData(i)).toByte                    
            setByteData(imgData)                        
        case _ =>  
            applyToPixels { (i, x) =>
                val alpha = x & 0xff000000
                val rgb = x & 0x00ffffff
                // Colour pixels keep their alpha; ~rgb also sets the top byte, but the alpha bits
                // are OR-ed over it.
                alpha | (~rgb)
            }
    }
    
    def point(a: Array[Int]): JILImage = {
        if (a.length > 1) {
            val result = copy
            // Values outside the table map to 0; that includes colour pixels with alpha, which are
            // negative.
            result.applyToPixels((i, x) => if (x >= 0 && x < a.length) a(x) else 0)
            result
        } else
            throw createException("Array needs at least two entries.")
    }    
    
    def point(f: PyObject): JILImage = {
        if (f != null && f.isCallable) {
            val result = copy
            // The Python callable gets each pixel value in the form applyToPixels passes it and
            // must return something asInt accepts.
            result.applyToPixels((i, x) => f.__call__(new PyInteger(x)).asInt)
            result
        } else
            throw createException("Function required.")        
    }
    
    def paste(subImage: JILImage, x: Int, y: Int): Unit = {
        val g = peer.getGraphics
        try {
            // The sub-image's alpha is blended over this image in place.
            g.drawImage(subImage.peer, x, y, null)
        } finally { g.dispose }        
    }
    
    def paste(subImage: JILImage, bbox: Array[Int]): Unit = {
        if (bbox.length >= 2) {
            paste(subImage, bbox(0), bbox(1))
        } else
            throw createException("BBox-argument requires at least 2 numbers.")
    }    
    
    def paste(color: Color, bbox: Array[Int]): Unit = {
        if (bbox.length == 4) {
            doDraw{g => 
                g.setColor(color)
                // Unlike crop, bbox here is x, y, width and height, as fillRect expects.
                g.fillRect(bbox(0), bbox(1), bbox(2), bbox(3))
            }
        } else
            throw createException("BBox-argument requires exactly 4 numbers.")              
    }
    
    def clear(color: Color): Unit = doDraw{g => 
        g.setColor(color)
        g.fillRect(0, 0, width, height)
    }    
    
    def makeTransparent: Unit = depth match {
        case 32 => 
            val data = getIntData
            for (i <- 0 to data.length - 1) 
                // Every 32-bit pixel becomes 0, transparent black; other depths stay unchanged.
                data(i) = 0                                    
            setIntData(data)        
        case _ =>
    }
    
    def makeTransparent(c: Color): Unit = depth match {
        case 32 =>
            val clr = c.getRGB & 0x00ffffff
            // Colours match on RGB alone, whatever their alpha.
            applyToPixels((i, x) => if ((x & 0x00ffffff) == clr) 0 else x)
        case _ =>
    }
    
    def replaceColor(oldColor: Color, newColor: Color): Unit = {
        replaceColor(oldColor.getRGB, newColor.getRGB)
    }
    
    def replaceColor(oldClr: Int, newClr: Int): Unit = {
        if (depth >= 24) {
            val data = getIntData
            val oldColor = oldClr & 0x00ffffff
            for (i <- 0 to data.length - 1) 
                // The match ignores alpha, but the whole newClr is written, alpha included;
                // Color.getRGB of an opaque colour carries alpha 0xff.
                if ((data(i) & 0x00ffffff) == oldColor) data(i) = newClr                                                    
            setIntData(data)        
        } 
    }
    
    def mask(maskImage: JILImage): Unit = maskImage._mode match {
        // "1" masks are turned into "L" first; other modes and size mismatches leave the image
        // unchanged.
        case "1" => mask(maskImage.convert("L"))
        case "L" =>
            if (maskImage.width == width && maskImage.height == height && depth >= 24) {
                val maskData = maskImage.getByteData
                        
                // The mask byte becomes the alpha and a zero byte clears the pixel. Mask 128 turns
                // 0xff336699 into 0x80336699, as the sign-extended bits of the byte shift out past
                // bit 31.
                applyToPixels((i, x) => if (maskData(i) != 0) (x & 0x00ffffff) | (maskData(i) << 24) else 0)                                                    
            }
        case _ =>
    }
    
    def putalpha(alphaImage: JILImage): Unit = {
        mask(alphaImage)
    }
    
    def putalpha(alphaValue: Int): Unit = depth match {
        case 32 => 
            val imgData = getIntData            
            // Only the low byte counts, e.g. 300 gives alpha 44.
            val mask = (alphaValue & 0x000000ff) << 24
            for (i <- 0 to imgData.length - 1) 
                imgData(i) = (imgData(i) & 0x00ffffff) | mask                                                    
            setIntData(imgData)        
        case _ =>
    }    
    
    def getextrema: PyObject = {
        // Only 8-bit images, gray or palette, are measured; palette images report raw indices.
        if (depth != 8) return Py.None
        
        val imgData = getByteData
        
        var imgMin = 255
        var imgMax = 0
        
        for (i <- 0 to imgData.length - 1) {
            // Bytes are signed, so adding 256 to negative ones gives the unsigned 0 to 255 value.
            val x = if (imgData(i) < 0) imgData(i)+256 else imgData(i)
            if (x < imgMin) imgMin = x
            if (x > imgMax) imgMax = x
        }
        
        new PyTuple(Array[PyObject](new PyInteger(imgMin), new PyInteger(imgMax)):_*)
    }
    
    def histogram: PyObject = {
        if (depth != 8) return Py.None
        
        val imgData = getByteData
        
        val data = Array.ofDim[Int](256)
        
        for (i <- 0 to imgData.length - 1) {
            val idx = imgData(i)
            // Each bucket counts the pixels of one unsigned value, so the list always has 256
            // entries.
            if (idx < 0) data(256+idx) = data(256+idx) + 1 else data(idx) = data(idx) + 1  
        }
        
        val result = Array.ofDim[PyObject](256)
        
        for (i <- 0 to data.length-1) 
            result(i) = new PyInteger(data(i))
            
        new PyList(result)
    }
    
    def histogram(mask: JILImage): PyObject = {
        if (depth != 8) return Py.None
        
        // mask() on an opaque white image leaves a pixel non-zero exactly where the mask keeps it;
        // only those pixels are counted.
        val maskedImage = new JILImage(width, height, "ARGB")
        maskedImage.clear(Color.white)
        maskedImage.mask(mask)
        // A mask of another size leaves the white image unchanged, so every pixel is counted.
        val kept = maskedImage.getIntData
        val imgData = getByteData
        val data = Array.ofDim[Int](256)
        for (i <- 0 to imgData.length - 1 if kept(i) != 0)
            data(imgData(i) & 0xff) += 1
        new PyList(data.map(new PyInteger(_): PyObject))
    }
    
    def invalidate(): Unit = if (window != null) window.repaint
    
    def show(): JILImageFrame = {
        // Each call opens a new frame and replaces the one invalidate repaints.
        window = new JILImageFrame(peer)
        window.show
        window
    }
    
    def save(filename: String): Unit = save(filename, "")
    
    def save(filename: String, format: String):Unit = {
        val file = new File(filename)        
        // An empty format comes from the file name; if that is empty too, saveToFile falls back to
        // the load format and then to png.
        if (format == "")
            saveToFile(file, extractFormat(filename))
        else
            saveToFile(file, format.toLowerCase)
    }
    
    private def saveToFile(file: File, format: String): Unit =
        if (file != null) {
            // ImageIO returns false when no writer takes the format or the image, e.g. ARGB as jpg.
            val written = if (format == "")
                if (imgFormat == "") 
                    ImageIO.write(peer, "png", file)
                else
                    ImageIO.write(peer, imgFormat, file)
            else ImageIO.write(peer, format, file)
            if (!written) throw createException("Image could not be saved to '" + file.getPath + "'.")
        }              
    
    /**
     * Color(int) ignores the top byte, so the returned colour is always opaque.
     */
    def getColorPixel(x: Int, y: Int): Color = new Color(peer.getRGB(x, y))
    
    def putColorPixel(x: Int, y: Int, c: Color): Unit = peer.setRGB(x, y, c.getRGB)
    
    def putColorPixel(x: Int, y: Int, c: Int): Unit = peer.setRGB(x, y, c)
    
    /**
     * The graphics context is disposed even when the drawing throws.
     */
    private def doDraw(draw: swing.Graphics2D => Unit): Unit = {
        val g = peer.createGraphics
        try {draw(g)} finally {g.dispose}
    }              
}
