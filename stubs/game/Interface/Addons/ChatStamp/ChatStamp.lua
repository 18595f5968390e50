-- ChatStamp 2.9
ChatStamp = { version = "2.9" }
