-- BagSorter_Options 1.4
BagSorter_Options = { version = "1.4" }
