-- OldFrames 1.0
OldFrames = { version = "1.0" }
