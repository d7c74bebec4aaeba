/*
 * Groups three Double values into one object whose fields cannot be reassigned.
 */
package app.velrerel

class BassVis(val lo: Double, val hi: Double, val total: Double)
