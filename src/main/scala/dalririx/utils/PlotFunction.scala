/*
 * Wraps a Python callable as a curve on a PlotPanel. Setting the function samples it at each half
 * unit of the panel's visible range into a cache, and paint draws that cache as 5 px segments,
 * sampling again first if the range has moved. Division by zero is cached as infinity so paint can
 * draw toward a pole, while NaN and value errors leave gaps.
 */
package dalririx.utils

import java.awt.{ Graphics2D, Color }

import org.python.core.{ PyObject, PyFloat, PyException }

import dalririx.jython.{ JythonError, JythonErrorCode }

class PlotFunction(val parent: PlotPanel) {

  def this(parent: PlotPanel, f: PyObject) {
    this(parent)
    // The primary constructor has already set every field, so the setter samples f against the
    // current panel range straight away.
    function = f
  }

  private var _color = new Color(0xFF, 0x33, 0xFF)
  private var _function: PyObject = null
   
  def color = _color
  def color_=(c: Color) {
    _color = c
    parent.repaint
  }

  def function = _function
  def function_=(f: PyObject) {
    // Null clears the curve. A callable is stored only once sampling returns, so any other
    // PyException leaves the previous function and cached values in place. Anything not callable
    // is ignored.
    if (f == null) {
      _function = null
      values = Array.empty[Option[Double]]
      parent.repaint
    } else {
      if (f.isCallable && recalculate(f)){
        _function = f
        parent.repaint
      }
    }
  }

  def isEmpty = _function == null

  // Division by zero yields infinity, a value error yields no value
  private def evalF(f: PyObject, x: Double): Option[Double] = {
     try {
        val result = f.__call__(new PyFloat(x)).asDouble
        if (result.isNaN) None else Some(result)
      } catch {
        case e: PyException => {
          val er = new JythonError(e.toString) 
          if (er.errorCode == JythonErrorCode.ZeroDivision) Some(Double.PositiveInfinity)
          else if (er.errorCode == JythonErrorCode.ValueError) None
          else throw e
        }
      }
  }
 
  private def evalFunction(x: Double): Option[Double] = {
     val result = evalF(function, x)
     // Unlike evalF, this turns an infinite result into no value, so the point paint uses beside a
     // pole is always finite.
     if (result != None && !result.get.isInfinity) result
     else None
  } 
   
  private var values = Array.empty[Option[Double]]
  private var maxX = 0 
  private var minX = 0
  
  // Samples the function twice per unit over the visible range
  private def recalculate(f: PyObject): Boolean = {
    maxX = parent.maxX
    minX = parent.minX
    // There are two samples per unit plus one for the end: minX -11 and maxX 27 give 77 samples at
    // -11, -10.5, ... 27.
    val count = (maxX - minX) * 2 + 1
    if (count <= 0) {
      values = Array.empty[Option[Double]]
      true
    }
    else {
      val newValues = new Array[Option[Double]](count)
      for (i <- 0 to newValues.length - 1) {
        newValues(i) = evalF(f, minX + i / 2.0)
      }
      values = newValues
      true
    }
  }

  def paint(g: Graphics2D) {
    g.setColor(color) 
    // The cache is rebuilt when the panel was panned or resized since the last sampling, or when
    // the cache is empty.
    if (!isEmpty && (minX != parent.minX || maxX != parent.maxX || values.length == 0)) recalculate(function)
    val startXpos = parent.startXpos
    val centery = parent.centerY
    for { i <- 1 to values.length - 1; if values(i-1).isDefined && values(i).isDefined
      val1 = values(i-1).get; val2 = values(i).get } {
      // Near a pole, the segment is drawn towards a point just beside it
      if (val1.isInfinity && !val2.isInfinity){
        evalFunction(minX + (i-1)/2.0 + 0.1) match {
          case None =>
          case Some(y) => {
               // Sample i sits at x = startXpos + 5i, and a value y is drawn at centerY - 10y. A
               // pair whose samples are both infinite draws nothing.
               g.drawLine(startXpos + (i-1) * 5, centery-(y * 10).toInt, 
                   startXpos + (i-1) * 5 + 5, centery-(val2*10).toInt)
          }
        }
      } 
      else if (val2.isInfinity && !val1.isInfinity) {
        evalFunction(minX + i/2.0 - 0.1) match {
          case None =>
          case Some(y) => g.drawLine(startXpos + (i-1)*5, centery-(val1*10).toInt, 
               startXpos + (i-1)*5 + 5, centery-(y*10).toInt)
        }
      } 
      else if (!val1.isInfinity && !val2.isInfinity) {
        g.drawLine(startXpos + (i-1)*5, centery - (val1*10).toInt, 
               startXpos + (i-1)*5 + 5, centery-(val2*10).toInt)
      } 
    } 
  }
}
