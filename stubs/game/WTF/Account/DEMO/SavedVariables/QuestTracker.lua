QuestTrackerDB = { quests = 12 }
