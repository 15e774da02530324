package app.keyinput

typealias KeyEvent2 = android.view.KeyEvent
