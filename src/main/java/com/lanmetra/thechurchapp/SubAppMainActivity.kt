package com.lanmetra.thechurchapp

/** The main screen of a sub-app (an app opened from another one), in its own activity. */
class SubAppMainActivity : MainActivity()
