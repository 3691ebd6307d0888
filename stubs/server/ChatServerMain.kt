// Stand-in for the real chat server, which is not part of this project: its settings and the
// command-line start (127.0.0.1, port from PC_PORT or 8080).
package space.mydev.personalchat.stubserver

import java.util.concurrent.CountDownLatch

/** The seeded admin account and the seeded invite code; nothing else is seeded. */
data class ChatServerSettings(
    val adminUsername: String,
    val adminPassword: String,
    val inviteCode: String,
) {
    companion object {
        /**
         * Arguments `--admin-user=NAME`, `--admin-password=SECRET`, `--invite-code=CODE` win over
         * the environment variables PC_ADMIN_USER, PC_ADMIN_PASSWORD, PC_INVITE_CODE; the
         * defaults are admin / admin123 / WELCOME1.
         */
        fun fromEnv(args: Array<String>, env: Map<String, String> = System.getenv()): ChatServerSettings {
            fun pick(flag: String, variable: String, default: String): String =
                args.firstOrNull { it.startsWith("--$flag=") }?.substringAfter('=')?.takeIf { it.isNotBlank() }
                    ?: env[variable]?.takeIf { it.isNotBlank() }
                    ?: default
            return ChatServerSettings(
                adminUsername = pick("admin-user", "PC_ADMIN_USER", "admin"),
                adminPassword = pick("admin-password", "PC_ADMIN_PASSWORD", "admin123"),
                inviteCode = pick("invite-code", "PC_INVITE_CODE", "WELCOME1"),
            )
        }
    }
}

fun main(args: Array<String>) {
    val settings = ChatServerSettings.fromEnv(args)
    val port = System.getenv("PC_PORT")?.toIntOrNull() ?: 8080
    val server = ChatServer(settings)
    server.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Chat server replacement listening on ${server.baseUrl}")
    println("Admin login: ${settings.adminUsername} / ${settings.adminPassword}")
    println("Invite code: ${settings.inviteCode}")
    System.out.flush()
    CountDownLatch(1).await()
}
