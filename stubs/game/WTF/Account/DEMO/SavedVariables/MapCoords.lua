MapCoordsDB = { precision = 1 }
