// Stand-in for the native face engine com.mv.engine, which no registry serves: a face box in the
// upright frame, edges inclusive.
package com.mv.engine

class FaceBox(val left: Int, val top: Int, val right: Int, val bottom: Int)
