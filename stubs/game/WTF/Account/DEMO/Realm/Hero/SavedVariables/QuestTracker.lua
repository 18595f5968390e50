QuestTrackerCharDB = { shown = true }
