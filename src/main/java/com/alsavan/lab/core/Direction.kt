package com.alsavan.lab.core

/** UPLINK runs from the phone's apps to the server, DOWNLINK back to them. */
enum class Direction { UPLINK, DOWNLINK }
