// Stand-in for the Aplu turtle graphics library, which no registry here serves: only the version
// member that Names reads for the version text.
package ch.aplu.turtle

object Turtle {
  val version = "0.0 (stand-in)"
}
