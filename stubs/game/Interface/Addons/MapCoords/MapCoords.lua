-- MapCoords 1.2
MapCoords = { version = "1.2" }
