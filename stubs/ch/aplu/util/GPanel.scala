// Stand-in for the Aplu GPanel graphics library, which no registry here serves: only the static
// version member that Names reads for the version text.
package ch.aplu.util

object GPanel {
  def getVersion: String = "0.0 (stand-in)"
}
