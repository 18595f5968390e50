-- LootLog 0.9
LootLog = { version = "0.9" }
