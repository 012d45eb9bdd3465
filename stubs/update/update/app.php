{"jab":"http://update.example/update/ipcui_01.1.apk","v":"ipcui_01.1","new":"Version 01.1: steadier live view."}
