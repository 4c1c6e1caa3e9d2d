// A small working replacement for the PaperCupPhone library (com.kevincheng.papercupphone),
// written from the app's callers: the EventBus events that PaperCupPhoneAdapter posts and answers.
package com.kevincheng.papercupphone

object PaperCupPhone {
    sealed class Event {
        // A message from the broker. The connection status that PaperCupPhoneAdapter posts itself,
        // {"action":"connectionStatus","status":true|false}, comes with an empty topic.
        data class IncomingMessage(val topic: String, val message: String) : Event()

        // Asks for the link state; answered with a connectionStatus IncomingMessage.
        object GetConnectionStatus : Event()
    }
}
