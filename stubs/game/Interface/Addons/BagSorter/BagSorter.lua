-- BagSorter 1.3
BagSorter = { version = "1.3" }
