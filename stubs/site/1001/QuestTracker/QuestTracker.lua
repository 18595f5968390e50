-- QuestTracker 2.1
QuestTracker = { version = "2.1" }
