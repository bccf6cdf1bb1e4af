package com.galnovel.pagewerkz;

import org.robolectric.annotation.Config;

/** The start on a tablet-sized screen (scripts/start --tablet), where the review tab shows. */
@Config(qualifiers = "w800dp-h1280dp")
public class TabletConsole extends AppConsole {
}
