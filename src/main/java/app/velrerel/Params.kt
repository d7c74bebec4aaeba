package app.velrerel

// 31 точка 1/3 октавы 20..20000 Гц
val ISO31 = doubleArrayOf(20.0,25.0,31.5,40.0,50.0,63.0,80.0,100.0,125.0,160.0,200.0,250.0,315.0,
    400.0,500.0,630.0,800.0,1000.0,1250.0,1600.0,2000.0,2500.0,3150.0,4000.0,5000.0,6300.0,
    8000.0,10000.0,12500.0,16000.0,20000.0)

// PV register default: frequency, dB
val PV_DEFAULT: Array<DoubleArray> = arrayOf(
    doubleArrayOf(20.0,-8.0),doubleArrayOf(25.0,-7.0),doubleArrayOf(32.0,-5.5),
    doubleArrayOf(40.0,-3.0),doubleArrayOf(50.0,-1.0),doubleArrayOf(63.0,0.0),
    doubleArrayOf(80.0,0.0),doubleArrayOf(100.0,-1.5),doubleArrayOf(125.0,-3.0),
    doubleArrayOf(160.0,-3.5),doubleArrayOf(200.0,-4.0),doubleArrayOf(250.0,-4.5),
    doubleArrayOf(315.0,-4.0),doubleArrayOf(400.0,-3.5),doubleArrayOf(500.0,-3.5),
    doubleArrayOf(630.0,-3.5),doubleArrayOf(800.0,-3.5),doubleArrayOf(1000.0,-3.5),
    doubleArrayOf(1250.0,-3.5),doubleArrayOf(1600.0,-3.0),doubleArrayOf(2000.0,-2.0),
    doubleArrayOf(2500.0,-2.0),doubleArrayOf(3150.0,-2.0),doubleArrayOf(4000.0,-2.0),
    doubleArrayOf(5000.0,-2.0),doubleArrayOf(6300.0,-2.5),doubleArrayOf(8000.0,-3.0),
    doubleArrayOf(10000.0,-2.5),doubleArrayOf(12500.0,-2.5),doubleArrayOf(16000.0,-1.5),
    doubleArrayOf(20000.0,0.0),
)

// 10 octave bands 31.5..16000 Hz
val OCT10 = doubleArrayOf(31.5,63.0,125.0,250.0,500.0,1000.0,2000.0,4000.0,8000.0,16000.0)
