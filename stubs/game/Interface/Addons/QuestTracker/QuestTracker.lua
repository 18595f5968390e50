-- QuestTracker 2.0
QuestTracker = { version = "2.0" }
