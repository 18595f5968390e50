-- ChatStamp 3.0
ChatStamp = { version = "3.0" }
