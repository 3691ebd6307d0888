/*
 * Lists four transport states as plain enum constants, WS through OFFLINE.
 */
package space.mydev.personalchat.chat

enum class TransportMode { WS, CONNECTING, POLLING, OFFLINE }
