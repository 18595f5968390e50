-- BagSorter 1.4
BagSorter = { version = "1.4" }
